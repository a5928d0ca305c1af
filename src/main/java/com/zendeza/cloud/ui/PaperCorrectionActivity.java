/*
 * Hosts a chain of paper-correction fragments in one container and serves as the shared state
 * store behind their Callback interfaces. onCreate reads the intent extras. For a role-3 user with
 * no track extra, it first fetches the exercise detail, parses it into the track and only then
 * calls goToFragment. goToFragment starts at the preview fragment for role 3 and at the style
 * fragment for every other role. The show methods then move between fragments, reusing one already
 * added under its tag or adding a new one to the back stack, while fragments read and write the
 * question list, selection, times, ids and done info here.
 */
package com.zendeza.cloud.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;

import com.android.ycl.volley.Request;
import com.android.ycl.volley.Response.ResponseListener;
import com.android.ycl.volley.VolleyError;
import com.zendeza.cloud.R;
import com.zendeza.cloud.model.HomeTrack_Teacher.HomeTrack_Teacher_;
import com.zendeza.cloud.model.PaperCorrectionInfo;
import com.zendeza.cloud.model.StudentsPaperReportEntity;
import com.zendeza.cloud.model.StudentsPaperReportEntity.Done;
import com.zendeza.cloud.model.User;
import com.zendeza.cloud.request.Requests;
import com.zendeza.cloud.ui.PaperCorrectionFragment.CorrectionInfo;
import com.zendeza.cloud.ui.adapters.QuestionGridAdapter.QuestionGridItem;
import com.zendeza.cloud.util.Utils;
import com.zendeza.cloud.view.CloudToast;

import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class PaperCorrectionActivity extends CloudSwipeActivity implements
		PaperCorrectionFragment.Callback,PaperCorrectionPreviewFragment.Callback,PaperCorrectionStyleFragment.Callback,
		ReportSingleQuestionFragment.Callback,PaperCorrectionDetailPreviewFragment.Callback{
	public static final String TAG = "PaperCorrectionActivity";
	private String mExerciseId;
	
	/**
	 * Filled by a fragment through setQuesItemList; getQids joins the ids of these items.
	 */
	private List<QuestionGridItem> mItemList;
	
	private HomeTrack_Teacher_ mHomeTrack_teacher_;
	
	private int mSelectPosition;
	
	/**
	 * Copied from the track's status in goToFragment for role 3 only; for other roles it stays 0,
	 * so getPagerStatus returns 0.
	 */
	private int mPaperStatus;
	
	private String mStudentName;
	
	private String mAssignmentId;
	
	private String mStudentId;
	
	private int mStatus;
	
	private HashMap<String,QuestionGridItem> mSubjectiveMap;
	
	/**
	 * Held as a decimal string; null or empty means unset, and getStartTime then takes the value
	 * from the track.
	 */
	public String mStartTime;
	
	public String mDueTime;
	//切换发布作业状态 subjectID
	private String mSubjectCode;
	//发布作业时 qid订正相关
	private String mQid;
	//切换发布作业状态 examID
	private String mExamId;
	
	private StudentsPaperReportEntity.Done mDoneInfo;
	
	private PaperCorrectionInfo mCorrectionInfo;
	
	/**
	 * Holds the latest exercise-detail request; the reference is kept after it finishes, so
	 * onPause cancels whatever it last held.
	 */
	private Request mRequest;
	// 暂停时取消了尚未完成的作业详情请求，恢复时需重新加载
	private boolean mReloadOnResume = false;
	//是否预览状态
	private boolean mIsPreview = false;
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_normal);
		Intent intent = getIntent();
		mExerciseId = intent.getStringExtra("exerciseID");
		mUser = intent.getParcelableExtra("extra-args-user");
		mAssignmentId = intent.getStringExtra("assignmentID");
		mStatus = intent.getIntExtra("homework_status", 0);
		mStudentName = intent.getStringExtra("studentName");
		mStudentId = intent.getStringExtra("extra-args-student-id");
		mHomeTrack_teacher_ = (HomeTrack_Teacher_) intent.getSerializableExtra("teacher_track");
		refreshUser();
		// The network load needs all three conditions: no track extra, a non-empty exercise id and
		// role 3; otherwise fragments are built straight from the extras.
		if(mHomeTrack_teacher_ == null && !TextUtils.isEmpty(mExerciseId) && mUser.mRole == 3){
			// 没有作业信息时先加载作业详情
			requestHomeTrackTeacher();
		}else{
			// The assignment id falls back to the track's id when the intent gave none.
			if (mAssignmentId ==null) {
				mAssignmentId = mHomeTrack_teacher_.id;
			}
			goToFragment();
		}
	}
	private void goToFragment() {
		if(mUser.mRole == 3){
			// Read here because the preview fragment asks for it through getPagerStatus.
			mPaperStatus = mHomeTrack_teacher_.status;
			PaperCorrectionPreviewFragment paperCorrectionPreviewFragment = PaperCorrectionPreviewFragment.newInstance();
			// replace is used without addToBackStack, so this first fragment sits under every
			// later back-stack entry and popping the stack never removes it.
			getSupportFragmentTransaction().replace(R.id.container, paperCorrectionPreviewFragment, "PaperCorrectionPreviewFragment").commit();
		}else{			
			PaperCorrectionStyleFragment paperCorrectionStyleFragment = PaperCorrectionStyleFragment.newInstance();
			getSupportFragmentTransaction().replace(R.id.container, paperCorrectionStyleFragment, "PaperCorrectionStyleFragment").commit();
		}
	}
	@Override
	public String attachWho() {
		return "PaperCorrectionActivity";
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Cancels the pending exercise-detail request so its callback does not build fragments
		// after the activity has paused; it is started again in onResume if the track is missing.
		if(mRequest != null){
			mRequest.cancel();
			// Example: if the response already set the track, the flag is false and nothing
			// reloads; if the track is still null when pausing, the flag is true and onResume
			// sends the request again.
			mReloadOnResume = mHomeTrack_teacher_ == null;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		if(mReloadOnResume){
			// Cleared before the request so each pause causes at most one reload.
			mReloadOnResume = false;
			requestHomeTrackTeacher();
		}
	}

	@Override
	public void setGestureEnable(boolean gestureEnable) {
		mGestureEnable = gestureEnable;
	}
	/**
	 * 其他类需要id 进行相关操作
	 */
	@Override
	public String getCurrentUserId() {
		// Null-guarded form returning ""; getUserID below dereferences mUser directly.
		return mUser!=null?String.valueOf(mUser.mId):"";
	}

	@Override
	public String getUserID() {
		return String.valueOf(mUser.mId);
	}

	@Override
	public User getCurrentUser() {
		return mUser;
	}

	@Override
	public String getExerciseId() {
		return mExerciseId;
	}
	@Override
	public String getAssignmentId() {
		return mAssignmentId;
	}
	@Override
	public List<QuestionGridItem> getItemList() {
		return mItemList;
	}

	@Override
	public void setQuesItemList(List<QuestionGridItem> itemList) {
		mItemList = itemList;
	}
	//题目id以逗号连接
	@Override
	public String getQids() {
		// The early return is needed because deleteCharAt on an empty builder would throw
		// StringIndexOutOfBoundsException.
		if(mItemList == null || mItemList.size() == 0){
			return "";
		}
		StringBuilder sb = new StringBuilder();
		for(QuestionGridItem item : mItemList){
			sb.append(item.id).append(",");
		}
		// Drops the trailing separator: items with ids a and b build "a,b," and return "a,b".
		sb.deleteCharAt(sb.length() - 1);
		return sb.toString();
	}
	@Override
	public void setSelectPosition(int position) {
		mSelectPosition = position;
	}
	@Override
	public String getStudentName() {
		return mStudentName;
	}

	@Override
	public String getStuId() {
		// Role 3 takes the id from the student done info, or "" before one is set; role 5 uses the
		// student id extra; every other role uses the logged-in user's own id.
		return mUser.mRole == 3 ? mDoneInfo != null ? mDoneInfo.userID : ""
				: mUser.mRole == 5 ? mStudentId : mUser != null ? String.valueOf(mUser.mId) : "";
	}

	@Override
	public int getStatus() {
		return mStatus;
	}
	@Override
	public int getPagerStatus() {
		return mPaperStatus;
	}
	@Override
	public void setSubjectiveMap(HashMap<String, QuestionGridItem> map) {
		mSubjectiveMap = map;
	}
	@Override
	public HashMap<String, QuestionGridItem> getSubjectiveMap() {
		return mSubjectiveMap;
	}
	@Override
	public long getStartTime() {
		// Falls back to the track's start date the first time, so the track must be loaded before
		// this is called when no time was set.
		if(mStartTime == null || mStartTime.equals("")){
			mStartTime = mHomeTrack_teacher_.startDate.time;
		}
		// Long.parseLong throws NumberFormatException on a non-numeric string; setStartTime(1500)
		// stores "1500" and this returns 1500.
		return Long.parseLong(mStartTime);
	}
	@Override
	public long getDueTime() {
		if(mDueTime == null || mDueTime.equals("")){
			mDueTime = mHomeTrack_teacher_.dueDate.time;
		}
		return Long.parseLong(mDueTime);
	}
	@Override
	public void setStartTime(long time) {
		// Stored as a string so the getter's empty check and track fallback work the same way for
		// both sources.
		mStartTime = time+"";
	}
	@Override
	public void setDueTime(long time) {
		mDueTime = time+"";
	}
	@Override
	public HomeTrack_Teacher_ getHomeTrack_Teacher_() {
		return mHomeTrack_teacher_;
	}
	@Override
	public void setStudentDoneInfo(Done done) {
		mDoneInfo = done;
	}
	@Override
	public Done getStudentDoneInfo() {
		return mDoneInfo;
	}
	@Override
	public void setSubjectCode(String subjectCode) {
		mSubjectCode = subjectCode;
	}
	@Override
	public String getSubjectCode() {
		return mSubjectCode;
	}
	@Override
	public void setExamId(String examId) {
		mExamId = examId;
	}
	@Override
	public String getExamId() {
		return mExamId;
	}
	@Override
	public void setQid(String qid) {
		mQid = qid;
	}
	@Override
	public String getQid() {
		return mQid;
	}
	@Override
	public int getSelectPosition() {
		return mSelectPosition;
	}
	@Override
	public void setCorrectionInfoList(PaperCorrectionInfo correctionInfo) {
		mCorrectionInfo = correctionInfo;
	}
	@Override
	public List<CorrectionInfo> getCorrectionInfoList(String eid, String stuId) {
		// Returns null until setCorrectionInfoList has been called; the filtering by exam and
		// student is done by PaperCorrectionInfo.
		return mCorrectionInfo !=null?mCorrectionInfo.getCorrectionList(eid, stuId):null;
	}
	@Override
	public void setStatus(int status) {
		mStatus = status;
	}
	//设置当前为预览状态
	@Override
	public void setIsPreview(boolean isPreview){
		mIsPreview = isPreview;
	}
	//获取当前是否为预览状态
	@Override
	public boolean getIsPreview(){
		return mIsPreview ;
	}
	@Override
	public void showPaperCorrectionStyleFragment(PaperCorrectionFragment paperCorrectionFragment) {
		//先弹出回退栈顶的页面
		FragmentManager fm = getSupportFragmentManager();
		// popBackStackImmediate runs synchronously, so the top entry is gone before findFragment
		// looks for the style fragment and before the new transaction is built.
		fm.popBackStackImmediate();
		FragmentTransaction ft = getSupportFragmentTransaction();
		
		PaperCorrectionStyleFragment paperCorrectionStyleFragment = (PaperCorrectionStyleFragment) findFragment("PaperCorrectionStyleFragment");
		if(paperCorrectionStyleFragment == null){
			paperCorrectionStyleFragment = PaperCorrectionStyleFragment.newInstance();
			// New fragments are added on top instead of replacing, and each goes on the back stack
			// under the same name.
			ft.add(R.id.container, paperCorrectionStyleFragment, "PaperCorrectionStyleFragment").addToBackStack("PaperCorrectionActivity");
		}else{
			if(paperCorrectionStyleFragment.isHidden()){				
				ft.show(paperCorrectionStyleFragment);
			}
			// A reused fragment is made visible with show, which does not run its lifecycle
			// callbacks, so onFragmentResume is called directly.
			paperCorrectionStyleFragment.onFragmentResume();
		}
			ft.commit();
			
	}
	
	@Override
	public void showPaperCorrectionPreviewFragment(PaperCorrectionStyleFragment paperCorrectionStyleFragment) {
		//先弹出回退栈顶的页面
				FragmentManager fm = getSupportFragmentManager();
				fm.popBackStackImmediate();
				FragmentTransaction ft = getSupportFragmentTransaction();
				
				
				// After the pop, the given style fragment is removed outright in the same
				// transaction that adds or shows the preview.
				ft.remove(paperCorrectionStyleFragment);
				PaperCorrectionPreviewFragment paperCorrectionPreviewFragment = (PaperCorrectionPreviewFragment) findFragment("PaperCorrectionPreviewFragment");
				if(paperCorrectionPreviewFragment ==null){
					paperCorrectionPreviewFragment = PaperCorrectionPreviewFragment.newInstance();
					ft.add(R.id.container, paperCorrectionPreviewFragment, "PaperCorrectionPreviewFragment").addToBackStack("PaperCorrectionActivity");
				}else{
					if(paperCorrectionPreviewFragment.isHidden()){
						ft.show(paperCorrectionPreviewFragment);
					}
					paperCorrectionPreviewFragment.onFragmentResume();
				}
					ft.commit();
	}

	
	//预览-->style
	@Override
	public void showPaperCorrectionStyleFragment(PaperCorrectionPreviewFragment paperCorrectionPreviewFragment) {
		// Unlike the pop-based transitions above, the preview fragment is passed to hide rather
		// than popped or removed.
		hide(paperCorrectionPreviewFragment);
		FragmentTransaction ft = getSupportFragmentTransaction();
		PaperCorrectionStyleFragment paperCorrectionStyleFragment = (PaperCorrectionStyleFragment) findFragment("PaperCorrectionStyleFragment");
		if(paperCorrectionStyleFragment == null){
			paperCorrectionStyleFragment = PaperCorrectionStyleFragment.newInstance();
			ft.add(R.id.container, paperCorrectionStyleFragment, "PaperCorrectionStyleFragment").addToBackStack("PaperCorrectionActivity");
		}else{
			if(paperCorrectionStyleFragment.isHidden()){				
				ft.show(paperCorrectionStyleFragment);
			}
			paperCorrectionStyleFragment.onFragmentResume();
		}
			ft.commit();
	}
	@Override
	public void showPaperCorrectionDetailPreviewFragment(PaperCorrectionPreviewFragment paperCorrectionPreviewFragment) {
		hide(paperCorrectionPreviewFragment);
		FragmentTransaction ft = getSupportFragmentTransaction();
		PaperCorrectionDetailPreviewFragment paperCorrectionDetailPreviewFragment = (PaperCorrectionDetailPreviewFragment) findFragment("PaperCorrectionDetailPreviewFragment");
		if(paperCorrectionDetailPreviewFragment ==null){
			paperCorrectionDetailPreviewFragment = PaperCorrectionDetailPreviewFragment.newInstance();
			// setCustomAnimations takes enter, exit, pop-enter and pop-exit in that order: the
			// detail view slides in from the right and slides back out when popped.
			ft.setCustomAnimations(R.anim.slide_in_right, R.anim.abc_fade_out, R.anim.abc_fade_in, R.anim.slide_out_right).add(R.id.container, paperCorrectionDetailPreviewFragment, "PaperCorrectionDetailPreviewFragment").addToBackStack("PaperCorrectionActivity");
		}else{
			if(paperCorrectionDetailPreviewFragment.isHidden()){
				ft.show(paperCorrectionDetailPreviewFragment);
			}
			paperCorrectionDetailPreviewFragment.onFragmentResume();
		}
			ft.commit();
	}
	//style-->批改
	@Override
	public void showPaperCorrectFragment(PaperCorrectionStyleFragment paperCorrectionStyleFragment) {
		hide(paperCorrectionStyleFragment);
		FragmentTransaction ft = getSupportFragmentTransaction();
		PaperCorrectionFragment paperCorrectionFragment = (PaperCorrectionFragment) findFragment("PaperCorrectionFragment");
		if(paperCorrectionFragment ==null){
			paperCorrectionFragment = PaperCorrectionFragment.newInstance();
			ft.add(R.id.container, paperCorrectionFragment, "PaperCorrectionFragment").addToBackStack("PaperCorrectionActivity");
		}else{
			if(paperCorrectionFragment.isHidden()){				
				ft.show(paperCorrectionFragment);
			}
			paperCorrectionFragment.onFragmentResume();
		}
			ft.commit();
	}
	
	/**
	 * 单个学生
	 * 根据习题Id来获取相关 报告
	 * @param index
	 * @param exerciseId
	 */
	@Override
	public void showSingleUserQuestionFragment(PaperCorrectionDetailPreviewFragment paperCorrectionDetailPreviewFragment,int index,String exerciseId,String json,String reportType) {
		hide(paperCorrectionDetailPreviewFragment);
		FragmentTransaction ft = getSupportFragmentTransaction();
		// One instance under this tag serves both overloads; the setters run in both branches so a
		// reused fragment shows the newly chosen question.
		ReportSingleQuestionFragment rsqf = (ReportSingleQuestionFragment) findFragment("ReportSingleQuestionFragment");
		if(rsqf ==null){
			rsqf = ReportSingleQuestionFragment.newInstance();
			rsqf.setExerciseId(exerciseId);
			rsqf.setIndex(index);
			rsqf.setJson(json);
			rsqf.setReportType(reportType);
			ft.setCustomAnimations(R.anim.slide_in_right, R.anim.abc_fade_out, R.anim.abc_fade_in, R.anim.slide_out_right).add(R.id.container, rsqf, "ReportSingleQuestionFragment").addToBackStack("PaperCorrectionActivity");
		}else{
			if(rsqf.isHidden()){				
				ft.show(rsqf);
			}
			rsqf.setExerciseId(exerciseId);
			rsqf.setIndex(index);
			rsqf.setJson(json);
			rsqf.setReportType(reportType);
			rsqf.onFragmentResume();
		}
			ft.commit();
	}
	

	/**
	 * 老师
	 * 点击某道题目  显示相关题目的答题情况
	 */
	@Override
	public void showSingleUserQuestionFragment(PaperCorrectionStyleFragment paperCorrectionStyleFragment, String indexId,String assignId,String reportType) {
		// The teacher version identifies the question by assignment and question id and adds the
		// fragment without custom animations.
		hide(paperCorrectionStyleFragment);
		FragmentTransaction ft = getSupportFragmentTransaction();
		ReportSingleQuestionFragment rsqf = (ReportSingleQuestionFragment) findFragment("ReportSingleQuestionFragment");
		if(rsqf ==null){
			rsqf = ReportSingleQuestionFragment.newInstance();
			rsqf.setAssignmentId(assignId);
			rsqf.setQuestionId(indexId);
			rsqf.setReportType(reportType);
			ft.add(R.id.container, rsqf, "ReportSingleQuestionFragment").addToBackStack("PaperCorrectionActivity");
		}else{
			if(rsqf.isHidden()){				
				ft.show(rsqf);
			}
			rsqf.setAssignmentId(assignId);
			rsqf.setQuestionId(indexId);
			rsqf.setReportType(reportType);
			rsqf.onFragmentResume();
		}
			ft.commit();
	}
	/**
	 * 老师  进入Paper时的 网络请求 
	 */
	private void requestHomeTrackTeacher() {
		// Cancels any earlier request so only the newest callback can build fragments.
		if(mRequest != null){
			mRequest.cancel();
		}
		mRequest= Requests.getInstance().getExerciseDetail(mUser.mId, mExerciseId, new ResponseListener<JSONObject>() {

			@Override
			public void onErrorResponse(VolleyError error) {
				mRequest.cancel();
				onNetWorkError(error, getActivityContext(), LoginActivity.class);
			}

			@Override
			public void onResponse(JSONObject response) {
				int result = response.optInt("code");
				// Codes 1 and 2 both count as success and the whole response is parsed into the
				// track; code 2 also shows its msg first.
				if (result == 1 || result == 2) {
					if(result == 2){
						String errorMsg = response.optString("msg");
						CloudToast.create(getActivityContext(), errorMsg, 3500).show();
					}
					mHomeTrack_teacher_ = Utils.jsonToolGetObject(response.toString(), HomeTrack_Teacher_.class);
					// The track must be assigned before this call, because the role-3 branch reads
					// its status.
					goToFragment();
				}else{
					String errorMsg = response.optString("msg");
					if(!TextUtils.isEmpty(errorMsg)){
						CloudToast.create(getActivityContext(), errorMsg, 3500).show();
					}
					// Any other code goes to the error path with a null error, which cancels the
					// request and passes null to onNetWorkError.
					onErrorResponse(null);
				}
			}
		});
		// The request is built above but only sent once it is queued here.
		Requests.add(mRequest);
	}
	
	
}
