/*
 * Shows candidate single questions and micro-lesson videos for an assignment and lets the teacher
 * tick them into selections that the host activity keeps through Callback. getCateory reads mQid,
 * mParentCode and mIsPoint from the host's tree JSON. requestVideos then loads the videos, and on
 * success chains into either requestSingleQuestions or requestKnowledgeSingleQuestions, depending
 * on mIsKnowledge. Each response re-marks items already held in the host's selection maps, then
 * refreshes the head layout and the bottom button. currPage is shared by both requests: refresh,
 * filter changes and resume reset it to 0 and replace the list, while pull-up increments it and
 * appends.
 */
package com.zendeza.cloud.ui;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.ycl.volley.Request;
import com.android.ycl.volley.Response;
import com.android.ycl.volley.VolleyError;
import com.zendeza.cloud.R;
import com.zendeza.cloud.model.Single;
import com.zendeza.cloud.model.Video;
import com.zendeza.cloud.request.Requests;
import com.zendeza.cloud.ui.adapters.AssignmentsSinglePreviewAdapter;
import com.zendeza.cloud.ui.adapters.AssignmentsSinglePreviewVideoAdapter;
import com.zendeza.cloud.ui.adapters.PreviewSelectConditionAdapter;
import com.zendeza.cloud.util.Utils;
import com.zendeza.cloud.view.CheckedLinearLayout;
import com.zendeza.cloud.view.CloudToast;
import com.zendeza.cloud.view.ContentView;
import com.zendeza.cloud.view.HeadView;
import com.zendeza.cloud.view.SwipeRefreshLayout;
import com.zendeza.common.util.Lists;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 布置作业-单题预览
 * */
@SuppressWarnings({ "unchecked", "unused", "ConstantConditions" })
public class AssignmentsSinglePreviewFragment extends CloudFragment implements View.OnClickListener,
		HeadView.HeadLeftViewClickListener, HeadView.HeadRightViewClickListener, SwipeRefreshLayout.OnRefreshListener,
		SwipeRefreshLayout.OnLoadListener, ContentView.ContentListener{

	public static final String TAG = "AssignmentsSinglePreviewFragment";

	private HeadView headView;

	private ContentView mContentView;

	private TextView mBottomTitleView;

	/**视频布局相关控件*/
	private RelativeLayout mNoLayout;
	private LinearLayout mVideoLayout;
	private ListView mVideoListview;
	private TextView mVideoTitleView;
	private TextView mVideoChangeView;

	private LinearLayout mLLQuestionType;

	/**单题布局相关控件*/
	private RelativeLayout mSingleListLayout;
	private ListView mSingleListView;
	private LinearLayout mHeadTitleLayout;
	private CheckedTextView mSingleQuestionView;
	private CheckedTextView mVideoQuestionView;
	private RelativeLayout mSingleTitleLayout;

	/**条件筛选相关控件*/
	private CheckedLinearLayout mQuestionCheckLayout;
	public static final int QUESTION_TEXTBOOK = 0;
	public static final int QUESTION_KNOWLEDGE = 1;
	// Question-type filter options, filled asynchronously from the server's "cateList" and handed
	// to the shared condition adapter with selectFlag 1.
	private List<PreviewSelectConditionAdapter.CheckableListItem> mQuestionTypeList;

	private CheckedLinearLayout mDiffcultCheckLayout;
	// Difficulty filter options, built locally with one-based string ids and handed to the shared
	// condition adapter with selectFlag 2.
	private List<PreviewSelectConditionAdapter.CheckableListItem> mDiffcultTypeList;

	private LinearLayout mContainerLayout;
	private ListView mContainerList;

	private CheckedTextView mQuestionTypeView;
	private CheckedTextView mDifficultlyTypeView;

	// Current question-type filter; its id is sent as the type parameter, or an empty string while
	// it is null.
	private PreviewSelectConditionAdapter.CheckableListItem typeItem;
	// Current difficulty filter; its id is sent as the difficulty parameter, or an empty string
	// while it is null.
	private PreviewSelectConditionAdapter.CheckableListItem lelvelItem;

	private PreviewSelectConditionAdapter mPreviewSelectConditionAdapter;

	/**下拉刷新相关控件*/
	private SwipeRefreshLayout mSwipeRefreshLayout;

	/**单题 Adapter*/
	private AssignmentsSinglePreviewAdapter mAssignmentsSinglePreviewAdapter;

	private List<Single> mSingleList = Lists.newArrayList();
	private List<Video> mVideoList = Lists.newArrayList();

	private AssignmentsSinglePreviewVideoAdapter mAssignmentsSinglePreviewVideoAdapter;

	// PULLDOWN clears mSingleList before adding a page; PULLUP appends to it.
	private final int PULLDOWN =1;
	private final int PULLUP =2;

	// Zero-based page index sent with video and single-question requests; the knowledge path
	// writes it into the tree JSON as "page".
	private long currPage = 0;
	// Page size sent with both the video and the textbook single-question requests.
	private long pageNum = 10;

	// Set by getCateory from the last entry of the tree JSON's "query" array; empty until then.
	private String mQid = "";
	private String mParentCode = "";

	// In-flight requests are kept so that a new request cancels the previous one and
	// onFragmentPause can cancel all of them.
	private Request mVideoRequest;
	private Request mRequestSingleQusestions;

	private Request mQuestionTypeReq;

	/**视频练习是否存在*/
	private boolean mVideoExist = false;

	/**题目是否为资源点*/
	private boolean mIsPoint = false;

	/**单题是否存在*/
	private boolean mSingleExist = false;

	// Host activity, set in onAttach; it owns the selected singles and videos and handles
	// navigation.
	private Callback mCallback;

	/**布置提交是否只做练、测*/
	private boolean mIsPrepare;
	
	/**是否来自知识树*/
	private boolean mIsKnowledge = false;

	public static AssignmentsSinglePreviewFragment newInstance() {
		return new AssignmentsSinglePreviewFragment();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Fails fast when the host cannot supply the selection maps and navigation that every
		// later step calls through mCallback.
		if (!(activity instanceof Callback)) {
			throw new IllegalArgumentException(
					"The container activity should implement the AssignmentsSinglePreviewFragment#Callback.");
		}
		mCallback = (Callback) activity;
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself.
		return inflater.inflate(R.layout.fragment_assignments_singlepreview, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		headView = findView(R.id.head_view);
		headView.setLeftViewClickListener(this);
		headView.setRightViewClickListener(this);

		/**搭载视频和单题的内容View*/
		mContentView = findView(R.id.content);
		mContentView.setContentListener(this);

		mBottomTitleView = findView(R.id.bottom_title);
		mBottomTitleView.setOnClickListener(this);

		//无题目
		mNoLayout = findView(R.id.no_layout);

		/**视频布局相关控件*/
		mVideoLayout = findView(R.id.video_layout);
		mVideoListview = findView(R.id.video_listview);
		mVideoTitleView = findView(R.id.title);
		mVideoChangeView = findView(R.id.change);

		//不显示
		mVideoChangeView.setVisibility(View.GONE);

		/**题型、难度筛选布局*/
		mLLQuestionType = findView(R.id.select_layout);

		/**单题布局相关控件*/
		//单题部分布局
		mSingleListLayout = findView(R.id.single_list_layout);
		mHeadTitleLayout = findView(R.id.head_title_layout);
		mSingleQuestionView = findView(R.id.single_question);
		mVideoQuestionView = findView(R.id.video_question);

		//单题/微课切换布局
		mSingleTitleLayout = findView(R.id.single_title_layout);

		//默认标题不显示，当单题存在或者微课存在时，显示
		mHeadTitleLayout.setVisibility(View.GONE);

		//默认切换到单题
		mSingleQuestionView.setChecked(true);

		mSingleQuestionView.setOnClickListener(this);
		mVideoQuestionView.setOnClickListener(this);

		/**题目筛选部分*/
		mQuestionCheckLayout = findView(R.id.question_type);
		mDiffcultCheckLayout = findView(R.id.difficultly_type);
		mQuestionTypeView = findView(R.id.type_tv);
		mDifficultlyTypeView = findView(R.id.difficultly_tv);
		mQuestionCheckLayout.setOnClickListener(this);
		mDiffcultCheckLayout.setOnClickListener(this);

		/**下拉刷新相关控件*/
		mSwipeRefreshLayout = findView(R.id.refreshLayout);
		mSwipeRefreshLayout.setOnRefreshListener(this);
		mSwipeRefreshLayout.setOnLoadListener(this);

		/**筛选容器*/
		mContainerLayout = findView(R.id.container_layout);
		mContainerList = findView(R.id.container_list);
		mContainerLayout.setOnClickListener(this);

		// A single adapter serves both filter drop-downs; onClick swaps its item list and passes
		// selectFlag 1 for question type or 2 for difficulty, and itemChecked uses that flag to
		// decide which selection to update.
		mPreviewSelectConditionAdapter = new PreviewSelectConditionAdapter(getActivityContext());
		mContainerList.setAdapter(mPreviewSelectConditionAdapter);
		mPreviewSelectConditionAdapter.setCheckCallback(new PreviewSelectConditionAdapter.PreviewSelectConditionCallback() {
			@Override
			public void itemChecked(PreviewSelectConditionAdapter.CheckableListItem checkableListItem, int selectFlag) {
				// Choosing an option closes the drop-down, unchecks both filter buttons and
				// reloads the single questions from page 0 with PULLDOWN so the old list is
				// replaced; videos are not reloaded.
				mContainerLayout.setVisibility(View.GONE);
				mQuestionCheckLayout.setChecked(false);
				mDiffcultCheckLayout.setChecked(false);
				if (selectFlag == 1) {
					typeItem = checkableListItem;
					mQuestionTypeView.setText(checkableListItem.name);
				} else if (selectFlag == 2) {
					lelvelItem = checkableListItem;
					mDifficultlyTypeView.setText(checkableListItem.name);
				}
				currPage = 0;
				mContentView.showLoadingView();
				if (mIsKnowledge) {
					requestKnowledgeSingleQuestions(PULLDOWN);
				} else {
					requestSingleQuestions(PULLDOWN);
				}
			}
		});

		/**单题Adapter*/
		mSingleListView = findView(R.id.single_list_view);
		// The adapter is constructed with mSingleList, and each response passes the list to it
		// again through initSingleList.
		mAssignmentsSinglePreviewAdapter = new AssignmentsSinglePreviewAdapter(this, mSingleList);
		mSingleListView.setAdapter(mAssignmentsSinglePreviewAdapter);
		mAssignmentsSinglePreviewAdapter.setOnSinglePreviewClickListener(new AssignmentsSinglePreviewAdapter.SinglePreviewAdapterCallback() {
			@Override
			public void selectSingleQuestions(Single item) {
				// Mirrors the row's new check state into the host's selection, then recomputes the
				// bottom button's count and enabled state.
				if (item.mIsCheck) {
					mCallback.addQuestion(item);

				} else {
					mCallback.removeQuestion(item);
				}
				changeBottomBtnStatus();
			}
		});

		/**视频Adapter*/
		mAssignmentsSinglePreviewVideoAdapter = new AssignmentsSinglePreviewVideoAdapter(getActivityContext(), mVideoList);
		mVideoListview.setAdapter(mAssignmentsSinglePreviewVideoAdapter);
		mAssignmentsSinglePreviewVideoAdapter.setOnVideoPreviewClickListener(new AssignmentsSinglePreviewVideoAdapter.VideoPreviewAdapterCallback() {
			@Override
			public void selectVideoQuestions(Video item) {
				// Same mirroring as for single questions, but against the host's video selection.
				if (item.mIsCheck) {
					mCallback.addQuestion(item);
				} else {
					mCallback.removeQuestion(item);
				}
				changeBottomBtnStatus();
			}
		});

		// Must run before any request, because requestVideos and both single-question requests
		// read mQid, mParentCode and mIsPoint.
		getCateory();

		//请求数据
		currPage = 0;
		mContentView.showLoadingView();

		// Both filter initialisers select their first entry by default. Question types arrive
		// asynchronously, so the first single-question request may still go out with an empty type
		// if the type list has not loaded yet.
		initDiffcultType();
		initQuetionsType();
		// Starts the load chain; the single questions are requested only from the video success
		// callback.
		requestVideos();

		// For stage 1 the type and difficulty filter row is hidden. Any default filters already
		// chosen are still sent with requests.
		if(mCallback.getStage() == 1){
			//学段为1时不显示筛选
			mLLQuestionType.setVisibility(View.GONE);
		}
	}

	@Override
	public void onFragmentPause() {
		super.onFragmentPause();
		if (mRequestSingleQusestions != null) {
			mRequestSingleQusestions.cancel();
		}
		if (mVideoRequest != null) {
			mVideoRequest.cancel();
		}
		if (mQuestionTypeReq != null) {
			mQuestionTypeReq.cancel();
		}
	}

	@Override
	public void onFragmentResume() {
		super.onFragmentResume();

		//重新加载当前的数据
		getCateory();
		currPage = 0;
		mContentView.showLoadingView();
		requestVideos();

		/**更新底部信息*/
		changeBottomBtnStatus();
	}


	// Parses the host's tree JSON. Every entry of "query" overwrites the three fields, so the last
	// entry wins. An empty array leaves the earlier values in place, and so does a parse failure,
	// which is only printed.
	private void getCateory() {
		try {
			JSONObject mObjectJsonObject = new JSONObject(mCallback.getTreeJsonStr());

			JSONArray arr_ = mObjectJsonObject.getJSONArray("query");

			for (int i = 0; i < arr_.length(); i++) {
				JSONObject object = arr_.getJSONObject(i);
				mQid = object.optString("id");
				mParentCode = object.optString("parent_code");
				mIsPoint = object.optBoolean("isPoint", false);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 请求视频微课
	 * */
	private void requestVideos() {
		// Drops any earlier video load so that only the latest response fills mVideoList.
		if (mVideoRequest != null) {
			mVideoRequest.cancel();
		}

		// Builds the two id parameters. For a plain textbook node k=mQid and p="". In knowledge
		// mode k=p=mQid. For a point node p=mQid and k=mParentCode; this check runs last, so it
		// overrides the knowledge case.
		final int subject = mCallback.getSubject();
		String k = mQid;
		String p = "";
		if (mIsKnowledge) {
			p = mQid;
		}
		if (mIsPoint) {
			p = mQid;
			k = mParentCode;
		}
		Requests.add(mVideoRequest = Requests.getInstance().findVideos(k, p, subject, currPage, pageNum,
				new Response.ResponseListener<JSONObject>() {
					@Override
					public void onErrorResponse(VolleyError error) {
						// A failed video load shows the error view and ends the chain, so single
						// questions are not requested either.
						if (mVideoRequest != null) {
							mVideoRequest.cancel();
						}

						mContentView.showErrorView();

						// The getActivity check matters because changeBottomBtnStatus calls
						// getActivity().getString, and a response can arrive after the fragment
						// has detached.
						if (getActivity() != null){
							changeBottomBtnStatus();
						}

						onNetWorkError(error, getActivity(), LoginActivity.class);
					}

					@Override
					public void onResponse(JSONObject response) {
						// Codes 1 and 2 both count as success, and code 2 also toasts the server
						// message. Any other code shows its message and goes through the error
						// path with a null error.
						int code = response.optInt("code");
						if ((code != 1)&&(code != 2)) {
							String msg = response.optString("msg");
							if (!TextUtils.isEmpty(msg)) {
								CloudToast.create(getActivityContext(), msg, 3500).show();
							}
							onErrorResponse(null);
							return;
						}
						// Clearing the field means later cancel calls skip a request that has
						// already completed.
						mVideoRequest = null;
						if(code == 2){
							String msg = response.optString("msg");
							CloudToast.create(getActivityContext(), msg, 2000).show();
						}
						// The video list is rebuilt on every successful load and never appended,
						// so video paging beyond the current page is not accumulated.
						if (mVideoList != null) {
							mVideoList.clear();
						} else {
							mVideoList = Lists.newArrayList();
						}

						JSONArray array = null;

						try {
							array = response.optJSONArray("quests");
							if (array != null) {
								for (int i = 0; i < array.length(); i++) {
									final JSONObject obj = array.getJSONObject(i);
									Video video = new Video(obj);
									// Origin is tagged 1 for knowledge-tree items and 0 otherwise.
									video.setFrom(mIsKnowledge ? 1 : 0);
									video.mIsCheck = false;
									final String id = video.mID;

									mVideoList.add(video);

									// Re-checks a video whose id is already in the host's
									// selection, so ticks survive reloads. Each video scans every
									// selected value.
									for (Video itemIn : mCallback.getVideoQuestions().values()) {
										if (id.equals(itemIn.mID)) {
											video.mIsCheck = true;
											mVideoList.set(i, video);
											break;
										}
									}
								}
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}

						// Decides, together with mSingleExist, which layout changeHeadLayout
						// shows.
						mVideoExist = mVideoList.size() > 0;

						mAssignmentsSinglePreviewVideoAdapter.initVideoList(mVideoList);
						mVideoTitleView.setText(getActivityContext().getString(R.string.assignment_mini_class, mVideoList.size()));

						// Singles are requested only after the video response is handled, so the
						// head layout can compare both existence flags.
						if (mIsKnowledge) {
							requestKnowledgeSingleQuestions(PULLDOWN);
						} else {
							//视频请求完成后再请求单题
							requestSingleQuestions(PULLDOWN);
						}
					}
				}));
	}

	/**
	 * 请求单题数据
	 * */
	private void requestSingleQuestions(final int pullFlag) {
		// Cancelling the previous page request keeps a slow, stale response from mixing into the
		// list.
		if (mRequestSingleQusestions != null) {
			mRequestSingleQusestions.cancel();
		}

		// A missing selection is sent as an empty string rather than null.
		String diffculty = null;
		if (lelvelItem == null) {
			diffculty = "";
		} else {
			diffculty = lelvelItem.id;
		}

		String type = null;
		if (typeItem == null) {
			type = "";
		} else {
			type = typeItem.id;
		}

		final String subject = String.valueOf(mCallback.getSubject());
		final String userId = "" + mCallback.getUserID();
		// The textbook request carries the tree node id, both filters, paging, the user id, the
		// parent code and the point flag.
		Requests.add(mRequestSingleQusestions = Requests.getInstance().getSingleQuestions(mQid, diffculty, type,
				subject, currPage, pageNum, userId, mParentCode, mIsPoint, diffculty, type, new Response.ResponseListener<JSONObject>() {
					@Override
					public void onErrorResponse(VolleyError error) {
						if (mRequestSingleQusestions != null) {
							mRequestSingleQusestions.cancel();
						}

						mContentView.showErrorView();
						changeBottomBtnStatus();
						onNetWorkError(error, getActivity(), LoginActivity.class);
					}

					@Override
					public void onResponse(JSONObject response) {
						int code = response.optInt("code");
						// On a failure code the spinners are stopped here as well, because the
						// error path does not reset the swipe layout.
						if ((code != 1)&&(code != 2)) {
							String msg = response.optString("msg");
							if (!TextUtils.isEmpty(msg)) {
								CloudToast.create(getActivityContext(), msg, 3500).show();
							}
							onErrorResponse(null);
							mSwipeRefreshLayout.setRefreshing(false);
							mSwipeRefreshLayout.setLoading(false);
							return;
						}

						if(code == 2){
							String msg = response.optString("msg");
							CloudToast.create(getActivityContext(), msg, 3500).show();
						}

						JSONArray array = response.optJSONArray("quests");
						// A non-empty page replaces the list on PULLDOWN and appends to it on
						// PULLUP. With a page size of 10, page 0 gives 10 rows, and onLoad's page
						// 1 brings the list to 20.
						if (array != null && array.length() > 0) {
							if (pullFlag == PULLDOWN) {
								mSingleList.clear();
							}

							if (array != null && array.length() > 0) {
								for (int i = 0; i < array.length(); i++) {
									final JSONObject obj = array.optJSONObject(i);

									final String id = obj.optString("ID");
									final String title = obj.optString("Title");
									final String content = obj.optString("Content");
									final int difficultly = obj.optInt("Difficulty");
									final String parent = obj.optString("Parent");
									// Every single starts unchecked and is checked only when the
									// host already holds a single with the same id.
									Single single = new Single(id, title, content, difficultly, "", parent, false);
									
									single.setFrom(mIsKnowledge ? 1 : 0);

									mSingleList.add(single);

									for (Single itemIn : mCallback.getSingleQuestions().values()) {
										if (id.equals(itemIn.mId)) {
											single.mIsCheck = true;
											break;
										}
									}
								}
							}

							//有数据
							mSwipeRefreshLayout.setFooterViewTextview(getActivityContext().getString(R.string.data_loading));
						} else {
							//没有数据
							if (pullFlag == PULLDOWN) {
								mSingleList.clear();
							} else {
								//没有更多数据
								mSwipeRefreshLayout.setFooterViewTextview(getActivityContext().getString(R.string.data_no_more));
							}
						}

						// These steps run for every successful response, empty or not: the adapter
						// gets the list, the bottom and head layouts are recomputed, the content
						// view is shown and both spinners are stopped.
						mSingleExist = mSingleList.size() > 0;

						mAssignmentsSinglePreviewAdapter.initSingleList(mSingleList);

						changeBottomBtnStatus();

						changeHeadLayout();

						//显示列表
						mContentView.showContentView();

						mSwipeRefreshLayout.setRefreshing(false);
						mSwipeRefreshLayout.setLoading(false);
					}
				}));
	}

	/**
	 * 请求知识树的题目
	 * */
	private void requestKnowledgeSingleQuestions(final int pullFlag) {
		// Same flow as requestSingleQuestions, but the query is the host's whole tree JSON with
		// the current page added.
		if (mRequestSingleQusestions != null) {
			mRequestSingleQusestions.cancel();
		}

		String diffculty = null;
		if (lelvelItem == null) {
			diffculty = "";
		} else {
			diffculty = lelvelItem.id;
		}

		String type = null;
		if (typeItem == null) {
			type = "";
		} else {
			type = typeItem.id;
		}

		// If the tree JSON cannot be parsed, the method returns without sending any request.
		JSONObject object = null;
		try {
			object = new JSONObject(mCallback.getTreeJsonStr());
			// The page is written into a freshly parsed object, so the host's stored tree string
			// is not changed.
			object.put("page", currPage);// 当前第几页
		} catch (JSONException e) {
			e.printStackTrace();
		}
		if (object == null) {
			return;
		}

		final String userId = ""+mCallback.getUserID();
		Requests.add(mRequestSingleQusestions = Requests.getInstance().findQuestions(
				diffculty, type, object.toString(), mCallback.getSubject(), true, userId, new Response.ResponseListener<JSONObject>() {

					@Override
					public void onErrorResponse(VolleyError error) {
						if (mRequestSingleQusestions != null) {
							mRequestSingleQusestions.cancel();
						}

						mContentView.showErrorView();
						changeBottomBtnStatus();
						onNetWorkError(error, getActivity(), LoginActivity.class);
					}

					@Override
					public void onResponse(JSONObject response) {
						int code = response.optInt("code");
						// Response handling from here on matches requestSingleQuestions step for
						// step.
						if ((code != 1)&&(code != 2)) {
							String msg = response.optString("msg");
							if (!TextUtils.isEmpty(msg)) {
								CloudToast.create(getActivityContext(), msg, 3500).show();
							}
							onErrorResponse(null);
							mSwipeRefreshLayout.setRefreshing(false);
							mSwipeRefreshLayout.setLoading(false);
							return;
						}

						if (code == 2) {
							String msg = response.optString("msg");
							CloudToast.create(getActivityContext(), msg, 3500).show();
						}

						JSONArray array = response.optJSONArray("quests");
						if (array != null && array.length() > 0) {
							// PULLDOWN replaces the list and PULLUP appends, exactly as on the
							// textbook path.
							if (pullFlag == PULLDOWN) {
								mSingleList.clear();
							}

							if (array != null && array.length() > 0) {
								for (int i = 0; i < array.length(); i++) {
									final JSONObject obj = array.optJSONObject(i);

									final String id = obj.optString("ID");
									final String title = obj.optString("Title");
									final String content = obj.optString("Content");
									final int difficultly = obj.optInt("Difficulty");
									final String parent = obj.optString("Parent");
									
									Single single = new Single(id, title, content, difficultly, "", parent, false);
									
									single.setFrom(mIsKnowledge ? 1 : 0);

									mSingleList.add(single);

									// Restores the check mark from the host's selection map by
									// matching ids.
									for (Single itemIn : mCallback.getSingleQuestions().values()) {
										if (id.equals(itemIn.mId)) {
											single.mIsCheck = true;
											break;
										}
									}
								}
							}

							//有数据
							mSwipeRefreshLayout.setFooterViewTextview(getActivityContext().getString(R.string.data_loading));
						} else {
							//没有数据
							if (pullFlag == PULLDOWN) {
								mSingleList.clear();
							} else {
								//没有更多数据
								mSwipeRefreshLayout.setFooterViewTextview(getActivityContext().getString(R.string.data_no_more));
							}
						}

						// These flags and views are updated the same way as on the textbook path.
						mSingleExist = mSingleList.size() > 0;

						mAssignmentsSinglePreviewAdapter.initSingleList(mSingleList);

						changeBottomBtnStatus();

						changeHeadLayout();

						//显示列表
						mContentView.showContentView();

						mSwipeRefreshLayout.setRefreshing(false);
						mSwipeRefreshLayout.setLoading(false);
					}
				}));
	}

	@Override
	public void onClick(View v) {
		HashMap<String, String> params = new HashMap<>();
		// The two tabs are mutually exclusive: each one checks itself, unchecks the other and
		// shows only its own layout.
		if (v == mSingleQuestionView) {// 单题tab
			if (!mSingleQuestionView.isChecked()) {
				mSingleQuestionView.setChecked(true);
			}
			mVideoQuestionView.setChecked(false);

			mVideoLayout.setVisibility(View.GONE);

			mSingleListLayout.setVisibility(View.VISIBLE);

		} else if (v == mVideoQuestionView) {// 微课tab
			if (!mVideoQuestionView.isChecked()) {
				mVideoQuestionView.setChecked(true);
			}
			mSingleQuestionView.setChecked(false);

			mVideoLayout.setVisibility(View.VISIBLE);

			mSingleListLayout.setVisibility(View.GONE);

		} else if (v == mBottomTitleView) {//进入作业预览
			mCallback.showAssignmentsPreviewFragment(this);
		} else if (v == mQuestionCheckLayout) {// 题型
			mDiffcultCheckLayout.setChecked(false);
			mPreviewSelectConditionAdapter.setItemList(mQuestionTypeList, 1);
			if (typeItem != null) {
				mPreviewSelectConditionAdapter.setCheckedItemId(typeItem.id);
			}
			displayContainerLayout(v);
		} else if (v == mDiffcultCheckLayout) {// 难度
			mQuestionCheckLayout.setChecked(false);
			mPreviewSelectConditionAdapter.setItemList(mDiffcultTypeList, 2);
			if (lelvelItem != null) {
				mPreviewSelectConditionAdapter.setCheckedItemId(lelvelItem.id);
			}
			displayContainerLayout(v);
		} else if ((v == mContainerLayout) && (mContainerLayout.getVisibility() == View.VISIBLE)) {//隐藏页面
			mContainerLayout.setVisibility(View.GONE);
			this.mDiffcultCheckLayout.setChecked(false);
			this.mQuestionCheckLayout.setChecked(false);
		}
	}

	/** 题型数据 */
	private void initQuetionsType() {
		// The list is emptied right away and refilled when the category response arrives.
		if (mQuestionTypeList != null) {
			mQuestionTypeList.clear();
		} else {
			mQuestionTypeList = new ArrayList<>();
		}

		if(mQuestionTypeReq != null){
			mQuestionTypeReq.cancel();
		}
		final String subject = String.valueOf(mCallback.getSubject());

		Requests.add(
				mQuestionTypeReq = Requests.getInstance().getSubjectCateList(subject, new Response.ResponseListener<JSONObject>() {
					@Override
					public void onErrorResponse(VolleyError error) {
						if(mQuestionTypeReq != null){
							mQuestionTypeReq.cancel();
						}

						onNetWorkError(error, getActivity(), LoginActivity.class);
					}

					@Override
					public void onResponse(JSONObject response) {
						// Failure codes return silently here, with no toast, and the type list
						// stays empty.
						int code = response.optInt("code");
						if ((code != 1)&&(code!= 2)) {
							String msg = response.optString("msg");
							if (!TextUtils.isEmpty(msg)) {
							}
							return;
						}
						if(code == 2){
							String msg = response.optString("msg");
							CloudToast.create(getActivityContext(), msg, 3500).show();
						}
						JSONArray array = response.optJSONArray("cateList");
						for (int i = 0; i < array.length(); i++) {
							final JSONObject jsonObject = array.optJSONObject(i);

							// A category's "code" becomes the item id sent as the type parameter.
							final String id = jsonObject.optString("code");
							final String name = jsonObject.optString("name");

							PreviewSelectConditionAdapter.CheckableListItem item = new PreviewSelectConditionAdapter.CheckableListItem(id, name, "");

							mQuestionTypeList.add(item);
						}
						// The first category becomes the default filter and label. Setting it does
						// not reload the single questions.
						if (mQuestionTypeList.size() > 0) {
							mQuestionTypeView.setText(mQuestionTypeList.get(0).name);
							typeItem = mQuestionTypeList.get(0);
						}
					}
				})
		);
	}

	/** 难度 */
	private void initDiffcultType() {
		if (mDiffcultTypeList != null) {
			mDiffcultTypeList.clear();
		} else {
			mDiffcultTypeList = new ArrayList<>();
		}

		// Ids are one-based positions in Utils.levelStr. For three labels the ids are "1", "2" and
		// "3", and the default is "1".
		for (int i = 0; i < Utils.levelStr.length; i++) {
			PreviewSelectConditionAdapter.CheckableListItem item = new PreviewSelectConditionAdapter.CheckableListItem(String.valueOf(i + 1), Utils.levelStr[i], "");
			mDiffcultTypeList.add(item);
		}

		mDifficultlyTypeView.setText(Utils.levelStr[0]);
		lelvelItem = mDiffcultTypeList.get(0);
	}

	/**
	 * 题型、难度显示
	 * */
	private void displayContainerLayout(View v) {
		// The drop-down is hidden first and the pressed button's check state is toggled. It
		// reappears only if the button is now checked, so a second press on the same button closes
		// it.
		if (mContainerLayout.getVisibility() == View.VISIBLE) {
			mContainerLayout.setVisibility(View.GONE);
		}

		CheckedLinearLayout view = (CheckedLinearLayout) v;
		view.setChecked(!view.isChecked());
		if (view.isChecked()) {
			mContainerLayout.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * 改变整个头部布局
	 * */
	private void changeHeadLayout() {
		// In prepare mode videos are treated as absent, and mVideoExist stays false until the next
		// video response sets it again.
		if (mIsPrepare) {
			mVideoExist = false;
		}

		// With both kinds present the tabs are shown, and the current tab decides which list is
		// visible.
		if ((mSingleExist) && (mVideoExist)) {//单题微课都存在，显示切换
			mNoLayout.setVisibility(View.GONE);
			mHeadTitleLayout.setVisibility(View.VISIBLE);
			mSingleTitleLayout.setVisibility(View.VISIBLE);
			mVideoLayout.setVisibility(mVideoQuestionView.isChecked() ? View.VISIBLE : View.GONE);
			mSingleListLayout.setVisibility(mVideoQuestionView.isChecked() ? View.GONE : View.VISIBLE);
		} else if ((mSingleExist) && (!mVideoExist)) {//单题存在，微课不存在，显示单题标题
			mNoLayout.setVisibility(View.GONE);
			mHeadTitleLayout.setVisibility(View.GONE);
			mSingleTitleLayout.setVisibility(View.VISIBLE);
			mVideoLayout.setVisibility(View.GONE);
			mSingleListLayout.setVisibility(View.VISIBLE);
		} else if ((!mSingleExist) && (mVideoExist)) {//单题不存在，微课存在，显示微课内容
			mNoLayout.setVisibility(View.GONE);
			mHeadTitleLayout.setVisibility(View.GONE);
			mVideoLayout.setVisibility(View.VISIBLE);
			mSingleListLayout.setVisibility(View.GONE);
		} else {
			// mNoLayout is shown here and hidden again by the branches above when a later load
			// finds data.
			mNoLayout.setVisibility(View.VISIBLE);

			mSingleListLayout.setVisibility(View.GONE);
			mVideoLayout.setVisibility(View.GONE);
		}
	}

	/**
	 * 改变底部按钮信息
	 * */
	private void changeBottomBtnStatus() {
		// The button is enabled only when at least one single or video is selected in the host.
		if (mCallback.getSingleQuestions().size() == 0 && mCallback.getVideoQuestions().size() == 0) {
			mBottomTitleView.setBackgroundResource(R.drawable.bg_btn_gray_blue_tv_down);
			mBottomTitleView.setEnabled(false);
		} else {
			mBottomTitleView.setBackgroundResource(R.drawable.bg_btn_gray_blue_tv_up);
			mBottomTitleView.setEnabled(true);
		}

		// In prepare mode the label counts singles only; otherwise it shows the single and video
		// counts.
		if (mIsPrepare) {
			mBottomTitleView.setText(getActivity().getString(R.string.assignment_singlepreview_bottome_title_1item,
					mCallback.getSingleQuestions().size()));
		} else {
			mBottomTitleView.setText(getActivity().getString(R.string.assignment_singlepreview_bottome_title,
					mCallback.getSingleQuestions().size(), mCallback.getVideoQuestions().size()));
		}
	}

	/**
	 * 是否只用练测
	 * 
	 * @param isPrepare
	 */
	public void setIsPrepareFlag(boolean isPrepare) {
		// Read by changeHeadLayout and changeBottomBtnStatus each time they run.
		mIsPrepare = isPrepare;
	}

	/**
	 * 预览
	 * 
	 * @param position
	 *            点击的位置
	 */
	public void showWebview(int position) {
		// Ignores positions at or beyond the list size. Otherwise it hands the host the position,
		// the tool "check" and the whole current list, and then opens the homework preview.
		if (mSingleList != null) {
			if(position < mSingleList.size()){
				mCallback.setPosition(position);

				mCallback.setShowTool("check");

				mCallback.setAllSingleList(mSingleList);

				mCallback.setIsSingle(true);

				mCallback.showHomeworkPreviewFragment(this);
			}
		}
	}

	@Override
	public void onLeftViewClick(TextView view) {
		// The head's left button acts as back.
		onFragmentBackPressed();
	}

	@Override
	public boolean onFragmentBackPressed() {
		// Tells the host not to refresh, switches back to the textbook fragment and returns true
		// to consume the back press.
		mCallback.setNeedRefresh(false);
		mCallback.showAssignmentsTextbookFragment(this);
		return true;
	}

	@Override
	public void onRightViewClick(TextView view) {
	}

	@Override
	public void onLoad() {
		// Advances the page before requesting, so pull-up fetches the next page and appends it.
		++currPage;
		if (mIsKnowledge) {
			requestKnowledgeSingleQuestions(PULLUP);
		} else {
			requestSingleQuestions(PULLUP);
		}
	}

	@Override
	public void onRefresh() {
		// Pull-down reloads only the single questions from page 0; videos are not requested again.
		currPage = 0;
		if (mIsKnowledge) {
			requestKnowledgeSingleQuestions(PULLDOWN);
		} else {
			requestSingleQuestions(PULLDOWN);
		}
	}

	// A retry restarts the whole chain from the videos, because single questions are requested
	// only after the videos succeed.
	@Override
	public void onErrorClick(View view) {
		//重新加载数据
		mContentView.showLoadingView();
		
		//单题在微课请求完成的回调中请求
		requestVideos();
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		// Showing a hidden fragment again reloads its data as onFragmentResume does.
		if (!hidden) {
			onFragmentResume();
		}
	}

	/**
	 * 是否从知识树获取的题目
	 * */
	public void setIsKnowledge(boolean mIsKnowledge) {
		// Chooses between the knowledge-tree request and the textbook request and sets the origin
		// tag on loaded items.
		this.mIsKnowledge = mIsKnowledge;
	}

	// Contract the host activity must implement: it owns the selected singles and videos, keyed by
	// String, supplies the subject, stage, user and tree JSON, and performs the navigation to
	// other fragments.
	public interface Callback {
		public int getStage();

		public Map<String, Single> getSingleQuestions();

		public Map<String, Video> getVideoQuestions();

		public <T> void addQuestion(T item);

		public <T> void removeQuestion(T item);

		public int getSubject();

		public long getUserID();

		public void setNeedRefresh(boolean needRefresh);

		public void showAssignmentsTextbookFragment(AssignmentsSinglePreviewFragment block);

		public void setPosition(int position);

		public void setShowTool(String toolString);

		public void setAllSingleList(List<Single> allSingleList);

		public void setIsSingle(boolean isSingle);

		public void showHomeworkPreviewFragment(AssignmentsSinglePreviewFragment block);

		public void showAssignmentsPreviewFragment(AssignmentsSinglePreviewFragment block);

		public String getTreeJsonStr();

	}
}
