/*
 * Runs a paper-homework session. onCreate takes the user, exercise id and assignment id from the
 * intent, looks up a missing assignment id over the network, and then opens the preview fragment
 * as the base screen. The hosted fragments reach the activity through their Callback interfaces,
 * which share one store of session state here: question and exam ids, paper title, timing values,
 * the section list with the current section and its position, the question index to jump to, and
 * the chosen input type. The show methods swap which fragment is visible in R.id.container. The
 * section-step methods move the current section and tell a registered ChangeSectionCallback which
 * kind of fragment comes next.
 */
package com.zendeza.cloud.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.View;

import com.android.ycl.volley.Request;
import com.android.ycl.volley.Response;
import com.android.ycl.volley.VolleyError;
import com.example.stukid.penwrapper.WrapperListeners;
import com.zendeza.cloud.R;
import com.zendeza.cloud.model.User;
import com.zendeza.cloud.request.Requests;
import com.zendeza.cloud.view.CloudToast;

import java.util.List;

import org.json.JSONObject;

/**
 * Every fragment callback is answered from fields of this one instance, so a value one fragment
 * sets, for example through setQid, is what another fragment later reads.
 */
public class PaperHomeworkActivity extends CloudPenActivity
	implements PaperHomeworkFragment.Callback,
			   PenConnectionFragment.Callback,
			   PaperHomeworkPreviewFragment.Callback,
			   PaperHomeworkReportFragment.Callback,
			   PaperHomeworkItemPreviewFragment.Callback,
			   HomeworkItemFragment.Callback,
			   PaperHomeworkSelectToolsFragment.Callback,
			   PaperHomeworkPhotoFragment.Callback{

	/**
	 * Returned by attachWho and used as the name of every back-stack entry the show methods add.
	 */
	public static final String TAG = "PaperHomeworkActivity";

	/**
	 * mQid and mExamId are filled only through setQid and setExamId and read back through their
	 * getters; nothing else here changes them.
	 */
	private String                                       mQid;
	private String                                       mExamId;
	private String                                       mExerciseId;
	private String                                       mAssignmentId;
	private String                                       mPaperTitle;
	/**
	 * Filled by setAllSectionInfo. mSectionInfo is the element at mCurrPosition, and
	 * setCurrSection and the section-step methods change both together.
	 */
	private List<PaperHomeworkPreviewFragment.SectionInfo> mSectionInfoList;
	private PaperHomeworkPreviewFragment.SectionInfo       mSectionInfo;
	/**
	 * The only listener told of section steps; while it is null, steps still change the current
	 * section but nobody is notified.
	 */
	private ChangeSectionCallback                     mChangeSectionCallback;

	/**
	 * Question index within the current section where the question screen should open: a forward
	 * step resets it to 0 and a backward step sets it to the previous section's last index.
	 */
	private int     mJumpIndex;
	/**
	 * Holds whatever setUseType last stored and is returned unchanged by getUseType.
	 */
	private int     mUseType;
	private int     mCurrPosition;
	/**
	 * forceSubmit, mLeftTime and mCostTime are plain stores that fragments set and read back; the
	 * activity never changes them itself.
	 */
	private boolean forceSubmit;
	private long    mLeftTime;
	private long    mCostTime;
	/**
	 * Starts true until a fragment calls setIsResume.
	 */
	private boolean mPreviewIsResume = true;
	/**
	 * The current assignment-id request, kept so it can be cancelled before a new one is sent and
	 * when the activity pauses.
	 */
	private Request mRequest;
	/**
	 * True from sending the request until one of its listener methods runs; onPause and onResume
	 * use it to tell an unfinished request from a finished one.
	 */
	private boolean mRequestPending;
	
	public static final int USE_NO = 0;
	public static final int USE_PEN = 1;
	public static final int USE_PHOTO = 2;
	/**
	 * Values passed to ChangeSectionCallback by setNextSectionInfo and setPreSectionInfo;
	 * FLAG_NONE is sent when the current and neighbouring sections fall in the same type group.
	 */
	public static final int FLAG_HOMEWORK_PREVIEW_FRAGMENT = 1;
	public static final int FLAG_HOMEWORK_FRAGMENT = 3;
	public static final int FLAG_NONE = 4;
	public static final int FLAG_HOMEWORK_ITEM_FRAGMENT = 2;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_normal);
		// The assignment id may be absent when the screen is opened for an exercise; in that case
		// it is fetched before any fragment is shown.
		Intent intent = getIntent();
		mUser = intent.getParcelableExtra("extra-args-user");
		mExerciseId = intent.getStringExtra("exerciseID");
		mAssignmentId = intent.getStringExtra("assignmentID");

		refreshUser();

		// With no exercise id, or with an assignment id already present, the preview opens at
		// once, even when both ids are empty.
		if (TextUtils.isEmpty(mAssignmentId) && !TextUtils.isEmpty(mExerciseId)) {
			requestAssignmentId();
		} else {
			goToFragment();
		}
	}

	private void goToFragment() {
		// Uses replace without addToBackStack, so the preview becomes the base screen: later
		// popBackStackImmediate calls fall back to it rather than removing it.
		PaperHomeworkPreviewFragment fragment = PaperHomeworkPreviewFragment.newInstance();
		getSupportFragmentTransaction()
				.replace(R.id.container, fragment, "PaperHomeworkPreviewFragment")
				.commit();
	}

	private void requestAssignmentId() {
		// Cancelling the earlier request first keeps only the newest lookup in mRequest.
		if (mRequest != null) {
			mRequest.cancel();
		}
		mRequestPending = true;
		mRequest = Requests.getInstance().getExerciseDetail(mUser.mId, mExerciseId,
				new Response.ResponseListener<JSONObject>() {
					@Override
					public void onErrorResponse(VolleyError error) {
						// Clearing the pending flag here stops onResume from sending the request
						// again after an error.
						mRequestPending = false;
						mRequest.cancel();
						onNetWorkError(error, getActivityContext(), LoginActivity.class);
					}

					@Override
					public void onResponse(JSONObject response) {
						mRequestPending = false;
						// Codes 1 and 2 both carry the assignment id in aid; code 2 also shows its
						// msg with a duration of 3500 before the preview opens.
						int code = response.optInt("code");
						if (code == 1 || code == 2) {
							if (code == 2){
								String msg = response.optString("msg");
                                CloudToast.create(getActivityContext(),msg,3500).show();
							}
							mAssignmentId = response.optString("aid");
							goToFragment();
						} else {
							// Any other code shows msg when it is non-empty and then takes the
							// error path with a null error, which cancels the request and hands
							// off to the inherited onNetWorkError.
							String msg = response.optString("msg");
							if (!TextUtils.isEmpty(msg)) {
								CloudToast.create(getActivityContext(), msg, 3500).show();
							}
							onErrorResponse(null);
						}
					}
				});

		// mRequest is assigned before it is queued, so onPause can cancel it from the moment it is
		// sent.
		Requests.add(mRequest);
	}

	@Override
	public String attachWho() {
		return TAG;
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
	public String getCurrentUserId() {
		// Reads the user taken from the intent in onCreate and returns its id as text.
		return String.valueOf(mUser.mId);
	}

	@Override
	public String getQids() {
		// Returns an empty string unless the current section has both a non-empty id map and a
		// non-empty id list. Each id in idList is looked up in idArrayMap and the results are
		// joined in list order; for example, ids a and b mapping to 10 and 11 give "10,11".
		String s = "";
		if (mSectionInfo != null && mSectionInfo.idArrayMap != null && mSectionInfo.idArrayMap.size() > 0 &&
                mSectionInfo.idList != null && mSectionInfo.idList.size() > 0) {
			StringBuilder sb = new StringBuilder();
			for (String id : mSectionInfo.idList) {
				sb.append(mSectionInfo.idArrayMap.get(id)).append(",");
			}
			// Drops the trailing comma; the non-empty idList check guarantees there is one to
			// drop.
			sb.deleteCharAt(sb.length() - 1);
			s = sb.toString();
		}
		return s;
	}

	@Override
	public String getQid() {
		return mQid;
	}

	@Override
	public String getExamId() {
		return mExamId;
	}

	@Override
	public void setPaperTitle(String paperTitle) {
		mPaperTitle = paperTitle;
	}

	@Override
	public	void setLeftTime(long times){
		mLeftTime = times;
	}

	@Override
	public long getLeftTime(){
		return mLeftTime;
	}

	@Override
	public	void	setCostTime(long costTime){
		mCostTime = costTime;
	}

	@Override
	public	void	setForceSubmit(boolean forceSubmit){
		this.forceSubmit = forceSubmit;
	}

	@Override
	public	boolean getForceSubmit(){
		return forceSubmit;
	}

	@Override
	public void setQid(String qid) {
		mQid = qid;
	}

	@Override
	public void setExamId(String examId) {
		mExamId = examId;
	}

	@Override
	public long getCostTime() {
		return mCostTime;
	}

	@Override
	public String getPaperTitle() {
		return mPaperTitle;
	}

	@Override
	public WrapperListeners.OnConnectStateListener getOnConnectStateListener() {
		// Hands out the listener inherited from CloudPenActivity, so every caller gets the same
		// instance.
		return mOnConnectStateListener;
	}

	@Override
	public PaperHomeworkPreviewFragment.SectionInfo getSectionInfo() {
		return mSectionInfo;
	}

	@Override
	public void showMessageHomeworkFragment(PaperHomeworkSelectToolsFragment paperHomeworkSelectToolsFragment) {

	}

	@Override
	public void showPenConnectionFragment(PaperHomeworkSelectToolsFragment paperHomeworkSelectToolsFragment) {
		// Pops the top back-stack entry synchronously, which takes the calling screen off before
		// the new transaction is built. A fragment already registered under the tag is shown again
		// and gets onFragmentResume; otherwise a new one is added under that tag with a back-stack
		// entry named TAG. The other show methods called from non-preview screens repeat these
		// steps for their own target fragment.
		getSupportFragmentManager().popBackStackImmediate();
		FragmentTransaction ft = getSupportFragmentTransaction();
		PenConnectionFragment fragment = (PenConnectionFragment) findFragment("PenConnectionFragment");
		if (fragment == null) {
			fragment = PenConnectionFragment.newInstance();
			ft.add(R.id.container, fragment, "PenConnectionFragment").addToBackStack(TAG);
		} else {
			if (fragment.isHidden()) {
				ft.show(fragment);
			}
            // onFragmentResume is called directly because showing an existing hidden fragment does
            // not run its lifecycle resume again.
            fragment.onFragmentResume();
		}
		ft.commit();
	}

	@Override
	public void showPaperHomeworkFragment(PaperHomeworkSelectToolsFragment paperHomeworkSelectToolsFragment) {
		getSupportFragmentManager().popBackStackImmediate();
		FragmentTransaction ft = getSupportFragmentTransaction();
		PaperHomeworkFragment fragment = (PaperHomeworkFragment) findFragment("PaperHomeworkFragment");
		if (fragment == null) {
			fragment = PaperHomeworkFragment.newInstance();
			ft.add(R.id.container, fragment, "PaperHomeworkFragment").addToBackStack(TAG);
		} else {
			if (fragment.isHidden()) {
				ft.show(fragment);
			}
            fragment.onFragmentResume();
		}
		ft.commit();
	}

	@Override
	public void showPaperHomeworkPhotoFragment(PaperHomeworkSelectToolsFragment paperHomeworkSelectToolsFragment) {
		getSupportFragmentManager().popBackStackImmediate();
		FragmentTransaction ft = getSupportFragmentTransaction();
		PaperHomeworkPhotoFragment fragment = (PaperHomeworkPhotoFragment) findFragment("PaperHomeworkPhotoFragment");
		if (fragment == null) {
			fragment = PaperHomeworkPhotoFragment.newInstance();
			ft.add(R.id.container, fragment, "PaperHomeworkPhotoFragment").addToBackStack(TAG);
		} else {
			if (fragment.isHidden()) {
				ft.show(fragment);
			}
            fragment.onFragmentResume();
		}
		ft.commit();
	}

	@Override
	public	void			 setCurrSection(int position){
		// Out-of-range positions and a null list are ignored, which leaves the current section as
		// it was.
		if (mSectionInfoList != null && position >= 0 && position < mSectionInfoList.size()) {
			mCurrPosition = position;
			mSectionInfo = mSectionInfoList.get(position);
		}
	}

	@Override
	public List<PaperHomeworkPreviewFragment.SectionInfo> getSectionInfoList() {
		return mSectionInfoList;
	}

	@Override
	public void setGestureEnable(boolean gestureEnable) {
		// Writes the gesture switch inherited from CloudPenActivity.
		mGestureEnable = gestureEnable;
	}

	@Override
	public void setAllSectionInfo(List<PaperHomeworkPreviewFragment.SectionInfo> sectionInfoList) {
		mSectionInfoList = sectionInfoList;
		// Keeps the current position across a new list: with mCurrPosition 2 and a new list of 5,
		// the third section becomes current. If the new list is too short, mSectionInfo keeps
		// pointing at the section from the old list.
		if(mSectionInfoList != null
				&& mCurrPosition >= 0 && mCurrPosition < mSectionInfoList.size()){
			mSectionInfo = mSectionInfoList.get(mCurrPosition);
		}
	}

	@Override
	public void setNextSectionInfo() {

		// indexOf finds the current section in the list; when it is not found, the listener's
		// onNext gets FLAG_HOMEWORK_PREVIEW_FRAGMENT and no state changes.
		int index = mSectionInfoList.indexOf(mSectionInfo);
		if(index < 0){
			if(mChangeSectionCallback != null){
				mChangeSectionCallback.onNext(FLAG_HOMEWORK_PREVIEW_FRAGMENT);
			}
			return;
		}
		// Types 1 and 3 form one group and every other type forms the other. A single or last
		// section gives FLAG_HOMEWORK_PREVIEW_FRAGMENT. Otherwise the current and next sections
		// are compared: group to non-group gives FLAG_HOMEWORK_FRAGMENT, non-group to group gives
		// FLAG_HOMEWORK_ITEM_FRAGMENT, and staying in the same group gives FLAG_NONE.
		int flag = FLAG_NONE;
		if(mSectionInfoList.size() == 1){
			flag = FLAG_HOMEWORK_PREVIEW_FRAGMENT;
		} else if(index == mSectionInfoList.size() - 1){
			flag = FLAG_HOMEWORK_PREVIEW_FRAGMENT;
		} else {
			PaperHomeworkPreviewFragment.SectionInfo sectionInfo = mSectionInfoList.get(index + 1);
			if(mSectionInfo.type == 1 ||
					mSectionInfo.type == 3){
				if(sectionInfo.type == 3 ||
						sectionInfo.type == 1){
					flag = FLAG_NONE;
				} else {
					flag = FLAG_HOMEWORK_FRAGMENT;
				}
			} else {
				if(sectionInfo.type == 3 ||
						sectionInfo.type == 1){
					flag = FLAG_HOMEWORK_ITEM_FRAGMENT;
				} else {
					flag = FLAG_NONE;
				}
			}
		}

		// Example with types [1, 2, 3] and the first section current: the next section is type 2,
		// so the flag is FLAG_HOMEWORK_FRAGMENT (3), the position moves to 1 and the jump index to
		// 0. From there, type 2 to type 3 gives FLAG_HOMEWORK_ITEM_FRAGMENT (2). From the last
		// section the flag is FLAG_HOMEWORK_PREVIEW_FRAGMENT and the position stays.
		if(index < mSectionInfoList.size() - 1){
			if(flag != FLAG_HOMEWORK_PREVIEW_FRAGMENT){
				mCurrPosition++;
				mSectionInfo = mSectionInfoList.get(index + 1);
				setJumpIndex(0);
			}
		}

		// The listener is told only after mSectionInfo and the jump index are updated, so it sees
		// the new section when it reacts.
		if(mChangeSectionCallback != null){
			mChangeSectionCallback.onNext(flag);
		}
	}

	@Override
	public void setPreSectionInfo() {

		// Mirrors setNextSectionInfo against the previous section, with the first section, like a
		// single one, giving FLAG_HOMEWORK_PREVIEW_FRAGMENT; a section that is not found is still
		// reported through onNext.
		int index = mSectionInfoList.indexOf(mSectionInfo);
		if(index < 0){
			if(mChangeSectionCallback != null){
				mChangeSectionCallback.onNext(FLAG_HOMEWORK_PREVIEW_FRAGMENT);
			}
			return;
		}
		int flag = FLAG_NONE;
		if(mSectionInfoList.size() == 1){
			flag = FLAG_HOMEWORK_PREVIEW_FRAGMENT;
		} else if(index == 0){
			flag = FLAG_HOMEWORK_PREVIEW_FRAGMENT;
		} else {
			PaperHomeworkPreviewFragment.SectionInfo sectionInfo = mSectionInfoList.get(index - 1);
			if(mSectionInfo.type == 1 ||
					mSectionInfo.type == 3){
				if(sectionInfo.type == 3 ||
						sectionInfo.type == 1){
					flag = FLAG_NONE;
				} else {
					flag = FLAG_HOMEWORK_FRAGMENT;
				}
			} else {
				if(sectionInfo.type == 3 ||
						sectionInfo.type == 1){
					flag = FLAG_HOMEWORK_ITEM_FRAGMENT;
				} else {
					flag = FLAG_NONE;
				}
			}
		}

		if(index > 0){
			if(flag != FLAG_HOMEWORK_PREVIEW_FRAGMENT){
				mCurrPosition--;
				mSectionInfo = mSectionInfoList.get(index -1);
				// Points at the previous section's last question so stepping back resumes at its
				// end; for example, a section with 4 ids gives a jump index of 3.
				setJumpIndex(mSectionInfo.idList.size() - 1);
			}
		}

		if(mChangeSectionCallback != null){
			// Backward steps report through onPrev, with the flag worked out the same way as for
			// forward steps.
			mChangeSectionCallback.onPrev(flag);
		}
	}

	@Override
	public List<String> getQuestionIdList() {
		// Null while no section has been selected.
		return mSectionInfo == null ? null : mSectionInfo.idList;
	}

	@Override
	public int getJumpIndex() {
		return mJumpIndex;
	}

	@Override
	public boolean isLastSection() {
		// False while the list or current section is missing, or when the current section is not
		// the final element.
		return mSectionInfoList != null && mSectionInfo != null &&
				mSectionInfoList.indexOf(mSectionInfo) == mSectionInfoList.size() - 1;
	}

	@Override
	public void setIsResume(boolean isResume) {
		// Stores a flag that fragments read back with getIsResume; this class does not act on it.
		mPreviewIsResume = isResume;
	}

	@Override
	public boolean getIsResume() {
		return mPreviewIsResume;
	}

	@Override
	public void showPaperHomeworkPreviewFragment(PaperHomeworkPhotoFragment paperHomeworkPhotoFragment) {
		// Besides popping the top entry, this removes the calling photo fragment in the same
		// transaction.
		getSupportFragmentManager().popBackStackImmediate();
		FragmentTransaction ft = getSupportFragmentTransaction();
		PaperHomeworkPreviewFragment fragment = (PaperHomeworkPreviewFragment) findFragment("PaperHomeworkPreviewFragment");
		if (fragment == null) {
			fragment = PaperHomeworkPreviewFragment.newInstance();
			ft.add(R.id.container, fragment, "PaperHomeworkPreviewFragment").addToBackStack(TAG);
		} else {
			if (fragment.isHidden()) {
				ft.show(fragment);
			}
			fragment.onFragmentResume();
		}
		// The removal is committed together with showing the preview, so both changes take effect
		// at once.
		ft.remove(paperHomeworkPhotoFragment);
		ft.commit();
	}

	@Override
	public void showHomeworkItemFragment(PaperHomeworkPhotoFragment paperHomeworkPhotoFragment) {
		getSupportFragmentManager().popBackStackImmediate();
		FragmentTransaction ft = getSupportFragmentTransaction();
		HomeworkItemFragment fragment = (HomeworkItemFragment) findFragment("HomeworkItemFragment");
		if (fragment == null) {
			fragment = HomeworkItemFragment.newInstance();
			ft.add(R.id.container, fragment, "HomeworkItemFragment").addToBackStack(TAG);
		} else {
			if (fragment.isHidden()) {
				ft.show(fragment);
			}
			fragment.onFragmentResume();
		}
		ft.commit();
	}

	@Override
	public void setJumpIndex(int jumpIndex) {
		mJumpIndex = jumpIndex;
	}

	@Override
	public void setUseType(int type){
		mUseType = type;
	}

	@Override
	public void showPaperHomeworkPreviewFragment(PaperHomeworkSelectToolsFragment paperHomeworkSelectToolsFragment) {
		// Reached from the select-tools screen; pops it and goes back to the preview registered
		// under its tag, creating a new one only if none is found.
		getSupportFragmentManager().popBackStackImmediate();
		FragmentTransaction ft = getSupportFragmentTransaction();
		PaperHomeworkPreviewFragment fragment = (PaperHomeworkPreviewFragment) findFragment("PaperHomeworkPreviewFragment");
		if (fragment == null) {
			fragment = PaperHomeworkPreviewFragment.newInstance();
			ft.add(R.id.container, fragment, "PaperHomeworkPreviewFragment").addToBackStack(TAG);
		} else {
			if (fragment.isHidden()) {
				ft.show(fragment);
			}
            fragment.onFragmentResume();
		}
		ft.commit();
	}

	@Override
	public int getUseType(){
		return mUseType;
	}

	@Override
	public void showPaperHomeworkSelectToolsFragment(HomeworkItemFragment homeworkItemFragment) {
		getSupportFragmentManager().popBackStackImmediate();
		FragmentTransaction ft = getSupportFragmentTransaction();
		PaperHomeworkSelectToolsFragment fragment = (PaperHomeworkSelectToolsFragment) findFragment("PaperHomeworkSelectToolsFragment");
		if (fragment == null) {
			fragment = PaperHomeworkSelectToolsFragment.newInstance();
			ft.add(R.id.container, fragment, "PaperHomeworkSelectToolsFragment").addToBackStack(TAG);
		} else {
			if (fragment.isHidden()) {
				ft.show(fragment);
			}
            fragment.onFragmentResume();
		}
		ft.commit();
	}

	@Override
	public void showPaperHomeworkPhotoFragment(HomeworkItemFragment homeworkItemFragment) {
		getSupportFragmentManager().popBackStackImmediate();
		FragmentTransaction ft = getSupportFragmentTransaction();
		PaperHomeworkPhotoFragment fragment = (PaperHomeworkPhotoFragment) findFragment("PaperHomeworkPhotoFragment");
		if (fragment == null) {
			fragment = PaperHomeworkPhotoFragment.newInstance();
			ft.add(R.id.container, fragment, "PaperHomeworkPhotoFragment").addToBackStack(TAG);
		} else {
			if (fragment.isHidden()) {
				ft.show(fragment);
			}
            fragment.onFragmentResume();
		}
		ft.commit();
	}

	@Override
	public void showPaperHomeworkPhotoFragment(PaperHomeworkPreviewFragment paperHomeworkPreviewFragment) {
		// Called from the preview itself: the preview is hidden and its view set to GONE instead
		// of popped. This keeps the same instance available, so a later show method finds it again
		// by tag.
		hide(paperHomeworkPreviewFragment);
		if (paperHomeworkPreviewFragment.getView() != null) {
			paperHomeworkPreviewFragment.getView().setVisibility(View.GONE);
		}
		FragmentTransaction ft = getSupportFragmentTransaction();
		PaperHomeworkPhotoFragment fragment = (PaperHomeworkPhotoFragment) findFragment("PaperHomeworkPhotoFragment");
		if (fragment == null) {
			fragment = PaperHomeworkPhotoFragment.newInstance();
			ft.add(R.id.container, fragment, "PaperHomeworkPhotoFragment").addToBackStack(TAG);
		} else {
			if (fragment.isHidden()) {
				ft.show(fragment);
			}
            fragment.onFragmentResume();
		}
		ft.commit();
	}

	@Override
	public void showPaperHomeworkPreviewFragment(HomeworkItemFragment homeworkItemFragment) {
		getSupportFragmentManager().popBackStackImmediate();
		FragmentTransaction ft = getSupportFragmentTransaction();
		PaperHomeworkPreviewFragment fragment = (PaperHomeworkPreviewFragment) findFragment("PaperHomeworkPreviewFragment");
		if (fragment == null) {
			fragment = PaperHomeworkPreviewFragment.newInstance();
			ft.add(R.id.container, fragment, "PaperHomeworkPreviewFragment").addToBackStack(TAG);
		} else {
			if (fragment.isHidden()) {
				ft.show(fragment);
			}
            fragment.onFragmentResume();
		}
		ft.commit();
	}

	@Override
	public void showPaperHomeworkFragment(HomeworkItemFragment homeworkItemFragment) {
		getSupportFragmentManager().popBackStackImmediate();
		FragmentTransaction ft = getSupportFragmentTransaction();
		PaperHomeworkFragment fragment = (PaperHomeworkFragment) findFragment("PaperHomeworkFragment");
		if (fragment == null) {
			fragment = PaperHomeworkFragment.newInstance();
			ft.add(R.id.container, fragment, "PaperHomeworkFragment").addToBackStack(TAG);
		} else {
			if (fragment.isHidden()) {
				ft.show(fragment);
			}
            fragment.onFragmentResume();
		}
		ft.commit();
	}

	@Override
	public void showPenConnectionFragment(HomeworkItemFragment homeworkItemFragment) {
		getSupportFragmentManager().popBackStackImmediate();
		FragmentTransaction ft = getSupportFragmentTransaction();
		PenConnectionFragment fragment = (PenConnectionFragment) findFragment("PenConnectionFragment");
		if (fragment == null) {
			fragment = PenConnectionFragment.newInstance();
			ft.add(R.id.container, fragment, "PenConnectionFragment").addToBackStack(TAG);
		} else {
			if (fragment.isHidden()) {
				ft.show(fragment);
			}
            fragment.onFragmentResume();
		}
		ft.commit();
	}

	@Override
	public void showMessageHomeworkFragment(PenConnectionFragment penConnectionFragment) {

	}

	@Override
	public void showPaperHomeworkPreviewFragment(PaperHomeworkFragment paperHomeworkFragment) {
		getSupportFragmentManager().popBackStackImmediate();
		FragmentTransaction ft = getSupportFragmentTransaction();
		PaperHomeworkPreviewFragment fragment = (PaperHomeworkPreviewFragment) findFragment("PaperHomeworkPreviewFragment");
		if (fragment == null) {
			fragment = PaperHomeworkPreviewFragment.newInstance();
			ft.add(R.id.container, fragment, "PaperHomeworkPreviewFragment").addToBackStack(TAG);
		} else {
			if (fragment.isHidden()) {
				ft.show(fragment);
			}
            fragment.onFragmentResume();
		}
		// As in the photo-fragment variant, the calling fragment is removed in the same
		// transaction as well as popped.
		ft.remove(paperHomeworkFragment);
		ft.commit();
	}

	@Override
	public void showHomeworkItemFragment(PaperHomeworkFragment paperHomeworkFragment) {
		getSupportFragmentManager().popBackStackImmediate();
		FragmentTransaction ft = getSupportFragmentTransaction();
		HomeworkItemFragment fragment = (HomeworkItemFragment) findFragment("HomeworkItemFragment");
		if (fragment == null) {
			fragment = HomeworkItemFragment.newInstance();
			ft.add(R.id.container, fragment, "HomeworkItemFragment").addToBackStack(TAG);
		} else {
			if (fragment.isHidden()) {
				ft.show(fragment);
			}
            fragment.onFragmentResume();
		}
		ft.commit();
	}

	@Override
	public void showPaperHomeworkFragment(PenConnectionFragment penConnectionFragment) {
		getSupportFragmentManager().popBackStackImmediate();
		FragmentTransaction ft = getSupportFragmentTransaction();
		PaperHomeworkFragment fragment = (PaperHomeworkFragment) findFragment("PaperHomeworkFragment");
		if (fragment == null) {
			fragment = PaperHomeworkFragment.newInstance();
			ft.add(R.id.container, fragment, "PaperHomeworkFragment").addToBackStack(TAG);
		} else {
			if (fragment.isHidden()) {
				ft.show(fragment);
			}
            fragment.onFragmentResume();
		}
		ft.commit();
	}

	@Override
	public void showHomeworkItemFragment(PaperHomeworkItemPreviewFragment paperHomeworkItemPreviewFragment) {
		getSupportFragmentManager().popBackStackImmediate();
		FragmentTransaction ft = getSupportFragmentTransaction();
		HomeworkItemFragment fragment = (HomeworkItemFragment) findFragment("HomeworkItemFragment");
		if (fragment == null) {
			fragment = HomeworkItemFragment.newInstance();
			ft.add(R.id.container, fragment, "HomeworkItemFragment").addToBackStack(TAG);
		} else {
			if (fragment.isHidden()) {
				ft.show(fragment);
			}
            fragment.onFragmentResume();
		}
		ft.commit();
	}

	@Override
	public void showPaperHomeworkItemPreviewFragment(PaperHomeworkPreviewFragment paperHomeworkPreviewFragment) {
		// Same hide-then-add steps as the other methods called from the preview, here opening the
		// item preview.
		hide(paperHomeworkPreviewFragment);
		if (paperHomeworkPreviewFragment.getView() != null) {
			paperHomeworkPreviewFragment.getView().setVisibility(View.GONE);
		}
		FragmentTransaction ft = getSupportFragmentTransaction();
		PaperHomeworkItemPreviewFragment fragment = (PaperHomeworkItemPreviewFragment) findFragment("PaperHomeworkItemPreviewFragment");
		if (fragment == null) {
			fragment = PaperHomeworkItemPreviewFragment.newInstance();
			ft.add(R.id.container, fragment, "PaperHomeworkItemPreviewFragment").addToBackStack(TAG);
		} else {
			if (fragment.isHidden()) {
				ft.show(fragment);
			}
            fragment.onFragmentResume();
		}
		ft.commit();
	}

	@Override
	public void showPenConnectionFragment(PaperHomeworkPreviewFragment paperHomeworkPreviewFragment) {
		hide(paperHomeworkPreviewFragment);
		if (paperHomeworkPreviewFragment.getView() != null) {
			paperHomeworkPreviewFragment.getView().setVisibility(View.GONE);
		}
		FragmentTransaction ft = getSupportFragmentTransaction();
		PenConnectionFragment fragment = (PenConnectionFragment) findFragment("PenConnectionFragment");

		if (fragment == null) {
			fragment = PenConnectionFragment.newInstance();
			ft.add(R.id.container, fragment, "PenConnectionFragment").addToBackStack(TAG);
		} else {
			if (fragment.isHidden()) {
				ft.show(fragment);
			}
            fragment.onFragmentResume();
		}

		ft.commit();
	}

	@Override
	public void showPaperHomeworkFragment(PaperHomeworkPreviewFragment paperHomeworkPreviewFragment) {
		hide(paperHomeworkPreviewFragment);
		if (paperHomeworkPreviewFragment.getView() != null) {
			paperHomeworkPreviewFragment.getView().setVisibility(View.GONE);
		}
		FragmentTransaction ft = getSupportFragmentTransaction();
		PaperHomeworkFragment fragment = (PaperHomeworkFragment) findFragment("PaperHomeworkFragment");

		if (fragment == null) {
			fragment = PaperHomeworkFragment.newInstance();
			ft.add(R.id.container, fragment, "PaperHomeworkFragment").addToBackStack(TAG);
		} else {
			if (fragment.isHidden()) {
				ft.show(fragment);
			}
            fragment.onFragmentResume();
		}

		ft.commit();
	}

	@Override
	public void showPaperHomeworkPreviewFragment(PenConnectionFragment penConnectionFragment) {
		getSupportFragmentManager().popBackStackImmediate();
		FragmentTransaction ft = getSupportFragmentTransaction();
		PaperHomeworkPreviewFragment fragment = (PaperHomeworkPreviewFragment) findFragment("PaperHomeworkPreviewFragment");
		if (fragment == null) {
			fragment = PaperHomeworkPreviewFragment.newInstance();
			ft.add(R.id.container, fragment, "PaperHomeworkPreviewFragment").addToBackStack(TAG);
		} else {
			if (fragment.isHidden()) {
				ft.show(fragment);
			}
            fragment.onFragmentResume();
		}

		ft.commit();
	}

	@Override
	public void showPaperHomeworkPreviewFragment(PaperHomeworkItemPreviewFragment paperHomeworkItemPreviewFragment) {
		getSupportFragmentManager().popBackStackImmediate();
		FragmentTransaction ft = getSupportFragmentTransaction();
		PaperHomeworkPreviewFragment fragment = (PaperHomeworkPreviewFragment) findFragment("PaperHomeworkPreviewFragment");
		if (fragment == null) {
			fragment = PaperHomeworkPreviewFragment.newInstance();
			ft.add(R.id.container, fragment, "PaperHomeworkPreviewFragment").addToBackStack(TAG);
		} else {
			if (fragment.isHidden()) {
				ft.show(fragment);
			}
            fragment.onFragmentResume();
		}

		ft.commit();
	}

	@Override
	public void showPaperHomeworkSelectToolsFragment(PaperHomeworkPreviewFragment paperHomeworkPreviewFragment) {
		hide(paperHomeworkPreviewFragment);
		if (paperHomeworkPreviewFragment.getView() != null) {
			paperHomeworkPreviewFragment.getView().setVisibility(View.GONE);
		}
		FragmentTransaction ft = getSupportFragmentTransaction();
		PaperHomeworkSelectToolsFragment fragment = (PaperHomeworkSelectToolsFragment) findFragment("PaperHomeworkSelectToolsFragment");
		if (fragment == null) {
			fragment = PaperHomeworkSelectToolsFragment.newInstance();
			ft.add(R.id.container, fragment, "PaperHomeworkSelectToolsFragment").addToBackStack(TAG);
		} else {
			if (fragment.isHidden()) {
				ft.show(fragment);
			}
            fragment.onFragmentResume();
		}
		ft.commit();
	}

	/**
	 * Replaces any earlier listener, since only one is kept.
	 */
	public void setChangeSectionCallback(ChangeSectionCallback changeSectionCallback){
		mChangeSectionCallback = changeSectionCallback;
	}
	
	/**
	 * The int passed is one of the FLAG_ constants. onNext is used for forward steps and for a
	 * current section that cannot be found; onPrev is used for backward steps.
	 */
	public interface ChangeSectionCallback{
		void onPrev(int whichFragment);
		void onNext(int whichFragment);
	}

    /**
     * Cancels the pending assignment-id request so its response does not open a fragment after the
     * activity is paused. A request cancelled while still pending is issued again in onResume.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if(mRequest != null){
            mRequest.cancel();
            if (mRequestPending) {
                mRequest = null;
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Sends the request again only if onPause cancelled it while it was still pending. On the
        // first resume after onCreate, mRequest is still set, so no second request goes out.
        if (mRequestPending && mRequest == null) {
            requestAssignmentId();
        }
    }
}
