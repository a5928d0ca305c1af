/*
 * Shows the report for one assignment. On view creation it asks the server, through Requests, for
 * the report matching the uid and assignment id from the host's Callback, and shows a loading
 * state while it waits. It then fills the title, counts, times and a question grid from the JSON
 * reply. The reply's status decides which of three containers (not finished, expired, finished) is
 * visible and which time text is shown. mAssignmentRequest tracks the request in flight; a pause
 * cancels it and sets mReloadOnResume so onFragmentResume asks again, and tapping a grid cell
 * passes the question index back to the Callback.
 */
package com.zendeza.cloud.ui;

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
import com.zendeza.cloud.ui.adapters.QuestionGridAdapter;
import com.zendeza.cloud.util.Utils;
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
 * 单次作业报告
 */
public class ReportSingleAssignFragment extends CloudFragment implements HeadView.HeadRightViewClickListener, HeadView.HeadLeftViewClickListener {
    public static final String TAG = "ReportSingleAssignFragment";

    /**
     * Shared by every instance and formatted in the default time zone; for example, 3 May at 14:05
     * prints as 5/03 14:05, with the month unpadded and the day padded to two digits.
     */
    private static final SimpleDateFormat sTimeFormat = new SimpleDateFormat("M/dd HH:mm");

    /**
     * Both dates are built from epoch milliseconds in the reply, and a missing field gives 0, the
     * epoch. updateStatus formats them, so they must be set before it runs.
     */
    private Date mFinishTime;
    private Date mDueTime;

    /**
     * Set in onAttach and cleared in onDetach; requestAssignment and the grid click read the uid,
     * assignment id and user from it.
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

    private View mFinishContainer;
    private View mNotFinishContainer;
    private View mExpireContainer;

    private GridView mQuesGrid;
    /**
     * Receives the filtered question list and the same, possibly remapped, status that picks the
     * visible container.
     */
    private QuestionGridAdapter mGridAdapter;

    /**
     * Used only for the role check that decides how status 4 is shown.
     */
    private User mUser;

    /**
     * Takes no arguments; the uid and assignment id come from the host's Callback.
     */
    public static ReportSingleAssignFragment newInstance() {
        ReportSingleAssignFragment fragment = new ReportSingleAssignFragment();
        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host activity must implement Callback. The user is read once here, so mUser reflects
        // the user at attach time, while the grid click re-reads getCurrentUser() on each tap.
        if (activity instanceof Callback) {
            mCallback = (Callback) activity;
            mUser = mCallback.getCurrentUser();
        } else {
            throw new IllegalArgumentException("The activity that user this fragment should implements its Callback.");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropped so the fragment keeps no reference to the activity after detach; code that reads
        // mCallback expects the fragment to be attached.
        mCallback = null;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_report_single_assign, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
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
        // A tap passes the question's position index, not its id, on to the Callback.
        mGridAdapter.setSelectCallback(new QuestionGridAdapter.QuestionSelectCallback() {
            @Override
            public void questionSelected(String id, int index) {
                // The question view opens only when permissionCheck returns false. The index goes
                // as a string, with the assignment id from the Callback and the target type
                // "student".
                if (!Utils.permissionCheck(getActivityContext(), mCallback.getCurrentUser(), 1, true)) {
                    mCallback.showSingleUserQuestionFragment(ReportSingleAssignFragment.this, String.valueOf(index), mCallback.getAssignmentId(), "student");
                }
            }
        });

        mFinishContainer = findView(R.id.finish_container);
        mNotFinishContainer = findView(R.id.not_finish_container);
        mExpireContainer = findView(R.id.expire_container);

        // The request runs after every view is bound, because both response handlers write
        // straight into these fields.
        requestAssignment();
    }

    @Override
    public void onFragmentResume() {
        // Reloads only when a pause cancelled an unfinished request; if the report had already
        // loaded, the shown data is kept.
        if (mReloadOnResume) {
            mReloadOnResume = false;
            requestAssignment();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancels requests tagged with TAG on the shared Image request queue.
        Image.getInstance().getRequestQueue().cancelAll(TAG);
    }

    /**
     * The right header button has no action on this screen.
     */
    @Override
    public void onRightViewClick(TextView view) {

    }

    @Override
    public void onLeftViewClick(TextView view) {
        onFragmentBackPressed();
    }

    @Override
    public boolean onFragmentBackPressed() {
        // Back goes to the activity's back handling, and returning true marks the event as
        // consumed.
        super.onActivityBackPressed();
        return true;
    }

    private Request mAssignmentRequest;
    private boolean mReloadOnResume;
    /**
     * Cancels any earlier request first, so at most one report request is pending. Both listener
     * paths set mAssignmentRequest back to null, which lets onFragmentPause tell a pending request
     * from a finished one.
     */
    private void requestAssignment() {
        if (mAssignmentRequest != null) {
            mAssignmentRequest.cancel();
        }
        mContentView.showLoadingView();
        Requests.add(mAssignmentRequest = Requests.getInstance().getSingleAssignmentReport(mCallback.getUid(), mCallback.getAssignmentId(), new Response.ResponseListener<JSONObject>() {
            @Override
            public void onErrorResponse(VolleyError error) {
                mAssignmentRequest = null;
                mContentView.showErrorView();
                // The retry listener is set again on each error, and a tap on the error view runs
                // the whole request again.
                mContentView.setContentListener(new ContentView.ContentListener() {
                    @Override
                    public void onErrorClick(View view) {
                        requestAssignment();
                    }
                });

                onNetWorkError(error,getActivity(),LoginActivity.class);
            }

            @Override
            public void onResponse(JSONObject response) {
                mAssignmentRequest = null;
                // The content view is shown before the code is checked; for a failing code, the
                // call to onErrorResponse below replaces it with the error view.
                mContentView.showContentView();

                int code = response.optInt("code");
                // Codes 1 and 2 both count as success, and code 2 also shows the server's msg for
                // 3500. Any other code shows msg only if it is non-empty, then takes the error
                // path.
                if (code == 1 || code == 2) {
                    if (code == 2) {
                        String msg = response.optString("msg");
                        CloudToast.create(getActivityContext(), msg, 3500).show();
                    }
                    mFinishTime = new Date(response.optLong("finishTime"));
                    mDueTime = new Date(response.optLong("dueTime"));
                    int rightCnt = response.optInt("rightCount");
                    int wrongCnt = response.optInt("wrongCount");
                    // The correct figure is the raw rightCount.
                    mCorrectNScoreTxt.setText(""+rightCnt);
                    // The total is right plus wrong; for example, 7 right and 3 wrong give 10.
                    mQuesNumTxt.setText(getResources().getString(R.string.report_fragment_question_num, rightCnt + wrongCnt));
                    mStuNotFinishTxt.setText(getResources().getString(R.string.report_fragment_not_finish, response.optString("stuName")));

                    // For example, a user with role 5 who gets status 4 sees status 3 instead, so
                    // the not-finished container appears rather than the expired one, and the grid
                    // adapter gets 3 as well.
                    int status = response.optInt("status");
                    // 角色为5时,状态4按状态3显示
                    if (mUser.mRole == 5) {
                        if (status == 4) {
                            status = 3;
                        }
                    }
                    updateStatus(status);

                    mExerNameTxt.setText(response.optString("name"));
                    JSONArray quesArr = response.optJSONArray("questions");
                    List<QuestionGridAdapter.QuestionGridItem> quesList = new ArrayList<>();
                    QuestionGridAdapter.QuestionGridItem item;
                    // If "questions" is missing, optJSONArray returns null and the list stays empty.
                    for (int i = 0; quesArr != null && i < quesArr.length(); i++) {
                        try {
                            JSONObject ques = quesArr.getJSONObject(i);
                            // 过滤掉index为-1的选项
                            if(ques.optInt("index") != -1) {
                                // A question without an index reads as 0 and is kept; a missing
                                // corrected or score value gives false or 0.
                                item = new QuestionGridAdapter.QuestionGridItem(ques.optString("id"), ques.optInt("index"), ques.optBoolean("corrected"),ques.optInt("score"));
                                quesList.add(item);
                            }
                        } catch (JSONException e) {
                            // A malformed entry is skipped, and the remaining entries are still
                            // read.
                            e.printStackTrace();
                        }
                    }
                    mGridAdapter.setStatus(status);
                    mGridAdapter.setItemList(quesList);
                } else {
                    String msg = response.optString("msg");
                    if (!TextUtils.isEmpty(msg)) {
                        CloudToast.create(getActivityContext(), msg, 3500).show();
                    }
                    onErrorResponse(null);
                }
            }
        }));
    }

    /**
     * 按作业状态更新时间文字与各状态区域的显示
     * @param status 当前的作业状态
     */
    private void updateStatus(int status) {
        // Statuses 1 to 3 and 4 differ only in which container shows; both show the due time and
        // use the gray texture. Any other value leaves the texts and containers as they were.
        switch (status) {
            case 1:
            case 2:
            case 3:
                mFinishTimeTxt.setText(getResources().getString(R.string.assignment_end_time)+": "+sTimeFormat.format(mDueTime));
                mFinishContainer.setVisibility(View.GONE);
                mNotFinishContainer.setVisibility(View.VISIBLE);
                mExpireContainer.setVisibility(View.GONE);
                mTextureImg.setBackgroundResource(R.drawable.bg_report_texture_gray);
                break;
            case 4:
                mFinishTimeTxt.setText(getResources().getString(R.string.assignment_end_time)+": "+sTimeFormat.format(mDueTime));
                mFinishContainer.setVisibility(View.GONE);
                mNotFinishContainer.setVisibility(View.GONE);
                mExpireContainer.setVisibility(View.VISIBLE);
                mTextureImg.setBackgroundResource(R.drawable.bg_report_texture_gray);
                break;
            // Only a finished report shows the finish time, using the report_fragment_finish_time
            // format, and the plain texture.
            case 5:
                mFinishTimeTxt.setText(getResources().getString(R.string.report_fragment_finish_time, sTimeFormat.format(mFinishTime)));
                mFinishContainer.setVisibility(View.VISIBLE);
                mNotFinishContainer.setVisibility(View.GONE);
                mExpireContainer.setVisibility(View.GONE);
                mTextureImg.setBackgroundResource(R.drawable.bg_report_texture);
                break;
        }
    }

    @Override
    public void onFragmentPause() {
        super.onFragmentPause();
        // A request still loading is cancelled on pause and requested again on resume.
        if (mAssignmentRequest != null) {
            mAssignmentRequest.cancel();
            mAssignmentRequest = null;
            mReloadOnResume = true;
        }
    }

    /**
     * The host activity must implement this; onAttach throws IllegalArgumentException otherwise.
     */
    public interface Callback {
        User getCurrentUser();

        String getUid();

        String getAssignmentId();

        /**
         * targetType is always "student" when called from this fragment.
         */
        void showSingleUserQuestionFragment(ReportSingleAssignFragment sourceFragment, String index, String assignmentId, String targetType);
    }
}
