/*
 * Loads the self-study exercises for the host's user, textbook and subject each time the fragment
 * resumes, and lists them by name. The adapter rows and mExercises are filled in the same order,
 * so a tapped position picks the matching exercise. That exercise becomes mSelectedExercise, and
 * the host is asked to show a report for a done exercise or a web page otherwise; the host reads
 * the choice through getSelectedExercise. A failed load shows the error view, whose tap retries,
 * and is passed to onNetWorkError with LoginActivity as the sign-in target.
 */
package com.zendeza.cloud.ui;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.android.ycl.volley.Request;
import com.android.ycl.volley.Response;
import com.android.ycl.volley.VolleyError;
import com.zendeza.cloud.R;
import com.zendeza.cloud.request.Requests;
import com.zendeza.cloud.view.CloudToast;
import com.zendeza.cloud.view.ContentView;
import com.zendeza.cloud.view.HeadView;
import com.zendeza.common.util.Lists;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The self-study exercises of the host's textbook: a tap opens an exercise's page, or the report
 * of one already done.
 */
public class SelfStudySelectExerciseFragment extends CloudFragment implements AdapterView.OnItemClickListener,
        HeadView.HeadLeftViewClickListener, ContentView.ContentListener {
    public static final String TAG = "SelfStudySelectExerciseFragment";

    public interface Callback {
        void showSelfStudySingleTestReportFragment(SelfStudySelectExerciseFragment fragment);

        void showSelfStudyWebViewFragment(SelfStudySelectExerciseFragment fragment);

        long getUserID();

        String getTextbook();

        String getSubjectCode();
    }

    public static SelfStudySelectExerciseFragment newInstance() {
        return new SelfStudySelectExerciseFragment();
    }

    private Callback mCallback;
    private ContentView mContentView;
    private ArrayAdapter<String> mAdapter;
    /**
     * Same order and length as the adapter's rows, so list positions index it directly.
     */
    private final List<JSONObject> mExercises = Lists.newArrayList();
    private Request mExercisesRequest;
    /**
     * Null until the first tap. The host reads it when it builds the next screen.
     */
    private JSONObject mSelectedExercise;

    public JSONObject getSelectedExercise() {
        return mSelectedExercise;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (!(activity instanceof Callback)) {
            // A host that does not implement Callback fails at attach time rather than on first
            // use.
            throw new IllegalArgumentException("The container activity should implement the " + TAG + "#Callback.");
        }
        mCallback = (Callback) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_selfstudy_selectexercise, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ((HeadView) findView(R.id.head_view)).setLeftViewClickListener(this);
        mContentView = findView(R.id.content);
        mContentView.setContentListener(this);
        ListView listView = findView(R.id.list_view);
        mAdapter = new ArrayAdapter<>(getActivityContext(), android.R.layout.simple_list_item_1);
        listView.setAdapter(mAdapter);
        listView.setOnItemClickListener(this);
    }

    @Override
    public void onFragmentResume() {
        super.onFragmentResume();
        // Loading on every resume means that returning from an exercise or a report refetches the
        // list with current done flags and scores.
        requestExercises();
    }

    private void requestExercises() {
        // Only the newest request may fill the list, so an older one is cancelled.
        if (mExercisesRequest != null) {
            mExercisesRequest.cancel();
        }
        mContentView.showLoadingView();
        Requests.add(mExercisesRequest = Requests.getInstance().getSelfStudyExercises(mCallback.getUserID(),
                mCallback.getTextbook(), Integer.parseInt(mCallback.getSubjectCode()), new Response.ResponseListener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        int code = response.optInt("code");
                        // Codes 1 and 2 count as success, and code 2 also shows its msg. Other
                        // codes show msg when present and take the error path.
                        if (code != 1 && code != 2) {
                            String msg = response.optString("msg");
                            if (!TextUtils.isEmpty(msg)) {
                                CloudToast.create(getActivityContext(), msg, 3500).show();
                            }
                            onErrorResponse(null);
                            return;
                        }
                        if (code == 2) {
                            CloudToast.create(getActivityContext(), response.optString("msg"), 3500).show();
                        }
                        mExercisesRequest = null;
                        // Both lists are cleared together so that positions stay aligned.
                        mExercises.clear();
                        mAdapter.clear();
                        JSONArray arr = response.optJSONArray("exercises");
                        for (int i = 0; arr != null && i < arr.length(); i++) {
                            JSONObject exercise = arr.optJSONObject(i);
                            mExercises.add(exercise);
                            // A done exercise's row adds the completed marker and its score after
                            // the name; for example, a score of 85 appears after the name. Other
                            // rows show the name only.
                            mAdapter.add(exercise.optBoolean("done")
                                    ? exercise.optString("name") + "（已完成 " + exercise.optInt("score") + "分）"
                                    : exercise.optString("name"));
                        }
                        // An empty or missing exercises array shows the empty view.
                        if (mExercises.isEmpty()) {
                            mContentView.showEmptyView();
                        } else {
                            mContentView.showContentView();
                        }
                    }

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        mExercisesRequest = null;
                        mContentView.showErrorView();
                        onNetWorkError(error, getActivity(), LoginActivity.class);
                    }
                }));
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        mSelectedExercise = mExercises.get(position);
        // The done flag picks the next screen: the report when it is true, the web page when it is
        // false or absent.
        if (mSelectedExercise.optBoolean("done")) {
            mCallback.showSelfStudySingleTestReportFragment(this);
        } else {
            mCallback.showSelfStudyWebViewFragment(this);
        }
    }

    @Override
    public void onErrorClick(View view) {
        // Tapping the error view repeats the same request.
        requestExercises();
    }

    @Override
    public void onLeftViewClick(TextView view) {
        onFragmentBackPressed();
    }

    @Override
    public boolean onFragmentBackPressed() {
        // Returning true keeps the activity from also running its own back.
        super.onActivityBackPressed();
        return true;
    }
}
