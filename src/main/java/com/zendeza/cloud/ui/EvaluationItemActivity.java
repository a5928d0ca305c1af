/*
 * Single-container activity that shows one evaluation screen chosen by the showfragment intent
 * extra and acts as Callback for five evaluation fragments. Intent extras give the user id, user,
 * grade, subject code, evaluation id, a save-user-info flag and an EvaluationEntity; fragments
 * read these through the getters and write back cost time, knowledge results JSON and subject
 * code. Two methods switch screens: the knowledge test gives way to its submit screen, and the
 * subject report gives way to the knowledge test. Each reuses a fragment found by tag or adds a
 * new one on the back stack.
 */
package com.zendeza.cloud.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

import com.zendeza.cloud.R;
import com.zendeza.cloud.model.EvaluationEntity;
import com.zendeza.cloud.model.User;

public class EvaluationItemActivity extends CloudActivity implements EvaluationLearnAbilityTestFragment.Callback,
        EvaluationLearnAbilityReportFragment.Callback, EvaluationKnowledgeTestFragment.Callback,
        EvaluationKnowledgeTestSubmitFragment.Callback, EvaluationSubjectReportFragment.Callback {

	public static final String TAG = "EvaluationItemActivity";

	// evaluation item
	public static final int EVALUATION_LEARNABILITY_REPORT = 1;

	/**
	 * Screen codes follow the report code 1: learning-ability test 2, subject test 3, subject
	 * report 4.
	 */
	public static final int EVALUATION_LEARNABILITY_TEST = EVALUATION_LEARNABILITY_REPORT + 1;

	public static final int EVALUATION_SUBJECTTEST = EVALUATION_LEARNABILITY_REPORT + 2;

	public static final int EVALUATION_SUBJECT_REPORT = EVALUATION_LEARNABILITY_REPORT + 3;

	/**
	 * Keys of the intent extras read in onCreate; the user is read under a literal key instead.
	 */
	public static final String SAVE_USER_INFO = "save_user_info";

	public static final String EVALUATION_USER_INFO = "evaluation_user_info";

	public static final String EVALUATION_ID = "eid";

	public static final String SHOWFRAGMENT = "showfragment";

	public static final String USERID = "userid";

	public static final String SUBJECTCODE = "subject";

	public static final String GRADE = "grade";

	/**
	 * Time reported by a fragment through setCostTime and read back by another; 0 until set.
	 */
	public long mCostTime;

	public int mShowFragment;

	/**
	 * Knowledge test results JSON, stored by one fragment for another to read.
	 */
	public String mKnowledgeResultJson;

	public String mUserId;

	public User mUser;

	public String mGrade;

	public String mSubjectCode;

	public String mEvaluationId;

	public boolean mIsSaveUserInfo = false;

	public EvaluationEntity mEvaluationEntity;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_normal);

		Intent intent = getIntent();
		// With no showfragment extra, the learning-ability report is shown.
		mShowFragment = intent.getIntExtra(SHOWFRAGMENT, EVALUATION_LEARNABILITY_REPORT);
		mUserId = intent.getStringExtra(USERID);
		mUser = intent.getParcelableExtra("extra-args-user");
		mGrade = intent.getStringExtra(GRADE);
		mSubjectCode = intent.getStringExtra(SUBJECTCODE);
		mEvaluationId = intent.getStringExtra(EVALUATION_ID);
		mIsSaveUserInfo = intent.getBooleanExtra(SAVE_USER_INFO, false);
		mEvaluationEntity = (EvaluationEntity) intent.getSerializableExtra(EVALUATION_USER_INFO);
		// A code outside 1 to 4 adds no fragment and leaves the container empty.
		if (mShowFragment == EVALUATION_LEARNABILITY_REPORT) {
			EvaluationLearnAbilityReportFragment fragment = EvaluationLearnAbilityReportFragment.newInstance();
			// Replace without a back-stack entry, so back from this first screen leaves the
			// activity.
			getSupportFragmentTransaction().replace(R.id.container, fragment, "EvaluationLearnAbilityReportFragment").commit();
		} else if (mShowFragment == EVALUATION_LEARNABILITY_TEST) {
			EvaluationLearnAbilityTestFragment fragment = EvaluationLearnAbilityTestFragment.newInstance();
			getSupportFragmentTransaction().replace(R.id.container, fragment, "EvaluationLearnAbilityTestFragment").commit();
		} else if (mShowFragment == EVALUATION_SUBJECTTEST) {
			EvaluationKnowledgeTestFragment fragment = EvaluationKnowledgeTestFragment.newInstance();
			getSupportFragmentTransaction().replace(R.id.container, fragment, "EvaluationKnowledgeTestFragment").commit();
		} else if (mShowFragment == EVALUATION_SUBJECT_REPORT) {
			EvaluationSubjectReportFragment fragment = EvaluationSubjectReportFragment.newInstance();
			getSupportFragmentTransaction().replace(R.id.container, fragment, "EvaluationSubjectReportFragment").commit();
		}

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	public String getCurrentUserId() {
		return mUserId;
	}

	@Override
	public String getSubjectCode() {
		return mSubjectCode;
	}

	@Override
	public String getGrade() {
		return mGrade;
	}

	@Override
	public long getCostTime() {
		return mCostTime;
	}

	@Override
	public void setCostTime(long costTime) {
		mCostTime = costTime;
	}

	@Override
	public void showEvalutationKnowledgeTestSubmitFragment(EvaluationKnowledgeTestFragment evaluationKnowledgeTestFragment) {
		FragmentTransaction ft = getSupportFragmentTransaction();
		// The current screen is removed in the same transaction; when the submit screen is added,
		// popping the back stack reverses both steps and brings the test back.
		ft.remove(evaluationKnowledgeTestFragment);
		EvaluationKnowledgeTestSubmitFragment apf = (EvaluationKnowledgeTestSubmitFragment) findFragment("EvaluationKnowledgeTestSubmitFragment");
		if (null == apf) {
			apf = EvaluationKnowledgeTestSubmitFragment.newInstance();
			ft.add(R.id.container, apf, "EvaluationKnowledgeTestSubmitFragment").addToBackStack(TAG);
		} else {
			// A submit screen already present is shown if hidden, and refreshed by calling
			// onFragmentResume directly.
			if (apf.isHidden()) {
				ft.show(apf);
			}
			apf.onFragmentResume();
		}
		ft.commit();
	}

	@Override
	public String getKnowledgeResultsJson() {
		return mKnowledgeResultJson;
	}

	@Override
	public void setKnowledgeResultsJson(String mKnowledgeResultsJson) {
		this.mKnowledgeResultJson = mKnowledgeResultsJson;
	}

	@Override
	public User getCurrentUser() {
		return mUser;
	}

	@Override
	public boolean getIsSaveUserInfo() {
		return mIsSaveUserInfo;
	}

	@Override
	public EvaluationEntity getEvaluation() {
		return mEvaluationEntity;
	}

	@Override
	public void setSubjectCode(String subjectCode) {
		this.mSubjectCode = subjectCode;
	}

	@Override
	public void showEvaluationKnowledgeTestFragment(EvaluationSubjectReportFragment evaluationSubjectReportFragment) {
		FragmentTransaction ft = getSupportFragmentTransaction();
		// The same pattern as the submit switch: remove the report, then add or reshow the
		// knowledge test, with back restoring the report in the add case.
		ft.remove(evaluationSubjectReportFragment);
		EvaluationKnowledgeTestFragment apf = (EvaluationKnowledgeTestFragment) findFragment("EvaluationKnowledgeTestFragment");
		if (null == apf) {
			apf = EvaluationKnowledgeTestFragment.newInstance();
			ft.add(R.id.container, apf, "EvaluationKnowledgeTestFragment").addToBackStack(TAG);
		} else {
			if (apf.isHidden()) {
				ft.show(apf);
			}
			apf.onFragmentResume();
		}
		ft.commit();
	}

	@Override
	public String getEvaluationId() {
		return mEvaluationId;
	}

}
