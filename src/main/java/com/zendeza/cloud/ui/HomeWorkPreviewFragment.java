/*
 * Shows a homework question or a whole published assignment in a JavaScript-enabled web view, with
 * a tool bar that can delete the current question or toggle whether it is selected. The host
 * activity must implement Callback, which supplies the question list, the current position, the
 * tool mode and the publish data, and takes back changes to the position, the list and the
 * selection. Each time the fragment resumes, initData re-reads that state and loads either a
 * signed question-detail URL or preview HTML fetched over the network. Page scripts call back
 * through goBack and goToQuestion.
 */
package com.zendeza.cloud.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.CheckedTextView;
import android.widget.RelativeLayout;

import com.android.ycl.volley.Request;
import com.android.ycl.volley.Response;
import com.android.ycl.volley.VolleyError;
import com.android.ycl.volley.image.Image;
import com.zendeza.cloud.CloudApplication;
import com.zendeza.cloud.R;
import com.zendeza.cloud.model.Single;
import com.zendeza.cloud.request.Requests;
import com.zendeza.cloud.util.Utils;
import com.zendeza.cloud.view.CheckedRelativeLayout;
import com.zendeza.cloud.view.CloudDialog;
import com.zendeza.cloud.view.CloudWebView;
import com.zendeza.cloud.view.ContentView;
import com.zendeza.common.util.Lists;
import com.zendeza.common.util.Maps;

import java.util.List;
import java.util.Map;

/**
 * The JavaScript lint warning is suppressed because the web view runs scripts and exposes this
 * fragment to them as cloudApp.
 */
@SuppressLint("SetJavaScriptEnabled")
public class HomeWorkPreviewFragment extends CloudFragment implements
		ContentView.ContentListener, CloudWebView.WebListener,
		View.OnClickListener {
	public static final String TAG = "HomeWorkPreviewFragment";
	/**
	 * Index into mAllSingleList of the question on screen, shared by toolViewStatus, the select
	 * toggle and delete.
	 */
	private int mPosition = 0;

	private String json;

	private Request mRequest;
	private String subject;
	private ContentView mContentView;
	private CloudWebView mWebView;

	/**
	 * Starts empty, so toolViewStatus matches nothing before the first initData replaces this with
	 * the callback's list.
	 */
	private List<Single> mAllSingleList = Lists.newArrayList();

	private CheckedRelativeLayout mCheckedRelativeLayout;
	private Callback mCallback;
	private String idx;
	private RelativeLayout mToolLayout;
	private CheckedTextView mToolView;

	/**
	 * Tool mode from the callback: "delete" and "check" show the tool bar and drive clicks and
	 * back navigation, and any other value hides the bar.
	 */
	private String mTool;

	/**
	 * Contract the host activity must meet; onAttach rejects any activity that does not implement
	 * it.
	 */
	public interface Callback {

		List<Single> getAllSingleList();

		void setAllSingleList(List<Single> allSingleList);

		int getPosition();

		void setPosition(int position);

		String getPublishJson();

		Map<String, Single> getSingleQuestions();

		boolean getIsSingle();

		long getUserID();

		String getShowTool();

		void showAssignmentsSinglePreviewFragment(
				HomeWorkPreviewFragment publishSinglePreviewFragment);

		<T> void addQuestion(T question);

		void showAssignmentsPreviewFragment(
				HomeWorkPreviewFragment publishSinglePreviewFragment);

		<T> void removeQuestion(T question);

		int getSubject();

	}

	public static HomeWorkPreviewFragment newInstance() {
		return new HomeWorkPreviewFragment();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		if (!(activity instanceof Callback))
			throw new IllegalArgumentException();
		mCallback = (Callback) activity;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	@Nullable
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_report_single_question,
				container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		mContentView = findView(R.id.content);
		mContentView.setContentListener(this);

		mWebView = findView(R.id.content_content);
		mWebView.setJavaScriptEnabled(true).setWebListener(this)
				.setSupportZoom(false).setDefaultTextEncodingName("UTF-8");

		// Page scripts reach goBack and goToQuestion under the name cloudApp, and on API 17 and
		// above only @JavascriptInterface methods are callable.
		mWebView.addJavascriptInterface(this, "cloudApp");
		mWebView.setWebViewClient(new CloudWebView.CloudWebViewClient() {

		});
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			final WebSettings ws = mWebView.getSettings();
			// Lets an HTTPS page load some HTTP subresources on Lollipop and above, where mixed
			// content is otherwise blocked.
			ws.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
		}
		mCheckedRelativeLayout = findView(R.id.checked_relativelayout);
		mCheckedRelativeLayout.setOnClickListener(this);

		mToolLayout = findView(R.id.tool_layout);
		mToolView = findView(R.id.tool_ct);

		mWebView.setWebChromeClient(new CloudWebView.CloudWebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				// The loading view stays up until the page reports full progress.
				if (newProgress == 100) {
					mContentView.showContentView();
				}
			}
		});

		mWebView.setWebViewClient(new CloudWebView.CloudWebViewClient() {

		});
	}

	@Override
	public void onFragmentPause() {
		if (mRequest != null)
			mRequest.cancel();
	}

	/**
	 * Shows the loading view, then cancels any pending preview request so only the latest response
	 * can load into the web view; onErrorClick reuses this as the retry path outside
	 * single-question mode.
	 */
	private void initUrl() {
		mContentView.showLoadingView();
		if (mRequest != null)
			mRequest.cancel();
		String userID = mCallback.getUserID() + "";
		// idx is the 1-based question number and json the publish data, both set in initData,
		// which must run before this call.
		mRequest = Requests.getInstance().getPreviewData(idx, subject, json,
				userID, new Response.ResponseListener<String>() {

					@Override
					public void onErrorResponse(VolleyError error) {
						mContentView.showErrorView();
						onNetWorkError(error, getActivity(),
								LoginActivity.class);
					}

					@Override
					public void onResponse(String response) {
						// Uses the server address as the base URL so that relative links in the
						// returned HTML resolve against the server.
						mWebView.loadDataWithBaseURL(Requests.getInstance()
								.getServer(false), response, "text/html",
								"UTF-8", null);
					}
				});
		Requests.add(mRequest);

	}

	@JavascriptInterface
	public void goBack() {
		// JavaScript interface methods run on a WebView background thread, so the work is posted
		// to the UI thread before touching views.
		mUiHandler.post(new Runnable() {

			@Override
			public void run() {
				onFragmentBackPressed();
			}
		});

	}

	/**
	 * 前往某题
	 */
	@JavascriptInterface
	public void goToQuestion(final String questionId) {
		mUiHandler.post(new Runnable() {

			@Override
			public void run() {
				toolViewStatus(questionId);
			}
		});

	}

	/**
	 * Only in "check" mode: finds the question whose id is qid, moves mPosition to it and mirrors
	 * its mIsCheck on the checkbox. For example, ids [a, b, c] with qid "b" give mPosition 1. An
	 * unknown id changes nothing.
	 */
	private void toolViewStatus(String qid) {
		if (mTool.equals("check")) {
			for (int i = 0; i < mAllSingleList.size(); i++) {
				Single single = mAllSingleList.get(i);
				if (single.mId.equals(qid)) {
					mPosition = i;
					if (single.mIsCheck) {
						mCheckedRelativeLayout.setChecked(true);
					} else {
						mCheckedRelativeLayout.setChecked(false);
					}
					return;
				}
			}
		} else {
			return;
		}
	}

	@Override
	public boolean onFragmentBackPressed() {
		// Picks where back leads from the tool mode, and always reports the press as handled.
		if (mTool.equals("delete")) {
			mCallback.showAssignmentsPreviewFragment(this);
		} else if (mTool.equals("check")) {
			mCallback.showAssignmentsSinglePreviewFragment(this);
		} else {
			super.onActivityBackPressed();
		}
		return true;
	}

	@Override
	public void onFragmentResume() {
		super.onFragmentResume();
		// Reloading on every resume picks up any change the host made to the position, list or
		// mode while this fragment was hidden.
		initData();
	}

	/**
	 * 初始化预览单题
	 */
	private void initSingleQuestion() {
		long ts = System.currentTimeMillis();
		// The same uid, key, header and ts values are signed here and sent again in the query
		// string below, so the two must stay in step.
		Map<String, String> params = Maps.<String, String> hashMapBuilder()
				.put("uid", String.valueOf(mCallback.getUserID()))
				.put("key", "op_guangdong_android")
				.put("header", "true")
				.put("ts",
						Utils.emptyConverter(ts + ""))
				.build();
		final String sign = Utils.sign(params);
		// Takes the question id from the callback's list at mPosition, not from mAllSingleList.
		final String url = Requests.getInstance().getServer(false)
				+ "/wap/ques/detail/"
				+ mCallback.getAllSingleList().get(mPosition).mId + "/"
				+ mCallback.getSubject() + "?key=op_guangdong_android" + "&sign="
				+ sign + "&uid=" + mCallback.getUserID() + "&header=true" + "&ts="
				+ ts;
		mWebView.loadUrl(url, ((CloudApplication) CloudApplication
				.getInstance()).getHeaders());
	}

	private void initData() {
		mPosition = mCallback.getPosition();
		mAllSingleList = mCallback.getAllSingleList();
		mTool = mCallback.getShowTool();
		// The position falls out of range once the list shrinks, for example to position 0 of an
		// empty list, so the fragment leaves.
		if (mPosition >= mAllSingleList.size())
			onFragmentBackPressed();
		else {
			// Converts to a 1-based number: position 2 gives "3".
			idx = mPosition + 1 + "";
			subject = mCallback.getSubject() + "";
			json = mCallback.getPublishJson();
			mTool = mCallback.getShowTool();
			if (mTool.equals("delete")) {
				mToolLayout.setVisibility(View.VISIBLE);
			} else if (mTool.equals("check")) {
				mToolLayout.setVisibility(View.VISIBLE);
				mToolView.setBackgroundResource(R.drawable.bg_choose_third);
				toolViewStatus(mAllSingleList.get(mPosition).mId);
			} else {
				mToolLayout.setVisibility(View.GONE);
			}
			if (mCallback.getIsSingle()) {
				initSingleQuestion();
			} else {
				initUrl();
			}
		}

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Image.getInstance().getRequestQueue().cancelAll(TAG);
	}

	@Override
	public void onErrorClick(View view) {
		// initUrl shows the loading view by itself, but initSingleQuestion does not, so single
		// mode shows it here first.
		if (mCallback.getIsSingle()) {
			mContentView.showLoadingView();
			initSingleQuestion();
		} else {
			initUrl();
		}

	}

	@Override
	public void onTimeout(CloudWebView webView) {
		mWebView.stopLoading();
		mContentView.showErrorView();
	}

	@Override
	public void onError(CloudWebView webView) {
		mContentView.showErrorView();
	}

	@Override
	public void onClick(View v) {
		// Clicks do nothing unless the mode is "delete" or "check".
		if (v == mCheckedRelativeLayout) {
			if (mTool.equals("delete")) {
				onManageDeleteClick();
			} else if (mTool.equals("check")) {
				onManagerSelectClick();
			}
		}
	}

	/**
	 * 点击选择
	 */
	private void onManagerSelectClick() {
		Single s = mAllSingleList.get(mPosition);
		// The checkbox state, not s.mIsCheck, decides the direction, and the flag, checkbox and
		// host selection are changed together.
		if (mCheckedRelativeLayout.isChecked()) {
			s.mIsCheck = false;
			mCheckedRelativeLayout.setChecked(false);
			mCallback.removeQuestion(s);
		} else {
			s.mIsCheck = true;
			mCheckedRelativeLayout.setChecked(true);
			mCallback.addQuestion(s);
		}
		
	}

	/**
	 * 点击删除
	 */
	public void onManageDeleteClick() {
		final CloudDialog cloudDialog = new CloudDialog(getActivityContext(),
				CloudDialog.ButtonStyle.OK_CANCEL,
				getString(R.string.confirm_to_delete_qustions), null, null,
				new CloudDialog.OnButtonClickListener() {

					@Override
					public void positiveClicked() {
						// Guards against the position falling out of range between opening the
						// dialog and confirming it.
						if (mPosition < mAllSingleList.size()) {
							Single s = mAllSingleList.get(mPosition);
							mCallback.removeQuestion(s);
							// Moves back one step so the previous question is shown. Deleting
							// index 2 of 4 gives position 1. Deleting index 0 keeps 0, which then
							// shows the former second question.
							mCallback.setPosition((mPosition > 0) ? mPosition - 1
									: mPosition);
							mAllSingleList.remove(s);
							mCallback.setAllSingleList(mAllSingleList);
							// initData re-reads the new position and list and reloads. Once the
							// host has no selected questions left, the fragment navigates back
							// instead.
							if (mCallback.getSingleQuestions().size() > 0) {
								initData();
							} else {
								onFragmentBackPressed();
							}
						}
					}

					@Override
					public void negativeClicked() {

					}
				});
		cloudDialog.show();
	}
}
