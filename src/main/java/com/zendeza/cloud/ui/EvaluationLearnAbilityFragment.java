/*
 * Shows a start button that opens EvaluationItemActivity. The Callback comes from the parent
 * fragment, not the activity, so this fragment must be nested in one that implements it or
 * attaching throws. A click passes "showfragment" 2, the user id and the User as extras, and
 * writes "evaluation_position" 0 to shared preferences before starting the activity.
 */
package com.zendeza.cloud.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zendeza.cloud.R;
import com.zendeza.cloud.model.User;
import com.zendeza.cloud.view.ContentView;
import com.zendeza.cloud.view.HeadView;

public class EvaluationLearnAbilityFragment extends CloudFragment
        implements View.OnClickListener, HeadView.HeadLeftViewClickListener,
        ContentView.ContentListener{

    public static final String TAG = "EvaluationLearnAbilityFragment";
    private TextView mStartView;
    private Callback mCallback;

    public EvaluationLearnAbilityFragment() {
        // Required empty public constructor
    }

    public static EvaluationLearnAbilityFragment newInstance() {
        EvaluationLearnAbilityFragment fragment = new EvaluationLearnAbilityFragment();
        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Only the parent fragment is checked, so attaching directly to an activity fails here
        // even if that activity implements Callback.
        if (!(getParentFragment() instanceof EvaluationLearnAbilityFragment.Callback)) {
            throw new IllegalArgumentException("The container activity should implement the "
                    + "EvaluationLearnAbilityFragment#Callback.");
        }
        mCallback = (EvaluationLearnAbilityFragment.Callback) getParentFragment();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_evalearnability, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mStartView = findView(R.id.start);

        mStartView.setOnClickListener(this);
    }
    @Override
    public void onLeftViewClick(TextView view) {

    }

    @Override
    public void onErrorClick(View view) {

    }

    @Override
    public void onClick(View v) {
        if(v == mStartView){
            Intent intent = new Intent(getApplicationContext(), EvaluationItemActivity.class);
            //save showfragment
            intent.putExtra("showfragment", 2);
            intent.putExtra("userid", mCallback.getUserId());
            intent.putExtra("extra-args-user",mCallback.getUser());
            // The preference is written before startActivity, so the started activity sees
            // "evaluation_position" already set to 0.
            SharedPreferences sharedPreferences = getActivity().getSharedPreferences("com.zendeza.cloud",
                    Activity.MODE_PRIVATE);
            sharedPreferences.edit().putInt("evaluation_position", 0).apply();
            startActivity(intent);
        }
    }

    /**
     * Supplies the id and User forwarded to EvaluationItemActivity as the "userid" and
     * "extra-args-user" extras.
     */
    public interface Callback {
        String getUserId();

        User getUser();
    }
}
