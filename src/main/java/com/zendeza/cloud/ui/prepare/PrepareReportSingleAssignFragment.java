/*
 * Loads one assignment report for the assignment id and uid that the host activity supplies, then
 * renders it: exercise name, question count, an optional end time, the right count, and a grid
 * with one cell per question carrying a right or wrong flag. The host must implement Callback,
 * which onAttach binds. onViewCreated finds the views and starts the request, and the reply fills
 * them. mAssignmentRequest holds the request in flight and is shared by requestAssignment, its two
 * reply callbacks and onFragmentPause, which cancels it and flags a reload that onFragmentResume
 * performs. Tapping a grid cell hands control back to the host to open the question detail.
 */
package com.zendeza.cloud.ui.prepare;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.ycl.volley.Request;
import com.android.ycl.volley.Response;
import com.android.ycl.volley.VolleyError;
import com.android.ycl.volley.image.Image;
import com.zendeza.cloud.R;
import com.zendeza.cloud.model.User;
import com.zendeza.cloud.request.Requests;
import com.zendeza.cloud.ui.CloudFragment;
import com.zendeza.cloud.ui.LoginActivity;
import com.zendeza.cloud.ui.adapters.QuestionGridAdapter;
import com.zendeza.cloud.view.CloudToast;
import com.zendeza.cloud.view.ContentView;
import com.zendeza.cloud.view.HeadView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registers itself for both head-view buttons in onViewCreated; only the left one has an action,
 * which is going back.
 */
public class PrepareReportSingleAssignFragment extends CloudFragment
        implements HeadView.HeadRightViewClickListener, HeadView.HeadLeftViewClickListener {
    /**
     * Tag under which onDestroy cancels requests in the shared image request queue.
     */
    public static final String TAG = "PrepareReportSingleAssignFragment";

    /**
     * Shared by all instances and used in onResponse to render the end time as the month without a
     * leading zero, a two-digit day, and 24-hour hours and minutes.
     */
    private static final SimpleDateFormat sTimeFormat = new SimpleDateFormat("M/dd HH:mm");

    @Override
    public void onFragmentPause() {
        super.onFragmentPause();
        // Cancels the report request that is still in flight when the fragment pauses. Otherwise a
        // late reply would write into the views after the fragment is off screen. It is requested
        // again on resume.
        if (mAssignmentRequest != null) {
            mAssignmentRequest.cancel();
            mAssignmentRequest = null;
            mReloadOnResume = true;
        }
    }

    /**
     * Reissues the request only when onFragmentPause cancelled one that was still in flight; a
     * report that already arrived stays as shown, so resuming after a finished load makes no new
     * request.
     */
    @Override
    public void onFragmentResume() {
        if (mReloadOnResume) {
            mReloadOnResume = false;
            requestAssignment();
        }
    }

    /**
     * Must be implemented by the hosting activity, or onAttach throws. It supplies the ids for the
     * request and opens the question view when a grid cell is tapped.
     */
    public interface Callback
    {
        void showSingleUserQuestionFragment(final PrepareReportSingleAssignFragment pFromFragment,
                final String pQuestionId, final String pExerciseId, final String pReportType);

        User getCurrentUser();

        String getAssignmentId();

        String getUid();
    }

    /**
     * Set in onAttach and cleared in onDetach; requestAssignment and the grid tap both read it, so
     * both need the fragment attached.
     */
    private Callback mCallback;

    private HeadView mHeadView;

    private ContentView mContentView;

    private TextView mExerNameTxt;

    private TextView mFinishTimeTxt;

    private TextView mStuNotFinishTxt;

    private TextView mSpentTimeTxt;

    private TextView mCorrectNScoreTxt;

    private TextView mQuesNumTxt;

    private ImageView mTextureImg;

    private GridView mQuesGrid;

    private View mFinishContainer;

    private View mNotFinishContainer;

    private View mExpireContainer;

    private Date mFinishTime;

    private Date mDueTime;

    private QuestionGridAdapter mGridAdapter;

    /**
     * The report request still in flight, or null once either reply callback has run or pause has
     * cancelled it; a non-null value is what tells onFragmentPause there is something to cancel.
     */
    private Request mAssignmentRequest;

    /**
     * True only between a pause that cancelled a pending request and the next resume.
     */
    private boolean mReloadOnResume;

    private User mUser;

    public static PrepareReportSingleAssignFragment newInstance()
    {
        return new PrepareReportSingleAssignFragment();
    }

    /**
     * Rejects a host that does not implement Callback with IllegalArgumentException before any
     * state is kept.
     */
    @Override
    public void onAttach(Activity pActivity)
    {
        super.onAttach(pActivity);
        if (!(pActivity instanceof Callback)) {
            throw new IllegalArgumentException(
                    "The activity that user this fragment PrepareReportSingleAssignFragment"
                            + "should implements its Callback.");
        }
        mCallback = (Callback) pActivity;
        mUser = mCallback.getCurrentUser();
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
        mCallback = null;
    }

    @Override
    public @Nullable View onCreateView(LayoutInflater pInflater, ViewGroup pContainer, Bundle pSavedInstanceState)
    {
        return pInflater.inflate(R.layout.fragment_prepare_report_single_assign, pContainer, false);
    }

    /**
     * Binds every view first and calls requestAssignment last, because the request shows the
     * loading view and the reply writes into these fields.
     */
    @Override
    public void onViewCreated(View pView, Bundle pSavedInstanceState)
    {
        super.onViewCreated(pView, pSavedInstanceState);

        mHeadView = findView(R.id.head_view);
        mHeadView.setLeftViewClickListener(this);
        mHeadView.setRightViewClickListener(this);

        mContentView = findView(R.id.content);

        mExerNameTxt = findView(R.id.exercise_name);
        mFinishTimeTxt = findView(R.id.finish_time);
        mStuNotFinishTxt = findView(R.id.stu_not_finish);
        mSpentTimeTxt = findView(R.id.time_spent);
        mCorrectNScoreTxt = findView(R.id.correct_score);
        mQuesNumTxt = findView(R.id.question_num);
        mTextureImg = findView(R.id.image_texture);
        mQuesGrid = findView(R.id.grid_choice);

        mGridAdapter = new QuestionGridAdapter();
        mQuesGrid.setAdapter(mGridAdapter);
        mGridAdapter.setSelectCallback(new QuestionGridAdapter.QuestionSelectCallback() {
            @Override
            public void questionSelected(String pQuestionId, int pPosition) {
                // Passes the tapped grid position as the question argument and the assignment id
                // as the exercise argument, with report type "student".
                mCallback.showSingleUserQuestionFragment(PrepareReportSingleAssignFragment.this,
                        String.valueOf(pPosition), mCallback.getAssignmentId(), "student");
            }
        });

        mFinishContainer = findView(R.id.finish_container);
        mNotFinishContainer = findView(R.id.not_finish_container);
        mExpireContainer = findView(R.id.expire_container);

        requestAssignment();
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // Cancels whatever the shared image request queue holds under this fragment's TAG.
        Image.getInstance().getRequestQueue().cancelAll(TAG);
    }

    @Override
    public void onRightViewClick(TextView pView)
    {

    }

    @Override
    public void onLeftViewClick(TextView pView)
    {
        onFragmentBackPressed();
    }

    /**
     * Hands the press to the activity's back handling and returns true so the press counts as
     * handled here.
     */
    @Override
    public boolean onFragmentBackPressed()
    {
        super.onActivityBackPressed();
        return true;
    }

    /**
     * Starts one report request and replaces any pending one. Cancelling first means only the
     * latest reply can reach the views, and storing the new request lets onFragmentPause cancel
     * it. It needs mCallback set and mContentView bound, so it only runs after onViewCreated.
     */
    private void requestAssignment()
    {
        if (mAssignmentRequest != null) {
            mAssignmentRequest.cancel();
        }
        mContentView.showLoadingView();
        Requests.add(mAssignmentRequest = Requests.getInstance().getPrepareSingleAssignmentReport(mCallback.getAssignmentId(), mCallback.getUid(),
                new Response.ResponseListener<JSONObject>() {

                    @Override
                    public void onErrorResponse(VolleyError pError)
                    {
                        // Both reply callbacks clear the field first, so after any reply a pause
                        // finds nothing to cancel and the next resume does not reload.
                        mAssignmentRequest = null;
                        mContentView.showErrorView();
                        // The error view's retry tap runs the whole request again; the listener is
                        // replaced each time an error is shown.
                        mContentView.setContentListener(new ContentView.ContentListener() {
                            @Override
                            public void onErrorClick(View pView) {
                                requestAssignment();
                            }
                        });
                        // pError is null when this is reached from an unsuccessful code in
                        // onResponse.
                        onNetWorkError(pError, getActivity(), LoginActivity.class);
                    }

                    @Override
                    public void onResponse(JSONObject pObj)
                    {
                        mAssignmentRequest = null;
                        mContentView.showContentView();
                        int status = pObj.optInt("code");
                        // Codes 1 and 2 both render the report, and 2 also toasts the server
                        // message first. Any other code, including a reply with no code (optInt
                        // reads it as 0), toasts a non-empty msg and takes the error path.
                        if (status == 1 || status == 2) {
                            if (status == 2) {
                                String tip = pObj.optString("msg");
                                CloudToast.create(getActivityContext(), tip,
                                        3500).show();
                            }
                            JSONObject objClassTest = pObj.optJSONObject("classTest");

                            mExerNameTxt.setText(objClassTest.optString("name"));
                            mQuesNumTxt.setText(getResources().getString(R.string.report_fragment_question_num,
                                    objClassTest.optString("quesCount")));

                            // The end time is optional. When present it is an object whose time
                            // field holds epoch milliseconds; without it, the end-time text is
                            // left as it was.
                            if (objClassTest.has("endTime")) {
                                JSONObject jsonETime = objClassTest.optJSONObject("endTime");
                                long endTime = jsonETime.optLong("time");
                                String endTimeStr = sTimeFormat.format(new Date(endTime));
                                mFinishTimeTxt.setText(getResources().getString(R.string.assignment_end_time)
                                        + ": " + endTimeStr);
                            }

                            // Only rightCount is read from answerInfo, and it is shown as plain
                            // text.
                            JSONObject objAnswerInfo = pObj.optJSONObject("answerInfo");

                            mCorrectNScoreTxt.setText(objAnswerInfo.optString("rightCount"));

                            JSONArray objQuestions = pObj.optJSONArray("quests");

                            JSONArray resultList = pObj.optJSONArray("resultList");
                            List<QuestionGridAdapter.QuestionGridItem> quesList = new ArrayList<
                                    QuestionGridAdapter.QuestionGridItem>();
                            // quests and resultList are parallel arrays: entry i of resultList
                            // says whether question i was answered right.
                            for (int i = 0; i < objQuestions.length(); i++) {
                                try {
                                    JSONObject ques = objQuestions.getJSONObject(i);
                                    // A missing or non-boolean result throws JSONException, which
                                    // is caught below, so only that question is dropped and the
                                    // loop goes on.
                                    boolean correct=resultList.getBoolean(i);
                                    // Questions with index -1 get no cell. For example, three
                                    // quests with indexes 1, -1 and 2 and results true, false,
                                    // true give two cells: 1 right and 2 right.
                                    if (ques.optInt("index") != -1) {
                                        QuestionGridAdapter.QuestionGridItem
                                                item = new QuestionGridAdapter.QuestionGridItem(
                                                ques.optString("id"), ques.optInt("index"),correct,0);
                                        quesList.add(item);
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                            // Switches the adapter to preview mode, then replaces its items with
                            // the cells built above.
                            mGridAdapter.setIsPriview(true);
                            mGridAdapter.setItemList(quesList);
                        } else {
                            String tipMsg = pObj.optString("msg");
                            if (!TextUtils.isEmpty(tipMsg)) {
                                CloudToast.create(getActivityContext(), tipMsg, 3500).show();
                            }
                            // Reuses the error callback so a rejected reply looks like a failed
                            // request, with the same retry.
                            onErrorResponse(null);
                        }
                    }
                }));
    }

    private void updateStatus(int pStatus)
    {
        switch (pStatus) {
            case 1:

            case 2:

            case 3:
                mFinishTimeTxt.setText(getResources().getString(R.string.assignment_end_time)
                        + ": " + sTimeFormat.format(mDueTime));
                mFinishContainer.setVisibility(View.GONE);
                mNotFinishContainer.setVisibility(View.VISIBLE);
                mExpireContainer.setVisibility(View.GONE);
                mTextureImg.setBackgroundResource(R.drawable.bg_report_texture_gray);
                break;

            case 4:
                mFinishTimeTxt.setText(getResources().getString(R.string.assignment_end_time)
                        + ": " + sTimeFormat.format(mDueTime));
                mFinishContainer.setVisibility(View.GONE);
                mNotFinishContainer.setVisibility(View.GONE);
                mExpireContainer.setVisibility(View.VISIBLE);
                mTextureImg.setBackgroundResource(R.drawable.bg_report_texture_gray);
                break;

            case 5:
                mFinishTimeTxt.setText(getResources().getString(
                        R.string.report_fragment_finish_time, sTimeFormat.format(mFinishTime)));
                mFinishContainer.setVisibility(View.VISIBLE);
                mNotFinishContainer.setVisibility(View.GONE);
                mExpireContainer.setVisibility(View.GONE);
                mTextureImg.setBackgroundResource(R.drawable.bg_report_texture);
                break;
        }
    }

}
