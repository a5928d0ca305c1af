/*
 * Shows a paper as a signed web preview and builds a tappable list of its question groups and
 * questions, so a teacher can select questions, toggle answers, favourite the paper and move on to
 * publishing. The Callback activity supplies the user, paper, subject and mode. initData loads the
 * preview page and checks the favourite state, then fills mPaperDetails either from the paper JSON
 * the Callback holds or from a paper-detail request. The page calls back through the cloudApp
 * bridge with selection counts and the ids to publish. Flags such as mIsShowDetail and mIsPreview
 * decide what the back key undoes first.
 */
package com.zendeza.cloud.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.widget.CheckedTextView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.android.ycl.volley.Request;
import com.android.ycl.volley.Response;
import com.android.ycl.volley.VolleyError;
import com.zendeza.cloud.R;
import com.zendeza.cloud.model.PaperDetail;
import com.zendeza.cloud.request.Requests;
import com.zendeza.cloud.ui.adapters.PaperStructureAdapter;
import com.zendeza.cloud.util.Html2Text;
import com.zendeza.cloud.util.Utils;
import com.zendeza.cloud.view.CloudToast;
import com.zendeza.cloud.view.CloudWebView;
import com.zendeza.cloud.view.ContentView;
import com.zendeza.cloud.view.HeadView;
import com.zendeza.cloud.widgets.tree.Node;
import com.zendeza.cloud.widgets.tree.TreeListViewAdapter;
import com.zendeza.common.util.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 布置作业试卷预览(含已选习题列表展示)
 *
 */
public class AssignmentsPreviewPaperFragment extends CloudFragment implements View.OnClickListener, HeadView.HeadLeftViewClickListener, ContentView
        .ContentListener, CloudWebView.WebListener,HeadView.HeadRightViewClickListener {
	public static final String TAG = "AssignmentsPreviewPaperFragment";

	/**
	 * 回调接口
	 */
	public interface Callback {
		
		/**
		 * Sent as the uid of the paper-detail request; the other requests use getTeacherID
		 * instead.
		 */
		long getUserID();
		
		String getTeacherID();

		String getPaperId();

		/**
		 * Only read in favourites mode, where it stands in for the paper-detail response and must
		 * hold the same "quests" and "detail" objects that requestAnalysis reads.
		 */
		JSONObject  getDeatil();
		
		int getSubject();
		
		boolean getIsCollection();
		
		/**
		 * Sent to the preview page as readOnly, and in favourites mode it also hides the
		 * select-all row.
		 */
		boolean getIsReadOnly();
		
		void showCollectionFragment(AssignmentsPreviewPaperFragment hostFragment);

		void showPublishPaperFragment(AssignmentsPreviewPaperFragment hostFragment);

		/**
         * 设置布置习题的总分
         * @param paperPoint
         */
        void setPaperPoint(int paperPoint);
		/**
         * 将预览中选择的所有习题进行传递
         * @param selectQuestions
         */
        void setSelectQuestions(List<PaperDetail> selectQuestions);

		/**
         * 将预览中选择的所有习题进行传递
         * @param paperDetailList
         */
        void setPaperDetailList(List<PaperDetail> paperDetailList);

	}
	private LinearLayout mRadioGroupLayout;
	private View mLlSelectAll;

	private CheckedTextView mBtnSelectAll;
	private CheckedTextView mBtnAnswer;
	private CheckedTextView mBtnCollection;
	private ContentView mContentView;
	private CloudWebView mWebView;
	private HeadView headView;
	private LinearLayout mContainerLayout;

	private Request mRequestSeekPaperIsCollection;
	private Request mRequestDeleteCollection;
	private Request mRequestAddCollection;
	private Callback mCallback;
	private Request mRequestPaperDetail;
	private Request mRequestQuestionDetail;//暂未使用

	private TextView mStructureTitle;

	private ListView mStructureListView;

	private PaperStructureAdapter<PaperDetail> mTreeListViewAdapter;

	/**
	 * Flat tree source shared with mTreeListViewAdapter: each group entry is followed by its
	 * questions, and groups are the entries whose parent id is "0".
	 */
	private List<PaperDetail> mPaperDetails = new ArrayList<>();

	/**
	 * Ids received from the page in the last publish call; it is cleared and refilled on every
	 * call.
	 */
	private List<String> mQuestionIdList = new ArrayList<>();


	/**
	 * Question to scroll to once the preview page has reloaded after leaving a detail page;
	 * onPageFinished consumes it and resets it to null.
	 */
	private String mJumpToQuestionId;

	/**
	 * Set when the page reports it entered its publish preview, so that back runs the page's
	 * goBack() instead of navigating the WebView.
	 */
	private boolean mIsPreview = false;

	/**
	 * True while the WebView shows a URL containing /wap/ques/detail.
	 */
	private boolean mIsShowDetail = false;
	/**
	 * 全部习题数目
	 */
	private int examQuesCount = 0;
	/**
	 * 选中的习题数量
	 */
	private int selectedQuesCount = 0;

	/**
	 * Questions filled in so far by requestPaperQuestionDetails; the structure list is built when
	 * this reaches the paper's questionCount.
	 */
	int qCount = 0;

	/**
	 * Sum of question points: for the whole paper after requestAnalysis, and for the chosen
	 * questions only after publish.
	 */
	private int mTotalPoint = 0;

	/**
	 * Stays true until the structure list is first built, so that the first preview page load does
	 * not hide the loading view before the list exists.
	 */
	boolean firstInit = true;

	/**
	 * Set to 1 before the favourite check and reused as the type argument of the add and delete
	 * requests.
	 */
	int collectionType = -1;


	int mSubject ;

	/**
	 * Guards against a second favourite toggle while an add or delete request is pending; the
	 * response and error handlers reset it.
	 */
	boolean isCollecting = false;
	
	private JSONObject mJSONObject = null;

	public static AssignmentsPreviewPaperFragment newInstance() {

		return new AssignmentsPreviewPaperFragment();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		// Fails fast at attach time, because every later step reads its data through mCallback.
		if (!(activity instanceof Callback)) {
			throw new IllegalArgumentException(
					"The container activity should implement the AssignmentsPreviewPaperFragment#Callback.");
		}
		mCallback = (Callback) activity;
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_assignment_previewpaper, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// initial views
		headView = findView(R.id.head_view);
		headView.setLeftViewClickListener(this);
		headView.setRightViewClickListener(this);

		mRadioGroupLayout = findView(R.id.radio_group);
		mLlSelectAll = findView(R.id.ll_paper_select_all);
		mBtnSelectAll = findView(R.id.paper_select_all);
		mBtnAnswer = findView(R.id.paper_answer);
		mBtnCollection = findView(R.id.paper_collection);
		mContentView = findView(R.id.content);
		mContentView.setContentListener(this);
		mWebView = findView(R.id.paper_webview);
		// JavaScript must be on, because the whole preview is driven through javascript: URLs and
		// the cloudApp bridge.
		mWebView.setJavaScriptEnabled(true).setWebListener(this).setSupportZoom(false)
				.setDefaultTextEncodingName("UTF-8");
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			// From Lollipop on, WebView blocks mixed content by default; compatibility mode lets
			// the preview load some insecure sub-resources.
			mWebView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
		}
		mBtnSelectAll.setOnClickListener(this);
		mBtnAnswer.setOnClickListener(this);
		mBtnCollection.setOnClickListener(this);
		
		mStructureTitle = findView(R.id.paper_structure_title);
		mStructureListView = findView(R.id.container_list);
		mContainerLayout = findView(R.id.container_layout);
		try {
			// The adapter keeps a reference to the same mPaperDetails list and starts with every
			// node collapsed (level 0).
			mTreeListViewAdapter = new PaperStructureAdapter<PaperDetail>(mStructureListView, getActivityContext(),
					mPaperDetails, 0);//是否展开，默认不展开：0
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}
		mStructureListView.setAdapter(mTreeListViewAdapter);

		// Every tap expands or collapses the row. Only a question row also jumps to that question
		// in the page and toggles the panel.
		mTreeListViewAdapter.setOnTreeNodeClickListener(new TreeListViewAdapter.OnTreeNodeClickListener() {
			@Override
			public void onClick(final Node node, int position) {
				mTreeListViewAdapter.expandOrCollapse(position);
				// Group rows are created with type -1, and question rows get a real type from the
				// quests data, so this test excludes group rows.
				if (node.getParent() != null && node.getChildren() != null && node.getType() != -1) {
					jumpToDetail(node);
					showOrHideStructrueLayout();
				}
			}
		});

		// Runs for every page the WebView finishes loading, including the return from a detail
		// page.
		mWebView.setWebViewClient(new CloudWebView.CloudWebViewClient() {
			@Override
			public void onPageFinished(CloudWebView view, String url, int progress, boolean timeout) {
				if(!firstInit){
					mContentView.showContentView();
				}
				// The page is always made non-editable first, so the checks below only concern
				// navigation.
				mWebView.loadUrl("javascript:setEditable(false);");
				// Detail pages hide the selection bar and the structure button. Back from there
				// restores the bar, and the preview branch below restores the button.
				if (url.contains("/wap/ques/detail")) {
					mIsShowDetail = true;
					mRadioGroupLayout.setVisibility(View.GONE);
					hideHeadRightView();
				} else {
					showHeadRightView();
					// The preview is requested with showAnswer=false, so the answer button state
					// is re-applied after every load.
					mWebView.loadUrl("javascript:toggleAnswer(" + mBtnAnswer.isChecked() + ");");
					if (mJumpToQuestionId != null && !"".equals(mJumpToQuestionId)) {
						mWebView.loadUrl("javascript:jumpToQuestion(" + toJsString(mJumpToQuestionId) + ");");
						mJumpToQuestionId = null;
					}
				}
			}
		});

		
		// add jsb.
		mWebView.addJavascriptInterface(this, "cloudApp");

		// Focus lets the WebView receive key events, so a back key released while it has focus
		// goes through onFragmentBackPressed.
		if (mWebView != null) {

			// 让webview获取焦点，以便处理返回键和wap页面输入
			// wap经常有输入
			mWebView.setFocusableInTouchMode(true);
			mWebView.requestFocus();
			mWebView.setOnKeyListener(new View.OnKeyListener() {
				@Override
				public boolean onKey(View v, int keyCode, KeyEvent event) {
					// 按下返回键
					if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
						return onFragmentBackPressed() || onActivityBackPressed();
					}
					return false;
				}
			});
		}
		// Starts checked because requestAnalysis treats every question as selected
		// (selectedQuesCount = examQuesCount).
		mBtnSelectAll.setChecked(true);
		initData();
	}



	/**
	 *  展示或隐藏选择区域
	 */
	private void showOrHideStructrueLayout() {
		// Toggles the panel on its current visibility; the structure button and question taps both
		// use this.
		int visibility = mContainerLayout.getVisibility();
		if (visibility != View.VISIBLE) {
			showStructrueLayout();
		} else {
			hideStructrueLayout();
		}
	}

	/**
	 *  展示选择区域
	 */
	private void showStructrueLayout() {
		// The structure button is hidden while the panel is shown and shown again when it hides.
		if (mContainerLayout.getVisibility() != View.VISIBLE) {
			onShowLayout(mContainerLayout);
			hideHeadRightView();
		}
	}

	/**
	 *  隐藏选择区域
	 */
	private void hideStructrueLayout() {
		if (mContainerLayout.getVisibility() == View.VISIBLE) {
			onHideLayout(mContainerLayout);
			showHeadRightView();
		}
	}

	/**
	 * 跳转到指定试题
	 * @param node
	 */
	private void jumpToDetail(final Node node) {
		hideStructrueLayout();
		// Posted so the hide animation starts first. From a detail page the id is stored and
		// goBack() reloads the preview, then onPageFinished scrolls to it.
		mUiHandler.post(new Runnable() {
			@Override
			public void run() {
				if (mIsShowDetail) {
					mJumpToQuestionId = node.getId();
					mWebView.goBack();
				} else {
					mWebView.loadUrl("javascript:jumpToQuestion(" + toJsString(node.getId()) + ");");
				}
			}
		});
	}

	/**
	 * 将字符串转为可放入 javascript: URL 的 JS 字符串字面量
	 * @param value
	 */
	private static String toJsString(String value) {
		return JSONObject.quote(value).replace("%", "\\u0025");
	}
	/**
	 * 加载数据 三个接口
	 */
	private void initData() {
		mContentView.showLoadingView();
		// Favourites mode takes the paper JSON from the Callback without a request. Otherwise the
		// detail is fetched by paper id. Either way, requestAnalysis builds the list.
		if (mCallback.getIsCollection()) {//是否收藏夹界面
			mSubject = mCallback.getSubject();
			mJSONObject = mCallback.getDeatil();
			if (mCallback.getIsReadOnly()) {
				mLlSelectAll.setVisibility(View.GONE);
			} else {
				mLlSelectAll.setVisibility(View.VISIBLE);
			}
			requestAnalysis(mJSONObject);
		} else {
			mSubject = mCallback.getSubject();
			requestPaperDetail();//根据试卷Id，查询试卷详情
		}
		// The page load and the favourite check run alongside the detail step, and neither waits
		// for it.
		requestPaperPreview(false, mSubject);//试卷预览
		requestSeekPaperIsCollection();//查询试卷是否为收藏


    }

	@Override
	public void onErrorClick(View view) {
        mContentView.showLoadingView();//show load view
        requestPaperDetail();//重新获取数据
	}
	
	@Override
	public void onFragmentPause() {
		super.onFragmentPause();
		// Pending requests are cancelled so their callbacks do not touch views after pause.
		if (mRequestPaperDetail != null) {
			mRequestPaperDetail.cancel();
		}
		if (mRequestSeekPaperIsCollection != null) {
			mRequestSeekPaperIsCollection.cancel();
		}
		if (mRequestAddCollection != null) {
			mRequestAddCollection.cancel();
		}
		if (mRequestDeleteCollection != null) {
			mRequestDeleteCollection.cancel();
		}
		// The favourite button was flipped before its request. A cancelled request will never
		// confirm it, so the flip is undone here.
		if (isCollecting) {
			isCollecting = false;
			mBtnCollection.setChecked(!mBtnCollection.isChecked());
		}
		if (mRequestQuestionDetail != null) {
			mRequestQuestionDetail.cancel();
		}
	}

	@Override
	public void onLeftViewClick(TextView view) {
		onFragmentBackPressed();
	}

	@Override
	public boolean onFragmentBackPressed() {
		// Back undoes one layer at a time, in this order: structure panel, question detail page,
		// the page's publish preview, WebView history, and finally the activity.
		if (mContainerLayout.getVisibility() == View.VISIBLE) { //展示区域
			hideStructrueLayout();
		} else if (mIsShowDetail) { //展示试题详情
			if (mWebView.canGoBack()) {
				mWebView.goBack();
			}
			mRadioGroupLayout.setVisibility(View.VISIBLE);
			mIsShowDetail = false;
		} else if (mIsPreview) { //点击布置调到预览
			// WEB端页面需要处理
			// 初始化样式
			mWebView.loadUrl("javascript:goBack();");
			mIsPreview = false;
			mRadioGroupLayout.setVisibility(View.VISIBLE);
			showHeadRightView();
		} else if (mWebView.canGoBack()) { //是否还能返回
			mWebView.goBack();
		} else {
			super.onActivityBackPressed();
		}
		// Always reports the event as handled, including when the activity back was invoked.
		return true;
	}

	@Override
	public void onClick(View v) {
		if (v == mBtnSelectAll) {
			// Selects all when any question is unselected. For example 3 of 10 selected leads to
			// selectAll() and a count of 10, while 10 of 10 leads to deSelectAll() and a count of
			// 0. The page then reports the real count through setSelectCount.
			if (selectedQuesCount < examQuesCount) {
				mWebView.loadUrl("javascript:selectAll();");
				mBtnSelectAll.setChecked(true);
                selectedQuesCount = examQuesCount;
			} else {
				mWebView.loadUrl("javascript:deSelectAll();");
				mBtnSelectAll.setChecked(false);
				selectedQuesCount = 0;
			}
		} else if (v == mBtnAnswer) {
			mBtnAnswer.setChecked(!mBtnAnswer.isChecked());
			mWebView.loadUrl("javascript:toggleAnswer(" + mBtnAnswer.isChecked() + ");");
			hideStructrueLayout();
		} else if (v == mBtnCollection) {

			// Ignores taps while an add or delete is pending, so only one collection request is
			// ever in flight.
			if (isCollecting) {
				return;
			}
			
			// Flips the checkbox first and sends the matching request. The error handlers put the
			// previous state back.
			mBtnCollection.setChecked(!mBtnCollection.isChecked());
			if (mBtnCollection.isChecked()) {

				requestAddCollection();
			} else {
				requestDeleteCollection();
			}
			isCollecting = true;
			hideStructrueLayout();
		}
	}

	@Override
	public void onTimeout(CloudWebView webView) {
		// A timeout and a load error both restart the paper-detail request and the preview page,
		// including in favourites mode.
		mContentView.showLoadingView();
		requestPaperDetail();
		requestPaperPreview(false, mSubject);
	}

	@Override
	public void onError(CloudWebView webView) {

		mContentView.showLoadingView();
		requestPaperDetail();
		requestPaperPreview(false, mSubject);
	}


	private void showHeadRightView() {
		headView.getRightTextView().setVisibility(View.VISIBLE);
	}
	private void hideHeadRightView() {
		headView.getRightTextView().setVisibility(View.GONE);
	}
	/**
	 * 试卷预览
	 * @param showAnswer
	 * @param subject
	 */
	private void requestPaperPreview(Boolean showAnswer,int subject) {

		// The page gets readOnly from the Callback. showAnswer is always false from the callers in
		// this fragment.
		boolean readOnly = mCallback.getIsReadOnly();
		String uid = mCallback.getTeacherID();
		String id = mCallback.getPaperId();
		long currentTimes = System.currentTimeMillis();
		Map map = Maps.hashMapBuilder().put("uid",Utils.emptyConverter(uid)).put("id",Utils.emptyConverter(id))
				.put("subject",Utils.emptyConverter(String.valueOf(subject)))
				.put("key", "YOUR_APP_KEY")//key
				.put("showAnswer",String.valueOf(showAnswer))
				.put("readOnly",String.valueOf(readOnly))
				.put("ts",Utils.emptyConverter("" + currentTimes)).build();

		// The signature covers the same fields and values that are then placed in the query
		// string. ts is the current time in milliseconds.
		String sign = Utils.sign(map);
		String url = Requests.getInstance().getServer(false) + "/app/page/exam/preview?uid=" + uid + "&id=" + id
				+ "&subject=" + subject + "&ts=" + currentTimes + "&key=YOUR_APP_KEY&sign=" + sign
				+ "&showAnswer=" + showAnswer + "&readOnly=" + readOnly;

		mWebView.loadUrlWithCookie(url);;
		
	}
	//查询试卷是否是收藏试卷的接口
	private void requestSeekPaperIsCollection() {

		if (null != mRequestSeekPaperIsCollection) {
			mRequestSeekPaperIsCollection.cancel();
		}

		// Fixes the type sent by all collection requests before the first check runs.
		collectionType = 1;
		Requests.add(mRequestSeekPaperIsCollection = Requests.getInstance().seekPaperIsCollection(mCallback.getTeacherID(), String.valueOf(collectionType), mCallback.getPaperId(),
						new Response.ResponseListener<JSONObject>() {
							@Override
							public void onErrorResponse(VolleyError error) {
								mRequestSeekPaperIsCollection.cancel();
								mBtnCollection.setChecked(false);
								onNetWorkError(error, getActivity(), LoginActivity.class);
							}

							@Override
							public void onResponse(JSONObject response) {
								int code = response.optInt("code");
								// Codes 1 and 2 mean the paper is already a favourite. Any other
								// code, or a failure, leaves the button unchecked.
								if (code == 1 || code == 2) {
									mBtnCollection.setChecked(true);
								} else {
									onErrorResponse(null);
								}
							}
						}));
	}

	private void requestDeleteCollection() {
		if (null != mRequestDeleteCollection) {
			mRequestDeleteCollection.cancel();
		}

		Requests.add(mRequestDeleteCollection = Requests.getInstance().deleteCollection(mCallback.getTeacherID(), String.valueOf(collectionType), mCallback.getPaperId(),String.valueOf(mCallback.getSubject()),
						new Response.ResponseListener<JSONObject>() {
							@Override
							public void onErrorResponse(VolleyError error) {
								mRequestDeleteCollection.cancel();
								isCollecting = false;
								mBtnCollection.setChecked(true);
								onNetWorkError(error, getActivity(), LoginActivity.class);
							}

							@Override
							public void onResponse(JSONObject response) {
								int code = response.optInt("code");
								// Code 2 succeeds but also shows the server message. The button
								// stays unchecked and the removal toast follows.
								if (code == 1 || code == 2) {
									if (code == 2) {
										String msg = response.optString("msg");
										CloudToast.create(getActivityContext(), msg, 3500).show();

									}
									isCollecting = false;
									mBtnCollection.setChecked(false);
									CloudToast.create(getActivityContext(), getString(R.string.assignment_paper_collection_delete), 3500).show();
								} else {

									String msg = response.optString("msg");
									if (!TextUtils.isEmpty(msg)) {
										CloudToast.create(getActivityContext(), msg, 3500).show();
									}
									onErrorResponse(null);
								}
							}
						}));

	}

	private void requestAddCollection() {
		if (null != mRequestAddCollection) {
			mRequestAddCollection.cancel();
		}

		Requests.add(mRequestAddCollection = Requests.getInstance().addCollection(mCallback.getTeacherID(), String.valueOf(collectionType), mCallback.getPaperId(), String.valueOf(mCallback.getSubject()),
						new Response.ResponseListener<JSONObject>() {
							@Override
							public void onErrorResponse(VolleyError error) {
								mRequestAddCollection.cancel();
								isCollecting = false;
								mBtnCollection.setChecked(false);
								onNetWorkError(error, getActivity(), LoginActivity.class);
							}

							@Override
							public void onResponse(JSONObject response) {
								int code = response.optInt("code");
								// The button was already checked by onClick, so success only
								// clears the pending flag and confirms with a toast.
								if (code == 1 || code == 2) {
									if (code == 2) {
										String msg = response.optString("msg");
										CloudToast.create(getActivityContext(), msg, 3500).show();

									}
									isCollecting = false;
									CloudToast.create(getActivityContext(), getString(R.string.assignment_paper_collection_success), 3500).show();
								} else {
									String msg = response.optString("msg");
									if (!TextUtils.isEmpty(msg)) {
										CloudToast.create(getActivityContext(), msg, 3500).show();
									}
									onErrorResponse(null);
								}
							}
						}));
	}


	// 试卷详情
	private void requestPaperDetail() {
		if (null != mRequestPaperDetail) {
			mRequestPaperDetail.cancel();
		}
		String uid = String.valueOf(mCallback.getUserID());
		// Codes 1 and 2 pass the whole response to requestAnalysis. Other codes show any message
		// and fall through to the error handler, which shows the error view.
		Requests.add(mRequestPaperDetail = Requests.getInstance().getPapersDetail(uid, String.valueOf(mCallback.getSubject()),
						mCallback.getPaperId(), new Response.ResponseListener<JSONObject>() {
							@Override
							public void onErrorResponse(VolleyError error) {
								mContentView.showErrorView();
								mRequestPaperDetail.cancel();
								onNetWorkError(error, getActivity(), LoginActivity.class);
							}

							@Override
							public void onResponse(JSONObject response) {
								int code = response.optInt("code");
								if (code == 1 || code == 2) {
									if (code == 2) {
										String msg = response.optString("msg");
										CloudToast.create(getActivityContext(), msg, 3500).show();
									}
									requestAnalysis(response);

								} else {
									String msg = response.optString("msg");
									if (!TextUtils.isEmpty(msg)) {
										CloudToast.create(getActivityContext(), msg, 3500).show();
									}
									onErrorResponse(null);
								}
							}
						}));
	}

	private void requestAnalysis(JSONObject response) {

		// Reads "quests" (question objects by id) and "detail" (title, questionCount,
		// groupTitleList and questionTable). The list is rebuilt from scratch each time.
		JSONObject quests = response.optJSONObject("quests");
		JSONObject detail = response.optJSONObject("detail");
		String paperName = detail.optString("title");
		headView.setTitle(paperName, 3, paperName.length() - 4);
		qCount = 0;
		mTotalPoint = 0;
		// Every question starts counted as selected, matching the checked select-all button.
		examQuesCount = detail.optInt("questionCount");
		selectedQuesCount = examQuesCount;

		JSONObject question_table = detail.optJSONObject("questionTable");
		JSONArray group_title_list = detail.optJSONArray("groupTitleList");
		if (mPaperDetails != null) {
			mPaperDetails.clear();
		} else {
			mPaperDetails = new ArrayList<>();
		}
		// position is always the index of the entry just added. For group A with 2 questions and
		// group B with 1, the indices are 0 A (id "1"), 1 and 2 for A's questions, 3 B (id "2")
		// and 4 for B's question.
		int position = -1;
		int _id = 0;
		for (int j = 0; j < group_title_list.length(); j++) {
			position++;
			_id++;
			String key = group_title_list.optString(j);
            PaperDetail paperDetail = new PaperDetail(String.valueOf(_id), key, "0",
					0,-1);
			mPaperDetails.add(paperDetail);
			JSONArray value;//questions of same type
			try {
				// A group title missing from questionTable throws here. Only that group's
				// questions are skipped, and its header is still kept.
				value = (JSONArray) question_table.get(key);
				for (int i = 0; i < value.length(); i++) {
					position++;
					JSONObject json_ = value.optJSONObject(i);
					String id = json_.optString("id");
					PaperDetail paperDetail_ = new PaperDetail(id, "", String.valueOf(_id), 0,-1);
					mPaperDetails.add(paperDetail_);
					// Passes the 1-based number within the group and the list index, so the
					// placeholder at that index can be replaced in place.
					requestPaperQuestionDetails(quests, id, String.valueOf(_id), examQuesCount, i + 1, position);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

		}

	}

	private void requestPaperQuestionDetails(JSONObject quests, String qid, String parentid, int qusetionCount, int number, int position) {
		// Builds the real entry from the quests map without a network call, and converts the HTML
		// content to plain text for the row label.
		JSONObject question = quests.optJSONObject(qid);
		String content = question.optString("content");
		content = new Html2Text().getText(content);
		int type = question.optInt("type");

        int point = 0;
		// Types 1, 2 and 3 score 3 points, type 9 scores 10 and every other type scores 0. For
		// example two type-1 questions and one type-9 question total 16.
		if (type != 1 && type != 2 && type != 3) {
			if (type == 9) {
				point = 10;
			}
		} else {
			point = 3;
		}


		// Line breaks are removed so each label stays one line after its number, for example
		// "2.Solve for x".
		if (!TextUtils.isEmpty(content))//"\r", and "\n"
			content = content.replaceAll("\r", "").replaceAll("\n", "");

		PaperDetail paperDetail_ = new PaperDetail(qid, number + "." + content, String.valueOf(parentid), point, type);
		mTotalPoint += point;
		// The placeholder at position keeps the list order and lengths unchanged while the label,
		// points and type are filled in.
		mPaperDetails.set(position, paperDetail_);

		qCount++;

		// Once the last question is filled in, the content view appears, firstInit clears and the
		// adapter receives the finished list. If fewer than questionCount questions are filled in,
		// none of this happens.
		if (qCount == qusetionCount) {
			mContentView.showContentView();
			firstInit = false;
			mTreeListViewAdapter.setNodes(mPaperDetails, 0);//initialize list
			// show title text
			mStructureTitle.setText(getApplicationContext().
					getString(R.string.assignment_paper_structure_title,mTotalPoint,qusetionCount));
		}

	}

	@Override
	public void onRightViewClick(TextView view) {
		showOrHideStructrueLayout();
	}

	/*
	 * Java Script Interface Do not obfuscate this class or methods!
	 */
	@JavascriptInterface
	public void publishPreview() {
		//checkout is preview
		mUiHandler.post(new Runnable() {
			@Override
			public void run() {
				// Called from the page's bridge thread, so all view work is posted to the UI
				// thread. The WebView fades out, the controls are hidden, and it fades back in
				// over 300 ms.
				ObjectAnimator animator = ObjectAnimator.ofFloat(mWebView, "alpha", 1f,0f);
				animator.start();
				animator.addListener(new AnimatorListenerAdapter() {
					@Override
					public void onAnimationEnd(Animator animation) {
						mRadioGroupLayout.setVisibility(View.GONE);
						hideHeadRightView();
						ObjectAnimator animator = ObjectAnimator.ofFloat(mWebView, "alpha", 0f,1f);
						animator.setDuration(300);
						animator.start();
					}
				});
				// Set at once rather than at the animation's end, so a back press during the fade
				// already calls the page's goBack().
				mIsPreview = true;
			}
		});
	}

	/*
	 * Java Script Interface Do not obfuscate this class or methods!
	 */
	@JavascriptInterface
	public void setSelectCount(final int count) {
		mUiHandler.post(new Runnable() {
			@Override
			public void run() {
				// Keeps the native select-all button in line with the selection made inside the
				// page.
				selectedQuesCount = count;
				//checkout is selecall
				if (count < examQuesCount) {
					mBtnSelectAll.setChecked(false);
				} else {
					mBtnSelectAll.setChecked(true);
				}
			}
		});
	}


	/*
	 * Java Script Interface Do not obfuscate this class or methods!
	 */
	@JavascriptInterface
	public void publish(final String[] qids) {
		mUiHandler.post(new Runnable() {
			@Override
			public void run() {
		// An empty or missing selection only shows a toast and does not leave the page.
		if (qids == null || qids.length == 0) {
			CloudToast.create(getActivityContext(), getString(R.string.assignment_no_exercise_paper), 3500).show();
		} else {
			if (mQuestionIdList != null) {
				mQuestionIdList.clear();
			}
			mQuestionIdList.addAll(Arrays.asList(qids));

			mTotalPoint = 0;

			List<PaperDetail> paperDeatils = new ArrayList<>();

			for (int i = 0; i < mPaperDetails.size(); i++) {

				PaperDetail paperDetail = mPaperDetails.get(i);
				String id = paperDetail.get_id();

				// Group entries always go into the result, typed with the type of their first
				// child. The result is ordered like mPaperDetails, so each group comes before its
				// chosen questions.
				if (paperDetail.getParentId().equals("0")) {
					for (int j = 0; j < mPaperDetails.size(); j++) {
						String parentid = mPaperDetails.get(j).getParentId();
						if (id.equals(parentid)) {
							paperDetail.setType(mPaperDetails.get(j).getType());
							break;
						}
					}
					paperDeatils.add(paperDetail);
				}

				// Adds a question once per matching id and adds its points. For example choosing a
				// 3-point and a 10-point question sends a total of 13.
				for (String qid : mQuestionIdList) {
					int point = paperDetail.getPoint();

					if (qid.equals(id)) {
						mTotalPoint += point;
						paperDeatils.add(paperDetail);
					}
				}
			}
			// The total and list must be handed over before the publish screen is opened.
			mCallback.setPaperPoint(mTotalPoint);
			mCallback.setPaperDetailList(paperDeatils);
			mCallback.showPublishPaperFragment(AssignmentsPreviewPaperFragment.this);
		}
			}
		});
	}

	// show or hide animation
	private void onShowLayout(final View layout) {
		// Skips the call while a show animation is still running, and returns early if the panel
		// is already visible.
		Animation before = layout.getAnimation();
		// animation playing sets for the over again
		if (before == null || !before.hasStarted() || before.hasEnded()) {
			layout.setAnimation(null);
			if (layout.getVisibility() != View.VISIBLE) {
				layout.setVisibility(View.VISIBLE);
			} else {
				return;
			}
			Animation fadeIn = AnimationUtils.loadAnimation(getActivityContext(), R.anim.in_fade);
			fadeIn.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					layout.clearAnimation();
					layout.setVisibility(View.VISIBLE);
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}
			});
			Animation slideIn = AnimationUtils.loadAnimation(getActivityContext(),
					R.anim.in_right);
			// false lets the slide and the fade each keep their own interpolator. The fade's end
			// listener clears the animation.
			AnimationSet set = new AnimationSet(false);
			set.addAnimation(slideIn);
			set.addAnimation(fadeIn);
			layout.startAnimation(set);
		}
	}

	public void onHideLayout(final View layout) {
		// Does nothing if the panel is not visible. Otherwise the panel becomes GONE only when the
		// fade-out ends, so it stays visible while it slides out.
		if (layout.getVisibility() != View.VISIBLE) {
			return;
		}
		Animation fadeOut = AnimationUtils.loadAnimation(getActivityContext(), R.anim.out_fade);
		fadeOut.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				layout.clearAnimation();
				layout.setVisibility(View.GONE);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}
		});
		Animation slideOut = AnimationUtils.loadAnimation(getActivityContext(),
				R.anim.out_right);
		AnimationSet set = new AnimationSet(false);
		set.addAnimation(slideOut);
		set.addAnimation(fadeOut);
		layout.startAnimation(set);
	}
}
