/*
 * Shows the exercise name for a final check, lets the user edit it, and sends the publish request.
 * The host activity must implement Callback, which onAttach checks, and every value the request
 * needs is read from it at click time. A click on the publish button first writes the edited name
 * back through the callback. publish() then shows a loading view and keeps one request in flight.
 * On success it shows a confirmation dialog that opens MainActivity; on failure an error view lets
 * the user retry.
 */
package com.zendeza.cloud.ui.prepare;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.ycl.volley.Request;
import com.android.ycl.volley.Response;
import com.android.ycl.volley.VolleyError;
import com.zendeza.cloud.R;
import com.zendeza.cloud.request.Requests;
import com.zendeza.cloud.ui.CloudFragment;
import com.zendeza.cloud.ui.LoginActivity;
import com.zendeza.cloud.ui.MainActivity;
import com.zendeza.cloud.view.CloudDialog;
import com.zendeza.cloud.view.CloudToast;
import com.zendeza.cloud.view.ContentView;
import com.zendeza.cloud.view.HeadView;

import org.json.JSONObject;

/**
 * 类别: fragment
 * 功能: 确认并发布界面
 */
public class PreparePublishFragment extends CloudFragment implements HeadView.HeadLeftViewClickListener, View.OnClickListener {
    public static final String TAG = "PreparePublishFragment";

    private EditText mNameView;
    private View mIvActionEdit;
    private View mPublishView;
    private ContentView mContentView;
    private LinearLayout mContentLayout;

    /**
     * Host activity, set in onAttach; it both supplies the publish data and receives the edited
     * name.
     */
    private Callback mCallback;

    /**
     * The pending publish request, or null; kept so that a new publish or a pause can cancel it.
     */
    private Request mPublishRequest;

    public static PreparePublishFragment newInstance() {
        return new PreparePublishFragment();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Fails at attach time, rather than at first use, if the host does not implement Callback.
        if (!(activity instanceof Callback)) throw new IllegalArgumentException();
        mCallback = (Callback) activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_prepare_publish, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        HeadView headView = findView(R.id.head_view);
        headView.setLeftViewClickListener(this);

        mContentLayout = findView(R.id.content_layout);
        mContentView = findView(R.id.content);

        mNameView = findView(R.id.name);
        mIvActionEdit = findView(R.id.iv_action_edit);
        mPublishView = findView(R.id.publish);
        mPublishView.setOnClickListener(this);
        mIvActionEdit.setOnClickListener(this);
    }

    @Override
    public void onFragmentResume() {
        // Drops the text up to the first space. Example: "Unit 3 Homework" has its first space at
        // index 4, so substring gives " 3 Homework" and trim gives "3 Homework". A name with no
        // space, or one whose remainder is blank, is shown whole.
        String name = mCallback.getExerciseName();
        String exerciseName = "";
        if (!TextUtils.isEmpty(name) && name.contains(" ")) {
            exerciseName = name.substring(name.indexOf(" ")).trim();
        }
        if (TextUtils.isEmpty(exerciseName)) exerciseName = name;
        mNameView.setText(exerciseName);
    }

    @Override
    public void onFragmentPause() {
        // Cancels an in-flight publish so its callbacks do not touch this fragment's views while
        // it is paused.
        if (mPublishRequest != null) mPublishRequest.cancel();
        hideKeyBoard();
    }

    @Override
    public void onLeftViewClick(TextView view) {
        onFragmentBackPressed();
    }

    @Override
    protected void hideKeyBoard() {
        super.hideKeyBoard();
    }

    @Override
    public boolean onFragmentBackPressed() {
        // Hands back handling to the activity and returns true so the press counts as consumed.
        super.onActivityBackPressed();
        return true;
    }

    @Override
    public void onClick(View v) {
        if (v == mPublishView) {
            // Stores the possibly edited name first, because publish() reads the name back from
            // the callback, not from the field.
            mCallback.setExerciseName(mNameView.getText());

            try {
                publish();
            } catch (NullPointerException e) {
                e.printStackTrace();
                CloudToast.create(getActivityContext(), e.getMessage(), 2000).show();
            }

        } else if (v == mIvActionEdit) {
            mNameView.requestFocus();
            // Places the cursor after the last character before the keyboard opens.
            mNameView.setSelection(mNameView.getText().toString().length());
            showKeyBoard(mNameView);
        }
    }

    public void publish() {
        // Cancels any earlier request so only one publish is in flight.
        if (mPublishRequest != null) mPublishRequest.cancel();

        mContentLayout.setVisibility(View.VISIBLE);
        if (mContentView.getVisibility() != View.VISIBLE)
            mContentView.setVisibility(View.VISIBLE);
        mContentView.showLoadingView();

        // The request carries the teacher id, subject, exercise name, section code and publish
        // JSON, all read from the callback at this moment.
        Requests.add(mPublishRequest = Requests.getInstance().publicPrepare(mCallback.getTeacherID(), mCallback.getSubject(), mCallback.getExerciseName(), mCallback.getSectionCode(), mCallback.getPublishJson(), new Response.ResponseListener<JSONObject>() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // Clears the reference, then replaces the loading view with an error view whose
                // click calls publish() again.
                mPublishRequest = null;
                mContentLayout.setVisibility(View.GONE);

                if (mContentView.getVisibility() != View.VISIBLE)
                    mContentView.setVisibility(View.VISIBLE);
                mContentView.showErrorView();
                mContentView.setContentListener(new ContentView.ContentListener() {
                    @Override
                    public void onErrorClick(View view) {
                        publish();
                    }
                });

                // Delegates to the base class with LoginActivity as the target class. A null error
                // arrives here when onResponse rejects a code.
                PreparePublishFragment.this.onNetWorkError(error, getActivity(), LoginActivity.class);
            }

            @Override
            public void onResponse(JSONObject response) {
                int code = response.optInt("code");
                // Codes 1 and 2 count as success, and code 2 also toasts the server message. Any
                // other code toasts the message when it is non-empty and then takes the error
                // path.
                if (code != 1 && code != 2) {
                    String msg = response.optString("msg");
                    if (!TextUtils.isEmpty(msg)) {
                        CloudToast.create(getActivityContext(), msg, 3500).show();
                    }
                    onErrorResponse(null);

                } else {
                    if (code == 2) {
                        String msg = response.optString("msg");
                        CloudToast.create(getActivityContext(), msg, 3500).show();
                    }

                    // On success the loading view is replaced by the content view before the
                    // dialog opens.
                    if (mContentView.getVisibility() != View.GONE)
                        mContentView.setVisibility(View.GONE);
                    mContentView.showContentView();

                    showSuccessDialog();
                }
            }
        }));
    }

    private void showSuccessDialog() {
        CloudDialog dialog = new CloudDialog(
                getActivityContext(),
                CloudDialog.ButtonStyle.TITLE_ICON,
                getString(R.string.assignment_publish_success),
                null,
                getString(R.string.sure),
                new CloudDialog.OnButtonClickListener() {
                    @Override
                    public void positiveClicked() {
                        // Confirming writes 0 under the "extra-args-swap-position" key in the
                        // app's private preferences before starting MainActivity.
                        Intent intent = new Intent(getActivityContext(), MainActivity.class);
                        getActivity().getSharedPreferences("com.zendeza.cloud", Context.MODE_PRIVATE).edit()
                                .putInt("extra-args-swap-position", 0).apply();
                        startActivity(intent);
                    }

                    @Override
                    public void negativeClicked() {
                    }
                }
        );
        dialog.show();
        dialog.setCancelable(false);
    }


    /**
     * Contract the host activity must implement; publish() uses the name, teacher id, subject,
     * section code and publish JSON from it.
     */
    public interface Callback {
        String getExerciseName();

        void setExerciseName(CharSequence name);

        String getPublishJson();

        String getTeacherID();

        int getSubject();

        String getSectionCode();

        long getDueDate();

        long getStartDate();

        String getClassesStr();
    }


}
