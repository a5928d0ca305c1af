/*
 * Shows the questions the host activity has gathered, videos and single-choice items, in an
 * expandable list grouped by type, and lets the user check items and delete them. On every resume
 * mGroupList is rebuilt from the host's two maps: a video group first, then a single group, each
 * holding PreviewHomeworkInfo copies. The adapter reports checkbox changes through increaseCount
 * and decreaseCount, which keep mDeleteCount, its label and the delete button in step. Leaving by
 * confirm, cancel or the head's left button first converts the groups back into Single and Video
 * lists and hands them to the host with setQuestions.
 */
package com.zendeza.cloud.ui;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.zendeza.cloud.R;
import com.zendeza.cloud.model.PreviewHomeworkInfo;
import com.zendeza.cloud.model.Single;
import com.zendeza.cloud.model.Video;
import com.zendeza.cloud.ui.adapters.AssignmentsPreviewAdapter;
import com.zendeza.cloud.view.CheckedLinearLayout;
import com.zendeza.cloud.view.CloudDialog;
import com.zendeza.cloud.view.ContentView;
import com.zendeza.cloud.view.HeadView;
import com.zendeza.common.util.Lists;

import java.util.List;
import java.util.Map;

/**
 * The hosting activity must implement Callback, which owns the selected questions as string-keyed
 * maps; onAttach rejects any other activity.
 */
public class AssignmentsPreviewFragment extends CloudFragment implements View.OnClickListener,
		HeadView.HeadLeftViewClickListener, HeadView.HeadRightViewClickListener, ContentView.ContentListener {

	public static final String TAG = "AssignmentsPreviewFragment";

	private HeadView mHeadView;

	private ContentView mContentView;

	private
    AssignmentsPreviewAdapter mAssignmentsPreviewAdapter;

	private LinearLayout mSureCancelLayout;
	private LinearLayout mEditLayout;


	private TextView mPositiveView;

	private TextView mNegativeView;
	private CheckedTextView mCheckAllView;

	private CheckedTextView mCheckDeleteView;

	private CheckedLinearLayout mCllDelete;
	private Callback mCallback;

	/**
	 * Scratch lists rebuilt from mGroupList by generateSelectQuestionList before each hand-off to
	 * the host.
	 */
	private List<Single> mSingleList = Lists.newArrayList();
	private List<Video> mVideoList = Lists.newArrayList();
	/**
	 * One inner list per non-empty question type, videos before singles. After a confirmed delete
	 * it is replaced by the adapter's own group list.
	 */
	private List<List<PreviewHomeworkInfo>> mGroupList = Lists.newArrayList();

	/**
	 * Number of checked items. It is enabled-gating: the delete control is enabled only while this
	 * is above zero.
	 */
	private int mDeleteCount = 0;

	private ExpandableListView mExpandableListView;

	/**
	 * Set through setIsPrepareFlag; when true, onFragmentResume changes the positive button label
	 * and the title.
	 */
	private boolean mIsPrepareFlag;

	public interface Callback {

		public <T> void setQuestions(List<T> qustions, boolean isSingle);

		public <T> void addQuestion(T question);

		public <T> void removeQuestion(T question);

		public Map<String, Video> getVideoQuestions();

		public Map<String, Single> getSingleQuestions();

		public void showPublishFragment(AssignmentsPreviewFragment fragment);

		public void showHomeworkPreviewFragment(AssignmentsPreviewFragment fragment);

		public void setPosition(int mPosition);

		public void setAllSingleList(List<Single> mSingleList);

		public void setIsSingle(boolean isSingle);

		public void setShowTool(String tool);

		public int getSubject();

		public void showAssignmentsTextbookFragment(
				AssignmentsPreviewFragment fragment);

		public void showAssignmentsSinglePreviewFragment(
				AssignmentsPreviewFragment fragment);

		public String getTreeJsonStr();
	}

	public static AssignmentsPreviewFragment newInstance() {
		return new AssignmentsPreviewFragment();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Fails fast with IllegalArgumentException so that every later mCallback use can assume a
		// host that implements Callback.
		if (!(activity instanceof AssignmentsPreviewFragment.Callback)) {
			throw new IllegalArgumentException();
		}
		mCallback = (Callback) activity;
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_assignments_preview,
				container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		mHeadView = findView(R.id.head_view);
		mHeadView.setLeftViewClickListener(this);
		mHeadView.setRightViewClickListener(this);
		mContentView = findView(R.id.content);
		mContentView.setContentListener(this);
		mSureCancelLayout = findView(R.id.sure_cancel_layout);
		mEditLayout = findView(R.id.edit_layout);

		mPositiveView = findView(R.id.positive);
		mNegativeView = findView(R.id.negative);

		mCheckAllView = findView(R.id.check_all);
		mCheckDeleteView = findView(R.id.check_delete);

		mCllDelete = findView(R.id.cll_delete);

		mCheckAllView.setOnClickListener(this);
		mCllDelete.setOnClickListener(this);

		mPositiveView.setOnClickListener(this);
		mNegativeView.setOnClickListener(this);

		mExpandableListView = findView(R.id.content_content);

		// The adapter is built over mGroupList while it is still empty; the groups are filled in
		// onFragmentResume.
		mAssignmentsPreviewAdapter = new AssignmentsPreviewAdapter(this,
				mGroupList, mHeadView);
		mExpandableListView.setAdapter(mAssignmentsPreviewAdapter);
		mAssignmentsPreviewAdapter.setOnPreviewClickListener(new AssignmentsPreviewAdapter.PreviewAdapterCallback() {

			@Override
			public void increaseCount(int count) {
				// Adds to the running total, for example 0 plus 2 newly checked items gives 2, and
				// the delete control becomes enabled.
				mDeleteCount += count;
				mCheckDeleteView.setText(getActivityContext().getString(
						R.string.delete_count, mDeleteCount));
				if (mDeleteCount > 0) {
					mCllDelete.setEnabled(true);
				} else {
					mCllDelete.setEnabled(false);
				}
			}

			@Override
			public void decreaseCount(int count) {
				mDeleteCount -= count;
				mCheckDeleteView.setText(getActivityContext().getString(
						R.string.delete_count, mDeleteCount));
				if (mDeleteCount > 0) {
					mCllDelete.setEnabled(true);
				} else {
					mCllDelete.setEnabled(false);
				}
				// Any uncheck means not everything is selected, so the select-all toggle is reset
				// to its unchecked state.
				mCheckAllView.setChecked(false);
				mCheckAllView.setText(getActivityContext().getString(
						R.string.select_all));
			}
		});
		// With no questions of either kind there is nothing to preview, so the fragment leaves at
		// once.
		if (mCallback.getSingleQuestions().size() == 0
				&& mCallback.getVideoQuestions().size() == 0) {
			onFragmentBackPressed();
		}
	}


	@Override
	public void onFragmentResume() {
		super.onFragmentResume();
		// The label is reset to 0 and delete disabled because initPreviewHomeworkInfos below
		// rebuilds the groups and calls initIsChecked with false.
		mCheckDeleteView.setText(getActivityContext().getString(
				R.string.delete_count, 0));
		initPreviewHomeworkInfos();
		mCllDelete.setEnabled(false);
		// Image loading is resumed here and paused in onFragmentPause, so it only runs while the
		// fragment is shown.
		ImageLoader.getInstance().resume();
		if (mIsPrepareFlag) {
			mPositiveView.setText(getActivityContext().getString(
					R.string.assignment_preview_prepare_sure));
			mHeadView.setTitle("习题预览");
		}

	}

	@Override
	public void onFragmentPause() {
		super.onFragmentPause();
		ImageLoader.getInstance().pause(); // 暂停图片加载
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		ImageLoader.getInstance().stop(); // 杀死图片加载的线程
	}

	@Override
	public void onClick(View v) {
		// Both buttons save the current groups back to the host first; the positive one then opens
		// publishing, the negative one goes back.
		if (v == mPositiveView) {
			// 题目的保存
			if (mCallback != null) {
				generateSelectQuestionList();
				mCallback.setQuestions(mSingleList, true);
				mCallback.setQuestions(mVideoList, false);
				mCallback.showPublishFragment(this);
			}
		} else if (v == mNegativeView) {
			// 题目的保存
			generateSelectQuestionList();
			mCallback.setQuestions(mSingleList, true);
			mCallback.setQuestions(mVideoList, false);
			onFragmentBackPressed();
		} else if (v == mCheckAllView) {

			// The count is recomputed from scratch rather than adjusted: selecting all with 3
			// videos and 5 singles gives 3 + 5 = 8, deselecting gives 0.
			mDeleteCount = 0;
			if (mCheckAllView.isChecked()) {
				mCheckAllView.setChecked(false);
				mCheckAllView.setText(getActivityContext().getString(
						R.string.select_all));
				mAssignmentsPreviewAdapter.initIsChecked(mGroupList, false);
			} else {
				mCheckAllView.setText(getActivityContext().getString(
						R.string.deselect_all));
				mCheckAllView.setChecked(true);
				mAssignmentsPreviewAdapter.initIsChecked(mGroupList, true);
				for (List<PreviewHomeworkInfo> ph : mGroupList) {
					mDeleteCount += ph.size();
				}
			}
			mCheckDeleteView.setText(getActivityContext().getString(
					R.string.delete_count, mDeleteCount));
			if (mDeleteCount > 0) {
				mCllDelete.setEnabled(true);
			} else {
				mCllDelete.setEnabled(false);
			}

		} else if (v == mCllDelete) {
			onManageDeleteClick();
		}
	}

	/**
	 * Group positions depend on which maps are non-empty: with videos and singles the singles are
	 * group 1, with only singles they are group 0. Map iteration order decides the order inside
	 * each group.
	 */
	private void initPreviewHomeworkInfos() {
		if (mGroupList != null) {
			mGroupList.clear();
		} else {
			mGroupList = Lists.newArrayList();
		}
		if(mCallback.getVideoQuestions().size()>0){
			List<PreviewHomeworkInfo> mPreviewVideoInfos = Lists.newArrayList();
			
			for(Video vi:mCallback.getVideoQuestions().values()){
				PreviewHomeworkInfo previewHomeworkInfo = new PreviewHomeworkInfo();
				previewHomeworkInfo.mHtml = vi.mHtml;
				previewHomeworkInfo.mTitle = vi.mTitle;
				previewHomeworkInfo.mThumbnail = vi.mThumbnail;
				previewHomeworkInfo.mSite = vi.mSite;
				previewHomeworkInfo.mId  = vi.mID;
				previewHomeworkInfo.mIsCheck = vi.mIsCheck;
				previewHomeworkInfo.mType = "video";
				previewHomeworkInfo.mVideo = vi.mVideo;
				previewHomeworkInfo.mFrom = vi.getFrom();
				mPreviewVideoInfos.add(previewHomeworkInfo);
			}
			mGroupList.add(mPreviewVideoInfos);
		}
		
		if (mCallback.getSingleQuestions().size() > 0) {
			List<PreviewHomeworkInfo> mPreviewSingleInfos = Lists
					.newArrayList();
			for (Single single : mCallback.getSingleQuestions().values()) {
				PreviewHomeworkInfo previewHomeworkInfo = new PreviewHomeworkInfo();
				previewHomeworkInfo.mParent = single.mParent;
				previewHomeworkInfo.mId = single.mId;
				previewHomeworkInfo.mTitle = single.mTitle;
				previewHomeworkInfo.mContent = single.mContent;
				previewHomeworkInfo.mDifficulty = single.mDifficulty;
				previewHomeworkInfo.mOptions = single.mOptions;
				previewHomeworkInfo.mIsCheck = single.mIsCheck;
				previewHomeworkInfo.mType = "single";
				previewHomeworkInfo.mFrom = single.getFrom();
				mPreviewSingleInfos.add(previewHomeworkInfo);
			}
			mGroupList.add(mPreviewSingleInfos);
		}
		// Every group is expanded so that all items are visible without tapping the headers.
		for (int i = 0; i < mAssignmentsPreviewAdapter.getGroupCount(); i++) {
			mExpandableListView.expandGroup(i);
		}

		mAssignmentsPreviewAdapter.initIsChecked(mGroupList, false);
	}

	/**
	 * Walks every item in group order and builds fresh Single or Video objects, copying mIsCheck;
	 * the mType string picks the model, and an item whose type is neither "single" nor "video" is
	 * left out.
	 */
	private void generateSelectQuestionList() {
		if (mSingleList != null) {
			mSingleList.clear();
		} else {
			mSingleList = Lists.newArrayList();
		}
		if(mVideoList != null){
			mVideoList.clear();
		}else{
			mVideoList = Lists.newArrayList();
		}
		for (int i = 0; i < mGroupList.size(); i++) {
			for (int j = 0; j < mGroupList.get(i).size(); j++) {
				PreviewHomeworkInfo preInfo = mGroupList.get(i).get(j);
				if (preInfo.mType.equals("single")) {
					Single single = new Single(preInfo.mId, preInfo.mTitle,
							preInfo.mContent, preInfo.mDifficulty,
							preInfo.mOptions, preInfo.mParent,
							preInfo.mIsCheck);
					single.setFrom(preInfo.mFrom);
					mSingleList.add(single);
				}else if(preInfo.mType.equals("video")){
					Video video = new Video();
					video.mHtml =  preInfo.mHtml;
					video.mVideo = preInfo.mVideo;
					video.mTitle = preInfo.mTitle;
					video.mThumbnail = preInfo.mThumbnail;
					video.mSite = preInfo.mSite;
					video.mID = preInfo.mId;
					video.mIsCheck = preInfo.mIsCheck;
					video.mFrom = preInfo.mFrom;
					mVideoList.add(video);
				}
			}
		}

	}

	/**
	 * finalPosition indexes mSingleList, which holds only singles; an index at or beyond its size
	 * does nothing. The host receives the whole single list plus the position and opens its
	 * preview.
	 */
	public void showWebview(int finalPosition) {

		generateSelectQuestionList();
		if (mSingleList != null && finalPosition < mSingleList.size()) {
			mCallback.setPosition(finalPosition);

			mCallback.setShowTool("delete");
			mCallback.setIsSingle(false);
			mCallback.setAllSingleList(mSingleList);
			mCallback.showHomeworkPreviewFragment(this);
		}
	}

	/**
	 * Asks for confirmation before deleting; cancelling does nothing.
	 */
	public void onManageDeleteClick() {
		CloudDialog mCloudDialog = null;
		mCloudDialog = new CloudDialog(getActivityContext(),
				CloudDialog.ButtonStyle.OK_CANCEL, getString(R.string.confirm_to_delete_qustions),
				null, getString(R.string.sure), new CloudDialog.OnButtonClickListener() {

					@Override
					public void negativeClicked() {

					}

					@Override
					public void positiveClicked() {
						// Confirming also leaves edit mode, restoring the header and the
						// sure/cancel bar.
						mHeadView.displayLeftView();
						mHeadView.setRightText(R.string.edit);
						mSureCancelLayout.setVisibility(View.VISIBLE);
						mEditLayout.setVisibility(View.GONE);
						// The adapter's current group list becomes the source of truth, and the
						// result is pushed to the host right away.
						mGroupList = mAssignmentsPreviewAdapter.getGroupList();
						updateEdit();
						generateSelectQuestionList();
						mCallback.setQuestions(mSingleList, true);
                        mCallback.setQuestions(mVideoList, false);
						mAssignmentsPreviewAdapter.notifyDataSetChanged();
						// The positive button is enabled if any group is a single group. Each
						// group holds one type, so only its first item is checked, which assumes
						// no group is empty. With no groups left the fragment goes back.
						if (mGroupList != null && mGroupList.size() > 0) {
							for (int i = 0; i < mGroupList.size(); i++) {
								if (mGroupList.get(i).get(0).mType
										.equals("single")) {
									mPositiveView.setEnabled(true);
									return;
								}
							}
						} else {
							onFragmentBackPressed();
							mPositiveView.setEnabled(false);
						}
					}

				});
		mCloudDialog.show();
	}

	@Override
	public void onErrorClick(View view) {

	}

	@Override
	public void onLeftViewClick(TextView view) {
		// 题目的保存
		generateSelectQuestionList();
		mCallback.setQuestions(mSingleList, true);
        mCallback.setQuestions(mVideoList, false);
		onFragmentBackPressed();
	}

	@Override
	public void onRightViewClick(TextView view) {
		// Edit mode is toggled by comparing the header's right text with the edit string: "edit"
		// switches to the edit bar, anything else switches back. Either way, updateEdit clears the
		// selection.
		if (getString(R.string.edit).equals(mHeadView.getRightText())) {

			mHeadView.setRightText(R.string.cancel);
			mHeadView.displayLeftView();
			mSureCancelLayout.setVisibility(View.GONE);
			mEditLayout.setVisibility(View.VISIBLE);
		} else {
			mHeadView.displayLeftView();
			mHeadView.setRightText(R.string.edit);
			mSureCancelLayout.setVisibility(View.VISIBLE);
			mEditLayout.setVisibility(View.GONE);
		}
		updateEdit();
	}

	/**
	 * Puts the selection state back to nothing checked: select-all off, count 0, adapter checks
	 * reset and the label showing 0.
	 */
	private void updateEdit() {
		mCheckAllView.setChecked(false);
		mCheckAllView.setText(getActivityContext().getString(R.string.select_all));
		mDeleteCount = 0;
		mAssignmentsPreviewAdapter.initIsChecked(mGroupList, false);
		mCheckDeleteView.setText(getActivityContext().getString(
				R.string.delete_count, mDeleteCount));
	}

	@Override
	public boolean onFragmentBackPressed() {
		// Delegates to the activity-level back handling and always reports the press as handled.
		super.onActivityBackPressed();
		return true;
	}
	/**
	 * Call before the fragment resumes, since the flag is only read in onFragmentResume.
	 */
	public void setIsPrepareFlag(boolean IsPrepareFlag){
		mIsPrepareFlag = IsPrepareFlag;
	}
}
