/*
 * Lets the user pick a grade and a subject from a shared picker dialog, then launches
 * EvaluationItemActivity with a subject code built from both. Clicking either selector opens the
 * dialog in grade or subject mode. A positive click stores the chosen position and its derived
 * value in this fragment's fields, and enables the confirm view once both values are set. Confirm
 * turns the grade into a stage number, prefixes it to the subject code, and adds user data from
 * the parent fragment's Callback to the launch Intent.
 */
package com.zendeza.cloud.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zendeza.cloud.R;
import com.zendeza.cloud.model.EvaluationEntity;
import com.zendeza.cloud.model.User;
import com.zendeza.cloud.util.Utils;
import com.zendeza.cloud.view.CloudDialog;
import com.zendeza.cloud.view.CloudGradeSubjectDialog;
import com.zendeza.cloud.view.ContentView;
import com.zendeza.cloud.view.HeadView;

public class EvaluationKnowledgeFragment extends CloudFragment implements  View.OnClickListener,
                                                          HeadView.HeadLeftViewClickListener,ContentView.ContentListener {
    public static final String TAG = "EvaluationKnowledgeFragment";

    private TextView mConfirmView,mSelectGrade,mSelectSubject;
    private CloudGradeSubjectDialog mCloudGradeSubjectDialog;
    private EvaluationEntity mEvaluationEntity;

    private Callback mCallback;
    /**
     * Last picked list positions, used to preselect the dialog when it reopens; both start at the
     * first entry.
     */
    private int mGradePos = 0, mSubjectPos = 0;
    private String mSubjectCode;
    private int type = 200;
    /**
     * Grade is a one-based number string and subject is a code string; both stay empty until
     * picked.
     */
    private String mGrade = "";
    private String mSubject = "";

    public static EvaluationKnowledgeFragment newInstance() {
        EvaluationKnowledgeFragment fragment = new EvaluationKnowledgeFragment();
        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host is the parent fragment, not the activity; attaching under a parent that does
        // not implement Callback fails at once with an exception.
        if (!(getParentFragment() instanceof Callback)) {
            throw new IllegalArgumentException("The container activity should implement the EvaluationKnowledgeFragment#Callback.");
        }
        mCallback = (Callback) getParentFragment();
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_evaknowledge, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mSelectGrade = findView(R.id.tv_select_grade);
        mSelectSubject = findView(R.id.tv_select_subject);
        mConfirmView = findView(R.id.confirm);
        // Kept disabled until both grade and subject are chosen, so the confirm branch of onClick
        // always has a number in mGrade to parse.
        mConfirmView.setEnabled(false);
        mConfirmView.setOnClickListener(this);
        mSelectGrade.setOnClickListener(this);
        mSelectSubject.setOnClickListener(this);
    }

    @Override
    public void onErrorClick(View view) {
    }

    @Override
    public void onLeftViewClick(TextView view) {

    }

    @Override
    public void onClick(View v) {
        if(v == mSelectGrade){
            showGradeSubjectDialog(0);
        }else if(v == mSelectSubject){
            showGradeSubjectDialog(1);
        }else if (v == mConfirmView) {
            //由年级得出学段
            int grade = Integer.parseInt(mGrade);
            // Grades 1 to 6 give stage 1, 7 to 10 give stage 2, and anything else gives stage 3;
            // for example, grade position 7 gives mGrade "8" and stage 2.
            int mChooseStage;
            if (grade>=1  && grade<7 ){
                mChooseStage =1;
            }else if (grade>=7  && grade<=10 ){
                mChooseStage=2;
            }else{
                mChooseStage=3;
            }
            // An int plus a String concatenates, so stage 2 with subject "4" yields "24".
            mSubjectCode = mChooseStage+mSubject;
            Intent intent = new Intent(getApplicationContext(), EvaluationItemActivity.class);
            // Grade is passed as the bare number string, while subject carries the stage-prefixed
            // code.
            intent.putExtra("showfragment", 3);
            intent.putExtra("userid", mCallback.getUserId());
            intent.putExtra("extra-args-user", mCallback.getUser());
            intent.putExtra("subject", mSubjectCode);
            intent.putExtra("grade", mGrade);
            // Stores 1 under "evaluation_position" in the private preferences before the activity
            // starts.
            getActivity().getSharedPreferences("com.zendeza.cloud", Context.MODE_PRIVATE)
                    .edit()
                    .putInt("evaluation_position", 1)
                    .apply();
            startActivity(intent);
        }

    }

    private void showGradeSubjectDialog(final int type) {
        // Only one picker exists at a time: an open one is cancelled before a new one replaces the
        // field.
        if (mCloudGradeSubjectDialog != null) {
            mCloudGradeSubjectDialog.cancel();
        }
        // A type of 0 means grade and reopens at mGradePos; any other value is treated as subject.
        int pos = 0;
        if(type ==0){
            pos = mGradePos;
        }else {
            pos=mSubjectPos;
        }
        mCloudGradeSubjectDialog = new CloudGradeSubjectDialog(getActivityContext(), CloudDialog.ButtonStyle.OK_CANCEL, pos, type, new CloudDialog.OnButtonClickListener() {
            @Override
            public void positiveClicked() {
                // Reads the field, which by the time of the click holds the dialog created below.
                int pos = mCloudGradeSubjectDialog.getPosition();
                if(type == 0){
                    mSelectGrade.setText(Utils.gradeStr[pos]);
                    mGradePos = pos;
                    // Positions are zero-based and grades are one-based, so position 0 becomes
                    // grade "1".
                    mGrade = String.valueOf(mGradePos + 1);
                }else{
                    mSelectSubject.setText(Utils.subjectStrMain[pos]);
                    mSubjectPos = pos;
                    //由所选学科位置得出学科代码
                    if(mSubjectPos == 0){
                        // Position 0 maps to "0", 1 maps to "4", and any later position maps to
                        // "6".
                        mSubject = "0";
                    }else if(mSubjectPos == 1){
                        mSubject = "4";
                    }else{
                        mSubject = "6";
                    }
                }

                // Picking only one value leaves confirm disabled; nothing here disables it again
                // once enabled.
                if(mGrade!=null&&!mGrade.equals("")&&mSubject!=null&&!mSubject.equals("")){
                    mConfirmView.setEnabled(true);
                }
            }

            @Override
            public void negativeClicked() {

            }
        });
        mCloudGradeSubjectDialog.show();
    }
    public interface Callback {
        String getUserId();
        User getUser();
        EvaluationEntity getEvaluation();
    }
}
