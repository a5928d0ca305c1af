/*
 * Hosts the teacher's detailed report for one class, switching between a class summary tab and a
 * class assignment tab that each fill R.id.container. It reads the user and the TeacherTermReport
 * from the launching intent and serves them to its fragments through their Callback interfaces.
 * Drill-down screens for a student's wrong notes and for a single question report are added over
 * R.id.root_view on the back stack. The tab fragment that opened them is hidden.
 */
package com.zendeza.cloud.ui;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.TextView;

import com.zendeza.cloud.R;
import com.zendeza.cloud.model.TeacherTermReport;
import com.zendeza.cloud.model.User;
import com.zendeza.cloud.ui.fragment.StudentWrongNoteFragment;
import com.zendeza.cloud.view.HeadView;

public class HomeworkTeacherDetailReportActivity extends CloudActivity
        implements HeadView.HeadLeftViewClickListener,
        View.OnClickListener,
        HomeworkTeacherClassSummaryReportFragment.Callback,
        HomeworkTeacherClassAssignmentReportFragment.Callback,
        ReportSingleQuestionFragment.Callback,
        StudentWrongNoteFragment.Callback {

    public static final String TAG = HomeworkTeacherDetailReportActivity.class.getSimpleName();
    /**
     * Intent key for the parcelable TeacherTermReport; the user is read under a literal key in
     * onCreate.
     */
    public static final String EXTRA_ARGS_TEACHER_TERM_REPORT = "extra-args-teacher-term-report";

    private HeadView mHeadView;
    private TextView mClassSummaryReport;
    private TextView mClassAssignmentReport;
    private User mUser;
    /**
     * Student id stored by the summary fragment before it opens the wrong-note screen; it is null
     * until a student is tapped.
     */
    private String mSelectedChildID;
    private TeacherTermReport mTeacherTermReport;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_homework_teacher_detail_report);
        // initViews commits the summary fragment, but a commit is carried out later. The extras
        // read below are therefore in place before that fragment asks for them through the
        // callbacks.
        initViews();

        Intent intent = getIntent();
        mUser = intent.getParcelableExtra("extra-args-user");
        mTeacherTermReport = intent.getParcelableExtra(EXTRA_ARGS_TEACHER_TERM_REPORT);

        // The preference value is written only when both extras are present.
        if (mUser != null && mTeacherTermReport != null) {
            SharedPreferences preferences = getSharedPreferences("com.zendeza.cloud", Context.MODE_PRIVATE);
            preferences.edit().putInt("extra-args-swap-position", 2).apply();
        }

    }

    private void initViews() {
        mHeadView = (HeadView) findViewById(R.id.head_view);
        mHeadView = findView(R.id.head_view);
        mClassSummaryReport = findView(R.id.class_summary_report);
        mClassAssignmentReport = findView(R.id.class_assignment_report);

        mHeadView.setLeftViewClickListener(this);
        mClassSummaryReport.setOnClickListener(this);
        mClassAssignmentReport.setOnClickListener(this);

        // The summary tab is the one selected and shown on first display.
        mClassSummaryReport.setSelected(true);
        mClassAssignmentReport.setSelected(false);

        HomeworkTeacherClassSummaryReportFragment htcsrf = HomeworkTeacherClassSummaryReportFragment.newInstance();
        getSupportFragmentTransaction().replace(R.id.container, htcsrf, HomeworkTeacherClassSummaryReportFragment.TAG).commit();
    }

    @Override
    public void onLeftViewClick(TextView view) {
        super.onActivityBackPressed();
    }

    @Override
    public void onClick(View v) {
        // Each tab click creates a new fragment instance and replaces the container, so switching
        // back to the summary tab reloads it from its first page.
        if (v.getId() == R.id.class_summary_report) {
            mClassSummaryReport.setSelected(true);
            mClassAssignmentReport.setSelected(false);
            HomeworkTeacherClassSummaryReportFragment htcsrf = HomeworkTeacherClassSummaryReportFragment.newInstance();
            getSupportFragmentTransaction().replace(R.id.container, htcsrf, HomeworkTeacherClassSummaryReportFragment.TAG).commit();

        } else if (v.getId() == R.id.class_assignment_report) {
            mClassSummaryReport.setSelected(false);
            mClassAssignmentReport.setSelected(true);
            HomeworkTeacherClassAssignmentReportFragment htcarf = HomeworkTeacherClassAssignmentReportFragment.newInstance();
            getSupportFragmentTransaction().replace(R.id.container, htcarf, "HomeworkTeacherClassAssignmentReportFragment").commit();
        }
    }

    @Override
    public String getReportSubjectId() {
        return mTeacherTermReport.mSubjectID;
    }

    @Override
    public String getQids() {
        return null;
    }

    @Override
    public User getCurrentUser() {
        return mUser;
    }

    @Override
    public String getSelectChildID() {
        return mSelectedChildID;
    }

    @Override
    public String getReportTerm() {
        // Returns an empty string instead of failing when no report was passed in.
        return mTeacherTermReport == null ? "" : mTeacherTermReport.mTerm;
    }

    @Override
    public TeacherTermReport getTeacherTermReport() {
        return mTeacherTermReport;
    }

    @Override
    public void setSelectChildID(String childID) {
        mSelectedChildID = childID;
    }

    @Override
    public void showStudentWrongNoteFragment(HomeworkTeacherClassSummaryReportFragment homeworkTeacherClassSummaryReportFragment) {
        hide(homeworkTeacherClassSummaryReportFragment);
        FragmentTransaction ft = getSupportFragmentTransaction();
        // An existing wrong-note fragment is found by tag and reused. Only the first show adds it,
        // with slide animations and a back stack entry named TAG, so Back removes it.
        StudentWrongNoteFragment studentWrongNoteFragment = (StudentWrongNoteFragment) findFragment("StudentWrongNoteFragment");
        if (studentWrongNoteFragment == null) {
            studentWrongNoteFragment = StudentWrongNoteFragment.newInstance();
            ft.setCustomAnimations(R.anim.slide_in_right, R.anim.abc_fade_out, R.anim.abc_fade_in, R.anim.slide_out_right)
                    .add(R.id.root_view, studentWrongNoteFragment, "StudentWrongNoteFragment")
                    .addToBackStack(TAG);
        } else {
            if (studentWrongNoteFragment.isHidden()) {
                ft.show(studentWrongNoteFragment);
            }
            // On reuse, the fragment's onFragmentResume hook runs again, by which time the newly
            // tapped child id is already stored in mSelectedChildID.
            studentWrongNoteFragment.onFragmentResume();
        }
        ft.commit();
    }

    @Override
    public void showSingleUserQuestionFragment(HomeworkTeacherClassAssignmentReportFragment homeworkTeacherClassAssignmentReportFragment, String questionId, String assignmentId, String type, String exerciseType) {
        hide(homeworkTeacherClassAssignmentReportFragment);
        FragmentTransaction ft = getSupportFragmentTransaction();
        // Follows the same reuse pattern as the wrong-note screen but without animations. The four
        // ids are set on the fragment in both branches before the transaction commits.
        ReportSingleQuestionFragment rsqf = (ReportSingleQuestionFragment) findFragment("ReportSingleQuestionFragment");
        if (rsqf == null) {
            rsqf = ReportSingleQuestionFragment.newInstance();
            rsqf.setAssignmentId(assignmentId);
            rsqf.setQuestionId(questionId);
            rsqf.setReportType(type);
            rsqf.setExerciseType(exerciseType);

            ft.add(R.id.root_view, rsqf, "ReportSingleQuestionFragment")
                    .addToBackStack(TAG);
        } else {
            if (rsqf.isHidden()) {
                ft.show(rsqf);
            }

            rsqf.setAssignmentId(assignmentId);
            rsqf.setQuestionId(questionId);
            rsqf.setReportType(type);
            rsqf.setExerciseType(exerciseType);

            rsqf.onFragmentResume();
        }
        ft.commit();
    }

    @Override
    public String getUserID() {
        // Converts the numeric user id to the string form the callbacks return.
        return String.valueOf(mUser.mId);
    }
}
