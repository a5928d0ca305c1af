/*
 * Hosts the teacher-transfer screen for one class. onCreate reads the class, the user and the boss
 * string from the launching intent. When the show mode equals CLASS_TRANFER_TEACHER, it puts
 * ClassTranferTeacherFragmet in the container. The fragment reads school id, subject code, boss,
 * user and class back through the Callback getters. When the fragment passes a new class-id string
 * to setClazz, the user row is written through the content resolver on a background task, and two
 * seconds after success the activity goes back.
 */
package com.zendeza.cloud.ui;

import android.content.Intent;
import android.os.Bundle;

import com.zendeza.cloud.R;
import com.zendeza.cloud.model.Clazz;
import com.zendeza.cloud.model.Teacher;
import com.zendeza.cloud.model.User;
import com.zendeza.cloud.provider.CloudContact;
import com.zendeza.common.content.TrackAsyncTask;

public class ClassManageTeacherActivity extends CloudActivity implements ClassTranferTeacherFragmet.Callback{
	public static final String TAG = "ClassManageTeacherActivity";
	
	public Clazz mClazz;
	
	private String mSubjectCode;
	private String mBoss;
	private String mSchoolID;
	
	public static final String SHOWCLASSFRAGMENT = "showclassfragment";
	public static final String EXTRA_ARGS_CLAZZ = "extra_args_clazz";
	public static final String EXTRA_ARGS_BOSS = "extra_args_boss";
	
	
	public static final int CLASS_TRANFER_TEACHER = 1;
	
	private UpdateUserTask mUpdateUserTask;
	
	/**
	 * Mode read from the SHOWCLASSFRAGMENT extra. It defaults to 1, which equals
	 * CLASS_TRANFER_TEACHER, so an intent without the extra still shows the transfer fragment.
	 */
	public int mShowClassFragment;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_normal);
		Intent intent = getIntent();
		mShowClassFragment = intent.getIntExtra(SHOWCLASSFRAGMENT, 1);
		mClazz = intent.getParcelableExtra(EXTRA_ARGS_CLAZZ);
		mUser = intent.getParcelableExtra("extra-args-user");
		mBoss = intent.getStringExtra(EXTRA_ARGS_BOSS);
		refreshUser();
		// mClazz comes from the intent extra; its school id is cached here for getSchoolID.
		mSchoolID = mClazz.mSchoolId;
		if(mShowClassFragment == CLASS_TRANFER_TEACHER){
			ClassTranferTeacherFragmet fragment = ClassTranferTeacherFragmet.newInstance();
			getSupportFragmentTransaction().replace(R.id.container, fragment, "ClassTranferTeacherFragmet").commit();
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
	protected void onResume() {
		super.onResume();
		// Recomputed on every resume: the subject comes from the first teacher entry whose id
		// string equals the current user's id. With no match, mSubjectCode keeps its earlier
		// value, which is null at first.
		Clazz clazz = mClazz;
		String userId = String.valueOf(mUser.mId);
		for(Teacher t:clazz.initTeacherList()){
			if(userId.equals(t.mTeacherId)){
				mSubjectCode = t.mSubject;
				break;
			}
		}
	}
	
	@Override
	public String getSchoolID() {
		return mSchoolID;
	}

	@Override
	public String getSubjectCode() {
		return mSubjectCode;
	}

	@Override
	public String getBoss() {
		return mBoss;
	}

	@Override
	public User getCurrentUser() {
		return mUser;
	}
	
	@Override
	public Clazz getClazz() {
		return mClazz;
	}

	@Override
	public void setClazz(String class_ids) {
		mUser.mClazz = class_ids;
		updateUserInfo();
	}

	
	/**
	 * Only one update is kept: a pending task is cancelled before a new one starts.
	 */
	private void updateUserInfo() {
		if(mUpdateUserTask != null){
			mUpdateUserTask.cancel(true);
		}
		mUpdateUserTask = new UpdateUserTask();
		mUpdateUserTask.executeParallel();
	}

	
	class UpdateUserTask extends TrackAsyncTask<Void, Void, Boolean> {

		@Override
		protected Boolean doInBackground(Void... params) {
			Boolean retVal = false;
			if (null != mUser) {
				int count = getActivityContext().getContentResolver().update(CloudContact.Users.CONTENT_URI,
						mUser.contentValues(), "id=? ", new String[] { String.valueOf(mUser.mId) });
				// True only if at least one row with this user's id was updated; a null user gives
				// false.
				retVal = count > 0;
			}
			return retVal;
		}

		@Override
		protected void onSuccess(Boolean result) {
			super.onSuccess(result);
			//delay 2s
			mUiHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					onActivityBackPressed();
				}
			}, 2000);
		}
		
		@Override
		protected void onCancelled() {
			super.onCancelled();
			// Clearing the field means the next updateUserInfo has no task left to cancel.
			mUpdateUserTask = null;
		}
	}

	

}
