/*
 * Hosts the homework report screens and acts as the Callback for each fragment shown in it. It
 * holds their shared state: the exercise track, start and due times, the selected question, the
 * answer count, the user id and the assignment id. onCreate reads the intent and, for a role 3
 * user with an exercise id but no track, fetches the track first. goToFragment then picks the
 * first screen by role. The show methods hide the calling fragment and either add the target to
 * the back stack or re-show an existing one. A pending fetch is cancelled on pause and sent again
 * on resume.
 */
package com.zendeza.cloud.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;

import com.android.ycl.volley.Request;
import com.android.ycl.volley.Response;
import com.android.ycl.volley.VolleyError;
import com.zendeza.cloud.R;
import com.zendeza.cloud.model.GeneralReport;
import com.zendeza.cloud.model.HomeTrack_Teacher;
import com.zendeza.cloud.model.User;
import com.zendeza.cloud.request.Requests;
import com.zendeza.cloud.util.Utils;
import com.zendeza.cloud.view.CloudToast;

import org.json.JSONObject;

public class HomeReportActivity extends CloudActivity 
implements HomeTeacherReportFragment.Callback,HomeTeacherCompletionFragment.Callback,HomeTeacherDetailsFragment.Callback,ReportSingleAssignFragment.Callback,ReportSingleQuestionFragment.Callback{
    public static final String TAG = "HomeReportActivity";
    private HomeTrack_Teacher.HomeTrack_Teacher_ mHomeTrack_teacher_;
    private String mExerciseId;
    public static final String ARGS_TEACHER_TRACK = "teacher_track";

    public GeneralReport.Questions mQuestion;
    public String allCount;

    private String mAssignmentId;
    /**
     * Empty until setUid is called, and getUid overwrites it with the signed-in user's id for
     * roles 2 and 5.
     */
    public String mId = "";

    private Request mRequest;
    /**
     * Set in onPause when a fetch was cancelled before the track arrived, so that onResume sends
     * it again.
     */
    private boolean mReissueRequest;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_normal);

        Intent intent = getIntent();
        mUser = intent.getParcelableExtra("extra-args-user");
        refreshUser();

        mHomeTrack_teacher_ = (HomeTrack_Teacher.HomeTrack_Teacher_)intent.getSerializableExtra(ARGS_TEACHER_TRACK);
        mExerciseId = intent.getStringExtra("exerciseID");
        mAssignmentId = intent.getStringExtra("assignmentID");
        // The fetch runs only when all three conditions hold. Otherwise the first fragment is
        // shown at once with whatever track the intent supplied.
        if(mHomeTrack_teacher_ == null && !TextUtils.isEmpty(mExerciseId) && mUser.mRole == 3){
           requestHomeTrackTeacher();
        }else{
            goToFragment();
        }  
    }

    private void goToFragment(){
        // Roles 2 and 5 open straight into the single-assignment report, and every other role
        // starts on the teacher report.
        if (mUser.mRole == 2 || mUser.mRole == 5) {
            ReportSingleAssignFragment rsaf = ReportSingleAssignFragment.newInstance();
            getSupportFragmentTransaction()
                    .replace(R.id.container, rsaf, "ReportSingleAssignFragment")
                    .commit();
        } else {
            HomeTeacherReportFragment htrf = HomeTeacherReportFragment.newInstance();
            getSupportFragmentTransaction()
                    .replace(R.id.container, htrf, "HomeTeacherReportFragment")
                    .commit();
        }
    }

    private void requestHomeTrackTeacher(){
        // Cancels any earlier fetch, so mRequest always refers to the latest one.
        if (mRequest != null)
            mRequest.cancel();
         Response.ResponseListener<JSONObject> listener = new Response.ResponseListener<JSONObject>() {
            @Override
            public void onErrorResponse(VolleyError error) {
                mRequest.cancel();
                onNetWorkError(error, getActivityContext(), LoginActivity.class);
            }

            @Override
            public void onResponse(JSONObject response) {
                final int code = response.optInt("code");
                // Codes 1 and 2 both count as success, and code 2 also shows the server message.
                // The whole response is mapped onto the track type, and then the first fragment is
                // shown.
                if (code == 1 || code == 2) {
                    if(code == 2){
                        final String msg = response.optString("msg");
                        CloudToast.create(getActivityContext(), msg, 3500).show();
                    }
                    mHomeTrack_teacher_ = Utils.jsonToolGetObject(response.toString(), HomeTrack_Teacher.HomeTrack_Teacher_.class);
                    goToFragment();
                }else{
                    final String msg = response.optString("msg");
                    if (!TextUtils.isEmpty(msg)) {
                        CloudToast.create(getActivityContext(), msg, 3500).show();
                    }
                    // Any other code shows the message if there is one and takes the error path.
                    // That path cancels the request and calls onNetWorkError with
                    // LoginActivity.class.
                    onErrorResponse(null);
                }
            }
        };

        mRequest = Requests.getInstance().getExerciseDetail(mUser.mId, mExerciseId, listener);
        Requests.add(mRequest);
    }

    @Override
    public long getDueTime() {
        // A null or empty mDueTime falls back to the track's due time, which is then cached until
        // setDueTime replaces it. Long.parseLong throws NumberFormatException if the stored text
        // is not a number.
        if(mDueTime == null || mDueTime.equals("")){
            mDueTime = mHomeTrack_teacher_.dueDate.time;
        }
        return Long.parseLong(mDueTime);
    }

    public String mDueTime;
    public String mStartTime;

    @Override
    public long getStartTime() {
        // Uses the same lazy fallback as getDueTime, taking the track's start time.
        if(mStartTime == null || mStartTime.equals("")){
            mStartTime = mHomeTrack_teacher_.startDate.time;
        }
        return Long.parseLong(mStartTime);
    }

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
        return String.valueOf(mHomeTrack_teacher_.id);
    }

    @Override
    public String getExerciseName() {
        return mHomeTrack_teacher_.name;
    }

    @Override
    public String getExerciseDueDate() {
        // Both times are parsed from the track's text fields, and the start date is always
        // formatted with its year.
        final long due_time = Long.parseLong(mHomeTrack_teacher_.dueDate.time);
        final long start_time = Long.parseLong(mHomeTrack_teacher_.startDate.time);
        final String homeStarTime = Utils.transferLongToDateDue(start_time);
        long homeStarYear = mHomeTrack_teacher_.startDate.year;
        long homeDueYear = mHomeTrack_teacher_.dueDate.year;
        String homeDueTime;
        // When the start and due dates fall in the same year, the due date uses the shorter format
        // from transferLongToDateDueNoYear.
        if(homeStarYear == homeDueYear){
            homeDueTime = Utils.transferLongToDateDueNoYear(due_time);
        }else{
            homeDueTime = Utils.transferLongToDateDue(due_time);
        }
        final String duetime;
        // Status 2 shows the start and due dates together. Any other status shows only a deadline
        // text that transferLongToDeadline builds from the due time.
        if(mHomeTrack_teacher_.status == 2){
            duetime = getResources().getString(
                    R.string.homefragment_teacher_status_set_homeworktime, homeStarTime, homeDueTime); 
        }else{
            duetime = getResources().getString(R.string.homefragment_duetime, 
                Utils.transferLongToDeadline(due_time));             
        }
        return duetime;
    }

    @Override
    public HomeTrack_Teacher.HomeTrack_Teacher_ getHomeTrack_Teacher_() {
        return mHomeTrack_teacher_;
    }

    @Override
    public SpannableString getStuCompletion() {
        // Counts the students who have not finished: with 30 assigned and 25 complete, the text is
        // "5/30".
        return getSpanString(
                "" + (mHomeTrack_teacher_.assignStuCount- mHomeTrack_teacher_.completeStuCount),
                "/" + mHomeTrack_teacher_.assignStuCount);
    }

    private SpannableString getSpanString(String before, String after) {
        SpannableString spanText = new SpannableString(before + after);
        // The first part gets a 50px size span. The second span starts one character into the
        // second part, so for "5/30" the digits "30" get 40px and the slash keeps the default
        // size.
        spanText.setSpan(new AbsoluteSizeSpan(50), 0, before.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        spanText.setSpan(new AbsoluteSizeSpan(40), before.length()+ 1, before.length() + after.length(),
                Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        return spanText;
    }

    @Override
    public String getTeacherAssignmentID() {
        return mAssignmentId;
    }
    /*
     * 对各题的结构记录
     */
    @Override
    public void setQuestion(GeneralReport.Questions que) {
        mQuestion = que;
    }
    /*
     * 答题的总人数
     */
    @Override
    public void setAllCount(String allcount) {
        allCount =  allcount;
    }

    @Override
    public void showFinishRecordFragment(HomeTeacherReportFragment reportFragment) {
        hide(reportFragment);

        // On the first visit the fragment is added under its tag and the transaction goes on the
        // back stack named TAG, so back returns to the report. Later visits re-show the existing
        // instance and call onFragmentResume to refresh it.
        final FragmentTransaction ft = getSupportFragmentTransaction();
        HomeTeacherCompletionFragment acvf = (HomeTeacherCompletionFragment)findFragment(
                "HomeTeacherCompletionFragment");
        if (acvf == null) {
            acvf = HomeTeacherCompletionFragment.newInstance();
            ft.add(R.id.container, acvf, "HomeTeacherCompletionFragment")
                    .addToBackStack(HomeReportActivity.TAG);
        } else {
            if (acvf.isHidden()) {
                ft.show(acvf);
            }
            acvf.onFragmentResume();
        }
        ft.commit();
    }
    
    @Override
    public void showTeacherDeatilsFragment(HomeTeacherReportFragment reportFragment){
        hide(reportFragment);

        // Uses the same add-or-reshow pattern as showFinishRecordFragment, keyed by the details
        // fragment's tag.
        final FragmentTransaction ft = getSupportFragmentTransaction();
        HomeTeacherDetailsFragment acvf = (HomeTeacherDetailsFragment)findFragment(
                "HomeTeacherDetailsFragment");
        if (acvf == null) {
            acvf = HomeTeacherDetailsFragment.newInstance();
            ft.add(R.id.container, acvf, "HomeTeacherDetailsFragment")
                    .addToBackStack(HomeReportActivity.TAG);
        } else {
            if (acvf.isHidden()) {
                ft.show(acvf);
            }
            acvf.onFragmentResume();
        }
        ft.commit();
    }
    @Override
    public  GeneralReport.Questions getQuestion(){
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
        // 学生和家长查看自己的结果; 其他角色使用 setUid 设置的 mId
        if(mUser.mRole == 5 || mUser.mRole == 2){
            // Overwrites mId on every call for these roles, so setUid has no lasting effect for
            // them.
            mId = String.valueOf(mUser.mId);
        }
        return mId;
    }

    @Override
    public String getAssignmentId() {
        return mAssignmentId;
    }

    @Override
    public void setUid(String userID) {
        mId = userID;  
    }
    
    @Override
    public void setAssignmentId(String assignmentId) {
        mAssignmentId = assignmentId;
    }
    
 // 跳转个人结果
    @Override
    public void showReportSingleAssignFragment(
            HomeTeacherCompletionFragment homeTeacherCompletionFragment) {
        // Hides the completion list and opens the per-student report with the same add-or-reshow
        // pattern.
        hide(homeTeacherCompletionFragment);
        final FragmentTransaction ft = getSupportFragmentTransaction();
            ReportSingleAssignFragment acvf = (ReportSingleAssignFragment)findFragment("ReportSingleAssignFragment");
            if (acvf == null) {
                acvf = ReportSingleAssignFragment.newInstance();
                ft.add(R.id.container, acvf, "ReportSingleAssignFragment").addToBackStack(HomeReportActivity.TAG);
            } else {
                if (acvf.isHidden()) {
                    ft.show(acvf);
                }
                acvf.onFragmentResume();
            }
        ft.commit();
        
    }
    // 查看单个用户的单题结果
    @Override
    public void showSingleUserQuestionFragment(
            ReportSingleAssignFragment rsaf,String indexId,String assignId,String reportType) {
        hide(rsaf);
        final FragmentTransaction ft = getSupportFragmentTransaction();
        ReportSingleQuestionFragment rsqf = (ReportSingleQuestionFragment)findFragment("ReportSingleQuestionFragment");
        if (rsqf == null) {
            rsqf = ReportSingleQuestionFragment.newInstance();
            // The arguments are applied in both branches, so a reused fragment switches to the new
            // question before onFragmentResume runs.
            rsqf.setAssignmentId(assignId);
            rsqf.setQuestionId(indexId);
            rsqf.setReportType(reportType);
            ft.add(R.id.container, rsqf, "ReportSingleQuestionFragment").addToBackStack(HomeReportActivity.TAG);
            } else {
                if (rsqf.isHidden()) {
                    ft.show(rsqf);
                }
                rsqf.setAssignmentId(assignId);
                rsqf.setQuestionId(indexId);
                rsqf.setReportType(reportType);
                rsqf.onFragmentResume();
            }
        ft.commit();
    }

    @Override
    public String getQids() {
        return null;
    }

    @Override
    public void showSingleUserQuestionFragment(HomeTeacherReportFragment htrf,String indexId,String teacherId,String reportType){
    	hide(htrf);
    	final FragmentTransaction ft = getSupportFragmentTransaction();
    	ReportSingleQuestionFragment rsqf = (ReportSingleQuestionFragment)findFragment("ReportSingleQuestionFragment");
    	if (rsqf == null) {
            rsqf = ReportSingleQuestionFragment.newInstance();
            // This overload passes teacherId into setAssignmentId; apart from that it matches the
            // ReportSingleAssignFragment version.
            rsqf.setAssignmentId(teacherId);
            rsqf.setQuestionId(indexId);
            rsqf.setReportType(reportType);
            ft.add(R.id.container, rsqf, "ReportSingleQuestionFragment").addToBackStack(HomeReportActivity.TAG);
            } else {
                if (rsqf.isHidden()) {
                    ft.show(rsqf);
                }
                rsqf.setAssignmentId(teacherId);
                rsqf.setQuestionId(indexId);
                rsqf.setReportType(reportType);
                rsqf.onFragmentResume();
            }
        ft.commit();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Records whether the track fetch was still outstanding. A finished fetch leaves mRequest
        // set but the track non-null, so it is not repeated.
        mReissueRequest = mRequest != null && mHomeTrack_teacher_ == null;
        if (mRequest != null)
            mRequest.cancel();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Clears the flag before sending, so the fetch is reissued once per pause.
        if (mReissueRequest) {
            mReissueRequest = false;
            requestHomeTrackTeacher();
        }
    }
}
