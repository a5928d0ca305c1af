/*
 * Hosts the report screens for one exercise. It picks the first fragment from the
 * "isInHomeFragment" intent extra and the user's role, and fetches the exercise detail first when
 * only its id was passed. It implements the callbacks of the fragments it shows and holds state
 * they share: times, exercise, assignment and user ids, the selected question and a count are
 * stored here by one fragment and read by the next. Navigation methods hide the calling fragment,
 * then either add a tagged fragment on the back stack or re-show and refresh the one already
 * added. A detail request cancelled in onPause is sent again in onResume.
 */
package com.zendeza.cloud.ui.prepare;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;

import com.android.ycl.volley.Request;
import com.android.ycl.volley.Response;
import com.android.ycl.volley.VolleyError;
import com.zendeza.cloud.R;
import com.zendeza.cloud.model.HomeTrack_Teacher;
import com.zendeza.cloud.model.User;
import com.zendeza.cloud.request.Requests;
import com.zendeza.cloud.ui.CloudActivity;
import com.zendeza.cloud.ui.HomeTeacherCompletionFragment;
import com.zendeza.cloud.ui.HomeTeacherDetailsFragment;
import com.zendeza.cloud.ui.LoginActivity;
import com.zendeza.cloud.ui.ReportSingleAssignFragment;
import com.zendeza.cloud.ui.prepare.model.PrepareFilter;
import com.zendeza.cloud.util.Utils;
import com.zendeza.cloud.view.CloudToast;

import org.json.JSONObject;

public class PrepareReportActivity extends CloudActivity implements PrepareTeacherReportFragment.Callback, PrepareTeacherCompletionFragment.Callback, HomeTeacherCompletionFragment.Callback, PrepareTeacherDetailsFragment.Callback, PrepareReportSingleAssignFragment.Callback, PrepareReportSingleQuestionFragment.Callback ,PrepareArrangementFragment.Callback{
    public static final String TAG = "PrepareReportActivity";
    /**
     * Exercise detail, taken from the intent or loaded by requestHomeTrackTeacher. It may be null,
     * and then getExerciseID and getExerciseName fall back to prepareFilter.
     */
    private HomeTrack_Teacher.HomeTrack_Teacher_ mHomeTrack_teacher_;
    private PrepareFilter.PrepareFilter_ prepareFilter;
    private String mExerciseId;
    private String mAssignmentId;
    /**
     * Only the exercise-detail request is kept here; non-null means it is still pending.
     */
    private Request mRequest;
    /**
     * Set when onPause cancels a pending detail request, so that onResume knows to send it again.
     */
    private boolean mDetailCancelled;

    public static final String ARGS_PREPARE_TRACK = "teacher_parpare_track";
    public static final String ARGS_TEACHER_TRACK = "teacher_track";
    /**
     * Start and due times held as decimal strings of a long. Null or empty means not yet set, and
     * the getters then fill them from the exercise detail.
     */
    public String mStartTime;
    public String mDueTime;

    /**
     * User id returned by getUid. It starts empty and is set by setUid, or overwritten by getUid
     * itself for roles 2 and 5.
     */
    public String mId = "";

    public PrepareReport.Questions mQuestion;
    public String allCount;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_normal);
        Intent intent = getIntent();

        // The user must be passed in, because the branches below read mUser.mRole without a null
        // check.
        mUser = intent.getParcelableExtra("extra-args-user");
        refreshUser();

        mHomeTrack_teacher_ = (HomeTrack_Teacher.HomeTrack_Teacher_) intent.getSerializableExtra(PrepareReportActivity.ARGS_TEACHER_TRACK);
        prepareFilter = (PrepareFilter.PrepareFilter_) intent.getSerializableExtra(PrepareReportActivity.ARGS_PREPARE_TRACK);
        mExerciseId = intent.getStringExtra("exerciseID");
        mAssignmentId = intent.getStringExtra("assignmentID");
        // Without this flag, the activity always starts with goToSuiTangCeFragment and makes no
        // detail request.
        if (intent.getBooleanExtra("isInHomeFragment", false)) {
            // Fetch the exercise detail first when only its id was passed
            if (mHomeTrack_teacher_ == null && !TextUtils.isEmpty(mExerciseId) && mUser.mRole == 3) {
                requestHomeTrackTeacher();
            } else {
                goToFragment();
            }
        } else {
            goToSuiTangCeFragment();
        }
    }

    /**
     * Picks the root fragment by role: roles 2 and 5 get PrepareReportSingleAssignFragment, and
     * all others get PrepareArrangementFragment. It uses replace without addToBackStack, so this
     * fragment is the bottom of the stack.
     */
    private void goToSuiTangCeFragment() {
        if (mUser.mRole == 2 || mUser.mRole == 5) {
            PrepareReportSingleAssignFragment rsaf = PrepareReportSingleAssignFragment.newInstance();
            getSupportFragmentTransaction().replace(R.id.container, rsaf, "PrepareReportSingleAssignFragment").commit();
        } else {

            PrepareArrangementFragment rsaf = PrepareArrangementFragment.newInstance();
            getSupportFragmentTransaction().replace(R.id.container, rsaf, "PrepareArrangementFragment").commit();


        }
    }


    /**
     * Same role split as goToSuiTangCeFragment, but with ReportSingleAssignFragment or
     * PrepareTeacherReportFragment as the root. It is called directly or after the exercise detail
     * has loaded.
     */
    private void goToFragment() {
        if (mUser.mRole == 2 || mUser.mRole == 5) {
            ReportSingleAssignFragment rsaf = ReportSingleAssignFragment.newInstance();
            getSupportFragmentTransaction().replace(R.id.container, rsaf, "ReportSingleAssignFragment").commit();
        } else {
            PrepareTeacherReportFragment rsaf = PrepareTeacherReportFragment.newInstance();
            getSupportFragmentTransaction().replace(R.id.container, rsaf, "PrepareTeacherReportFragment").commit();
        }
    }

    private void requestHomeTrackTeacher() {
        // Cancels a previous detail request so that a re-send from onResume does not leave two in
        // flight.
        if (mRequest != null) {
            mRequest.cancel();
        }
        Requests.add(mRequest = Requests.getInstance().getExerciseDetail(mUser.mId, mExerciseId, new Response.ResponseListener<JSONObject>() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // Clears the pending reference so onPause will not mark it for retry, then defers
                // to the base class error handling with LoginActivity as the target.
                mRequest.cancel();
                mRequest = null;
                PrepareReportActivity.this.onNetWorkError(error, getActivityContext(), LoginActivity.class);
            }

            @Override
            public void onResponse(JSONObject response) {
                int code = response.optInt("code");
                // Codes 1 and 2 succeed, and code 2 also toasts the message. Other codes toast any
                // message and go through onErrorResponse with a null error.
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

                    // The whole response text is mapped onto HomeTrack_Teacher_, so the detail
                    // fields are read from the top level of the JSON. The first fragment is shown
                    // only after this step.
                    mHomeTrack_teacher_ = Utils.jsonToolGetObject(response.toString(), HomeTrack_Teacher.HomeTrack_Teacher_.class);
                    mRequest = null;
                    goToFragment();
                }
            }
        }));
    }

    /**
     * Returns the stored due time, or first copies the detail's due date string into it when none
     * is set. In that case mHomeTrack_teacher_ must be non-null, and the string must be numeric or
     * Long.parseLong throws NumberFormatException.
     */
    @Override
    public long getDueTime() {
        if (mDueTime == null || mDueTime.equals("")) {
            mDueTime = mHomeTrack_teacher_.dueDate.time;
        }
        return Long.parseLong(mDueTime);
    }

    /**
     * Same lazy fill as getDueTime, taken from the detail's start date.
     */
    @Override
    public long getStartTime() {
        if (mStartTime == null || mStartTime.equals("")) {
            mStartTime = mHomeTrack_teacher_.startDate.time;
        }
        return Long.parseLong(mStartTime);
    }

    /**
     * Stored as text so that getDueTime parses it back; setDueTime(1500) stores "1500".
     */
    @Override
    public void setDueTime(long dueTime) {
        mDueTime = String.valueOf(dueTime);
    }

    @Override
    public void setStartTime(long startTime) {
        mStartTime = String.valueOf(startTime);
    }

    @Override
    public String getUserID() {
        return String.valueOf(mUser.mId);
    }

    @Override
    public String getExerciseID() {

        // Prefers the detail's id and falls back to the filter's, so one of the two must be
        // non-null.
        return mHomeTrack_teacher_ == null ? String.valueOf(prepareFilter.id) : String.valueOf(mHomeTrack_teacher_.id);
    }

    @Override
    public String getExerciseName() {
        return mHomeTrack_teacher_ == null ? prepareFilter.name : mHomeTrack_teacher_.name;
    }

    @Override
    public String getExerciseDueDate() {
        // Both dates are parsed from the detail, so the detail must be loaded before this is
        // called.
        long due_time = Long.parseLong(mHomeTrack_teacher_.dueDate.time);
        long start_time = Long.parseLong(mHomeTrack_teacher_.startDate.time);
        String homeStarTime = Utils.transferLongToDateDue(start_time);
        long hometime = mHomeTrack_teacher_.startDate.year;
        long homeduetime = mHomeTrack_teacher_.dueDate.year;
        String homeDueTime = "";
        // When start and due dates share a year, the due date uses the second format,
        // transferLongToDateDueNoYear. Otherwise both dates use the same format.
        if (hometime == homeduetime) {
            homeDueTime = Utils.transferLongToDateDueNoYear(due_time);
        } else {
            homeDueTime = Utils.transferLongToDateDue(due_time);
        }
        String duetime;
        // Status 2 yields a text built from the start and due strings. Any other status yields
        // only a deadline derived from the due time.
        if (mHomeTrack_teacher_.status == 2) {
            duetime = getResources().getString(R.string.homefragment_teacher_status_set_homeworktime, homeStarTime, homeDueTime);
        } else {
            duetime = getResources().getString(R.string.homefragment_duetime, Utils.transferLongToDeadline(due_time));
        }
        return duetime;
    }

    @Override
    public HomeTrack_Teacher.HomeTrack_Teacher_ getHomeTrack_Teacher_() {
        return mHomeTrack_teacher_;
    }

    @Override
    public PrepareFilter.PrepareFilter_ getPrepareFilter() {
        return prepareFilter;
    }

    @Override
    public SpannableString getStuCompletion() {
        // Shows students not yet done over students assigned. Example: assignStuCount 30 and
        // completeStuCount 25 give before "5" and after "/30", so the text is "5/30".
        return getSpanString(mHomeTrack_teacher_.assignStuCount - mHomeTrack_teacher_.completeStuCount + "", "/" + mHomeTrack_teacher_.assignStuCount);
    }

    /**
     * The first span sizes the before text at 50. The second span starts one past the end of
     * before. With "5" and "/30", size 50 covers index 0 and size 40 covers indexes 2 to 3, so the
     * slash at index 1 gets neither size.
     */
    private SpannableString getSpanString(String before, String after) {
        SpannableString spanText = new SpannableString(before + after);
        spanText.setSpan(new AbsoluteSizeSpan(50), 0, before.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);//索引从0到before.length()
        spanText.setSpan(new AbsoluteSizeSpan(40), before.length() + 1, before.length() + after.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);//索引从before.length()+1到before.length() + after.length()
        return spanText;
    }

    @Override
    public String getTeacherAssignmentID() {
        return mAssignmentId;
    }

    @Override
    public void setQuestion(PrepareReport.Questions que) {
        mQuestion = que;
    }

    @Override
    public void setAllCount(String allcount) {
        allCount = allcount;
    }

    /**
     * Hides the caller. If no question fragment exists, it adds a new one under its tag on the
     * back stack. If one exists, it shows it when hidden, updates its ids and calls
     * onFragmentResume directly so it reloads for the new question.
     */
    @Override
    public void showSingleUserQuestionFragment(PrepareArrangementFragment paFragment, String indexId, String teacherId, String reportType) {
        hide(paFragment);
        FragmentTransaction ft = getSupportFragmentTransaction();
        PrepareReportSingleQuestionFragment rsqf = (PrepareReportSingleQuestionFragment) findFragment("PrepareReportSingleQuestionFragment");
        if (rsqf == null) {
            rsqf = PrepareReportSingleQuestionFragment.newInstance();
            // The teacherId argument is stored as the fragment's assignment id.
            rsqf.setAssignmentId(teacherId);
            rsqf.setQuestionId(indexId);
            rsqf.setReportType(reportType);
            ft.add(R.id.container, rsqf, "PrepareReportSingleQuestionFragment").addToBackStack(PrepareReportActivity.TAG);
        } else {
            if (rsqf.isHidden()) ft.show(rsqf);
            rsqf.setAssignmentId(teacherId);
            rsqf.setQuestionId(indexId);
            rsqf.setReportType(reportType);
            rsqf.onFragmentResume();

        }
        ft.commit();
    }

    /**
     * Same show-or-reuse pattern for the completion fragment; a reused instance is refreshed
     * through onFragmentResume.
     */
    @Override
    public void showFinishRecordFragment(PrepareTeacherReportFragment reportFragment) {
        hide(reportFragment);
        FragmentTransaction ft = getSupportFragmentTransaction();
        PrepareTeacherCompletionFragment acvf = (PrepareTeacherCompletionFragment) findFragment("PrepareTeacherCompletionFragment");
        if (acvf == null) {
            acvf = PrepareTeacherCompletionFragment.newInstance();
            ft.add(R.id.container, acvf, "PrepareTeacherCompletionFragment").addToBackStack(PrepareReportActivity.TAG);
        } else {
            if (acvf.isHidden()) ft.show(acvf);
            acvf.onFragmentResume();
        }
        ft.commit();
    }

    /**
     * Same show-or-reuse pattern, hiding the report fragment and adding or re-showing
     * HomeTeacherDetailsFragment under its tag.
     */
    @Override
    public void showTeacherDeatilsFragment(PrepareTeacherReportFragment reportFragment) {
        hide(reportFragment);
        FragmentTransaction ft = getSupportFragmentTransaction();
        HomeTeacherDetailsFragment acvf = (HomeTeacherDetailsFragment) findFragment("HomeTeacherDetailsFragment");
        if (acvf == null) {
            acvf = HomeTeacherDetailsFragment.newInstance();
            ft.add(R.id.container, acvf, "HomeTeacherDetailsFragment").addToBackStack(PrepareReportActivity.TAG);
        } else {
            if (acvf.isHidden()) ft.show(acvf);
            acvf.onFragmentResume();
        }
        ft.commit();
    }

    /**
     * Same steps as the overload for PrepareArrangementFragment, differing only in which caller is
     * hidden.
     */
    @Override
    public void showSingleUserQuestionFragment(PrepareTeacherReportFragment rsaf, String indexId, String teacherId, String reportType) {
        hide(rsaf);
        FragmentTransaction ft = getSupportFragmentTransaction();
        PrepareReportSingleQuestionFragment rsqf = (PrepareReportSingleQuestionFragment) findFragment("PrepareReportSingleQuestionFragment");
        if (rsqf == null) {
            rsqf = PrepareReportSingleQuestionFragment.newInstance();
            rsqf.setAssignmentId(teacherId);
            rsqf.setQuestionId(indexId);
            rsqf.setReportType(reportType);
            ft.add(R.id.container, rsqf, "PrepareReportSingleQuestionFragment").addToBackStack(PrepareReportActivity.TAG);
        } else {
            if (rsqf.isHidden()) ft.show(rsqf);
            rsqf.setAssignmentId(teacherId);
            rsqf.setQuestionId(indexId);
            rsqf.setReportType(reportType);
            rsqf.onFragmentResume();

        }
        ft.commit();
    }

    @Override
    public PrepareReport.Questions getQuestion() {
        return mQuestion;
    }

    @Override
    public String getAllCount() {
        return allCount;
    }

    @Override
    public User getCurrentUser() {
        return mUser;
    }

    @Override
    public String getUid() {
        // For roles 2 and 5 the current user's id replaces mId on every call, so a value stored by
        // setUid does not reach them. Other roles get whatever setUid last stored, or "".
        if (mUser.mRole == 5 || mUser.mRole == 2) {
            mId = String.valueOf(mUser.mId);
        } else if (mUser.mRole == 3) {
        }
        return mId;
    }

    @Override
    public String getAssignmentId() {
        return mAssignmentId;
    }

    /**
     * Same as the other overloads, except that assignId becomes the fragment's assignment id.
     */
    @Override
    public void showSingleUserQuestionFragment(PrepareReportSingleAssignFragment rsaf, String indexId, String assignId, String reportType) {
        hide(rsaf);
        FragmentTransaction ft = getSupportFragmentTransaction();
        PrepareReportSingleQuestionFragment rsqf = (PrepareReportSingleQuestionFragment) findFragment("PrepareReportSingleQuestionFragment");
        if (rsqf == null) {
            rsqf = PrepareReportSingleQuestionFragment.newInstance();
            rsqf.setAssignmentId(assignId);
            rsqf.setQuestionId(indexId);
            rsqf.setReportType(reportType);
            ft.add(R.id.container, rsqf, "PrepareReportSingleQuestionFragment").addToBackStack(PrepareReportActivity.TAG);
        } else {
            if (rsqf.isHidden()) ft.show(rsqf);
            rsqf.setAssignmentId(assignId);
            rsqf.setQuestionId(indexId);
            rsqf.setReportType(reportType);
            rsqf.onFragmentResume();
        }
        ft.commit();
    }

    @Override
    public void setUid(String userID) {
        mId = userID;
    }

    /**
     * Replaces the assignment id taken from the intent; getTeacherAssignmentID and getAssignmentId
     * both return this field.
     */
    @Override
    public void setAssignmentId(String assignmentId) {
        mAssignmentId = assignmentId;
    }

    /**
     * Hides the completion fragment, then adds or re-shows PrepareReportSingleAssignFragment under
     * its tag.
     */
    @Override
    public void showReportSingleAssignFragment(PrepareTeacherCompletionFragment homeTeacherCompletionFragment) {
        hide(homeTeacherCompletionFragment);
        FragmentTransaction ft = getSupportFragmentTransaction();
        PrepareReportSingleAssignFragment acvf = (PrepareReportSingleAssignFragment) findFragment("PrepareReportSingleAssignFragment");
        if (acvf == null) {
            acvf = PrepareReportSingleAssignFragment.newInstance();
            ft.add(R.id.container, acvf, "PrepareReportSingleAssignFragment").addToBackStack(PrepareReportActivity.TAG);
        } else {
            if (acvf.isHidden()) ft.show(acvf);
            acvf.onFragmentResume();
        }
        ft.commit();
    }

    /**
     * Same as the overload above, but for HomeTeacherCompletionFragment and
     * ReportSingleAssignFragment.
     */
    @Override
    public void showReportSingleAssignFragment(HomeTeacherCompletionFragment homeTeacherCompletionFragment) {
        hide(homeTeacherCompletionFragment);
        FragmentTransaction ft = getSupportFragmentTransaction();
        ReportSingleAssignFragment acvf = (ReportSingleAssignFragment) findFragment("ReportSingleAssignFragment");
        if (acvf == null) {
            acvf = ReportSingleAssignFragment.newInstance();
            ft.add(R.id.container, acvf, "ReportSingleAssignFragment").addToBackStack(PrepareReportActivity.TAG);
        } else {
            if (acvf.isHidden()) ft.show(acvf);
            acvf.onFragmentResume();
        }
        ft.commit();
    }

    @Override
    public String getQids() {
        //   不需要qids
        return null;
    }

    @Override
    protected void onPause() {
        super.onPause();

        // mRequest is non-null only while the detail request is pending, so only an unfinished
        // fetch is flagged for retry.
        if (mRequest != null) {
            mRequest.cancel();
            mDetailCancelled = true;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Clears the flag before re-sending, so each pause leads to at most one retry.
        if (mDetailCancelled) {
            mDetailCancelled = false;
            requestHomeTrackTeacher();
        }
    }
}
