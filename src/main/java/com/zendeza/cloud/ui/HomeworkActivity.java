/*
 * Hosts the homework screens in R.id.container and acts as the callback for both HomeworkFragment
 * and HomeworkItemFragment. It reads the user, assignment id, exercise id and status from the
 * launching intent. When only an exercise id is known, it first asks the server for the assignment
 * id and status, then shows HomeworkFragment. Navigation hides or shows the two fragments, found
 * by their tags, and uses the back stack. A lookup cut short by onPause is started again in
 * onResume.
 */
package com.zendeza.cloud.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;

import com.android.ycl.volley.Request;
import com.android.ycl.volley.Response;
import com.android.ycl.volley.VolleyError;
import com.zendeza.cloud.R;
import com.zendeza.cloud.model.User;
import com.zendeza.cloud.request.Requests;
import com.zendeza.cloud.view.CloudToast;

import java.util.List;

import org.json.JSONObject;

public class HomeworkActivity extends CloudActivity implements HomeworkFragment.Callback, HomeworkItemFragment.Callback {
	public static final String TAG = "HomeworkActivity";

    /**
     * The pending assignment lookup, cancelled before a new one starts and when the activity
     * pauses.
     */
    private Request mRequest;
    private String mAssignmentId;
    private String mExerciseId;
    private int mHomeworkStatus;
    private int mJumpIndex;
    /**
     * Set in onPause when a lookup was still running and no HomeworkFragment had been shown yet.
     */
    private boolean mResumeLookup;

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_normal);
		final Intent intent = getIntent();
		mUser = intent.getParcelableExtra("extra-args-user");
		refreshUser();
        mAssignmentId = intent.getStringExtra("assignmentID");
        mExerciseId = intent.getStringExtra("exerciseID");
        mHomeworkStatus = intent.getIntExtra("homework_status", 0);
        // A lookup is needed only when there is no assignment id, the status is 0 and an exercise
        // id is present. For example, an empty assignment id, status 0 and exercise id "e1"
        // trigger it. Any other mix shows the fragment straight away with the intent values.
        if (TextUtils.isEmpty(mAssignmentId) && mHomeworkStatus == 0 && !TextUtils.isEmpty(mExerciseId)) {
            requestAssignmentId();
        } else {
            goToFragment();
        }
    }

    private void goToFragment() {
        final HomeworkFragment homeworkFragment = HomeworkFragment.newInstance();
        // Replaces rather than adds, so the list fragment is the first fragment in the container.
        getSupportFragmentTransaction().replace(R.id.container, homeworkFragment,
                "HomeworkFragment").commit();
    }

    private void requestAssignmentId() {
        if (mRequest != null) {
            mRequest.cancel();
        }
        mRequest = Requests.getInstance().getExerciseDetail(mUser.mId,
                mExerciseId, new Response.ResponseListener<JSONObject>() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                mRequest.cancel();
                onNetWorkError(volleyError, getActivityContext(), LoginActivity.class);
            }

            @Override
            public void onResponse(JSONObject response) {
                final int code = response.optInt("code");
                // Codes 1 and 2 both count as success, and code 2 also shows the server message
                // for 3.5 seconds.
                if (code == 1 || code == 2) {
                    if (code == 2) {
                        String msg = response.optString("msg");
                        CloudToast.create(HomeworkActivity.this.getActivityContext(),
                                msg, 3500).show();
                    }
                    // The server values replace the intent values, so the getters below return
                    // them once the fragment asks.
                    mAssignmentId = response.optString("aid");
                    mHomeworkStatus = response.optInt("status");
                    goToFragment();
                } else {
                    // For any other code, the message is shown if present, and the error path then
                    // runs with a null VolleyError.
                    String msg = response.optString("msg");
                    if (!TextUtils.isEmpty(msg)) {
                        CloudToast.create(getActivityContext(), msg, 3500).show();
                    }
                    onErrorResponse(null);
                }
            }
        });
        Requests.add(mRequest);
    }

    @Override
    public String getAssignmentId() {
        return mAssignmentId;
    }

    @Override
    public String getExerciseId() {
        return mExerciseId;
    }

    @Override
    public int getHomeworkStatus() {
        return mHomeworkStatus;
    }

    @Override
	public User getCurrentUser() {
		return mUser;
	}

    @Override
    public String getCurrentUserId() {
        // Returns an empty string instead of failing when no user came with the intent.
        return mUser != null ? String.valueOf(mUser.mId) : "";
    }
    
    @Override
    public void showHomeworkItemFragment(final HomeworkFragment homeworkFragment) {
        // The first time, the item fragment is added with slide animations and pushed on the back
        // stack under TAG, so back returns to the list. Later calls only show it again if it is
        // hidden.
        hide(homeworkFragment);
        FragmentTransaction ft = getSupportFragmentTransaction();
        HomeworkItemFragment hif = (HomeworkItemFragment) findFragment("HomeworkItemFragment");
        if (hif == null) {
            hif = HomeworkItemFragment.newInstance();
            ft.setCustomAnimations(R.anim.slide_in_right, R.anim.abc_fade_out,
                    R.anim.abc_fade_in, R.anim.slide_out_right)
                    .add(R.id.container, hif, "HomeworkItemFragment").addToBackStack(TAG);
        } else {
            if (hif.isHidden()) {
                ft.show(hif);
            }
        }
        ft.commit();
    }

    @Override
    public void showPaperHomeworkPhotoFragment(HomeworkItemFragment homeworkItemFragment) {
        
    }

    @Override
    public void setPreSectionInfo() {

    }

    @Override
    public String getQids() {
        return null;
    }

    @Override
    public long getCostTime() {
        return 0;
    }

    @Override
    public long getLeftTime() {
        return 0;
    }

    @Override
    public void setCostTime(long costTime) {

    }

    @Override
    public void showPaperHomeworkFragment(HomeworkItemFragment homeworkItemFragment) {
        // Pops the item fragment synchronously before looking up HomeworkFragment, so the
        // transaction below starts from the list state.
        getSupportFragmentManager().popBackStackImmediate();
        FragmentTransaction ft = getSupportFragmentTransaction();
        HomeworkFragment hif = (HomeworkFragment) findFragment("HomeworkFragment");
        if (hif == null) {
            hif = HomeworkFragment.newInstance();
            ft.setCustomAnimations(R.anim.slide_in_right, R.anim.abc_fade_out,
                    R.anim.abc_fade_in, R.anim.slide_out_right).
                    add(R.id.container, hif, "HomeworkFragment").addToBackStack(TAG);
        } else {
            if (hif.isHidden()) {
                ft.show(hif);
            }
            // Calls onFragmentResume directly because showing a hidden fragment does not resume
            // it, and the list should refresh.
            hif.onFragmentResume();
        }
        ft.commit();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mRequest != null) {
            // Read before cancel, because after cancel the request always reports itself
            // cancelled. This marks a lookup for restart only if it was still running and had not
            // yet produced the list fragment.
            mResumeLookup = !mRequest.isCanceled() && findFragment("HomeworkFragment") == null;
            mRequest.cancel();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Starts the assignment lookup again when it was cancelled before it finished.
        if (mResumeLookup) {
            mResumeLookup = false;
            requestAssignmentId();
        }
    }

    @Override
    public void showPenConnectionFragment(HomeworkItemFragment fragment) {
        
    }

    @Override
    public void showPaperHomeworkPreviewFragment(HomeworkItemFragment fragment) {
        
    }

    @Override
    public void showPaperHomeworkSelectToolsFragment(HomeworkItemFragment fragment) {

    }

    @Override
    public List<String> getQuestionIdList() {
        return null;
    }

    @Override
    public int getUseType() {
        return 0;
    }

    @Override
    public void setNextSectionInfo() {

    }

    @Override
    public int getJumpIndex() {
        return mJumpIndex;
    }

    @Override
    public void setJumpIndex(int jumpIndex) {
        mJumpIndex = jumpIndex;
    }

    @Override
    public String attachWho() {
        // Identifies this host to its fragments by its TAG.
        return TAG;
    }
}
