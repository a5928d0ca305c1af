/*
 * Shows homework report figures for one learner, one subject at a time, inside a host activity
 * that must implement Callback. onFragmentResume inflates the content and calls initData. For role
 * 5, a children request runs first and picks the first child; then the accessible-subjects request
 * fills the sliding tabs and loads the report of the first subject. Each report row then fetches
 * its own history to draw a two-line chart. The learner ID in childID, the role in mRole and the
 * pending request fields are shared by all these steps; onFragmentPause cancels every pending
 * request, and the next resume rebuilds the views and reloads from the start.
 */
package com.zendeza.cloud.ui;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.android.ycl.volley.Request;
import com.android.ycl.volley.Response;
import com.android.ycl.volley.VolleyError;
import com.zendeza.cloud.R;
import com.zendeza.cloud.model.Children;
import com.zendeza.cloud.model.StudentHistoryReport;
import com.zendeza.cloud.model.StudentTermReport;
import com.zendeza.cloud.model.Subject;
import com.zendeza.cloud.model.User;
import com.zendeza.cloud.request.Requests;
import com.zendeza.cloud.util.DateUtils;
import com.zendeza.cloud.util.TimeUtils;
import com.zendeza.cloud.util.Utils;
import com.zendeza.cloud.view.CheckedRelativeLayout;
import com.zendeza.cloud.view.CloudToast;
import com.zendeza.cloud.view.ContentView;
import com.zendeza.cloud.view.HeadView;
import com.zendeza.cloud.view.SwipeRefreshLayout;
import com.zendeza.cloud.view.chartview.Axis;
import com.zendeza.cloud.view.chartview.AxisValue;
import com.zendeza.cloud.view.chartview.Line;
import com.zendeza.cloud.view.chartview.LineChart;
import com.zendeza.cloud.view.chartview.PointValue;
import com.zendeza.cloud.widgets.SlideInUnderneathAnimation;
import com.zendeza.cloud.widgets.SlideOutUnderneathAnimation;
import com.zendeza.cloud.widgets.SlidingTabLayout;
import com.zendeza.common.util.Lists;
import com.zendeza.common.util.Maps;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Listens to its own tabs, pull-to-refresh, the error view's retry, the head view's right icon and
 * the selector overlay; the left-icon callback does nothing.
 */
public class HomeworkStudentReportFragment extends CloudFragment implements SwipeRefreshLayout.OnRefreshListener, SlidingTabLayout.OnTabChangeListener,
		ContentView.ContentListener, HeadView.HeadRightViewClickListener, View.OnClickListener, HeadView.HeadLeftViewClickListener {
	private static final String TAG = "HomeworkStudentReportFragment";
	private View mEmptyView;
	private ContentView mContentView;
	private SlidingTabLayout mSlidingTab;
	private ListView mListView;
	/**
	 * Latest request of each kind, kept so that a new call of the same kind or onFragmentPause can
	 * cancel it; the error handlers set them back to null.
	 */
	private Request mSubjectsRequest;
	private Request mReportRequest;
	/**
	 * Most recent history request from any row; each row's own request is kept in its ViewHolder.
	 */
	private Request mHistoryRequest;
	private Request mChildrenRequest;
	/**
	 * Every history request started since the last pause, so onFragmentPause can cancel all rows'
	 * requests and not just the latest; it grows by one per row bind or range click until then.
	 */
	private final List<Request> mHistoryRequests = Lists.newArrayList();
	/**
	 * Set only after a successful subject load; onTabChanged and onRefresh read it by tab index.
	 */
	private SubjectTabList mTabList;
	private Callback mCallback;
	private reportAdapter mAdapter;
	private SwipeRefreshLayout mSwipeRefreshLayout;
	/**
	 * Children of the current user for role 5, refilled in place on each children response; index
	 * 0 is the default selection.
	 */
	private List<Children.Children_> mChildrens = Lists.newArrayList();
	/**
	 * ID sent with every subject, report and history request: for role 2 it is overwritten with
	 * the user's own ID before each request, for role 5 it comes from the chosen child.
	 */
	private String childID = "";
	private LinearLayout home_select_layout;
	private int mRole;
	private ImageView logoView;
	private TextView tip_1;
	private TextView tip_2;
	private TextView createView;
	private TextView joinView;
	private HeadView headView;
	private LinearLayout llLayout;
	private RadioGroup radioGroup;
	/**
	 * Slide animations of the child selector, created only for role 5; onRightViewClick and
	 * close_selectlayout depend on that setup.
	 */
	private SlideOutUnderneathAnimation slideOutUnderneathAnim;
	private SlideInUnderneathAnimation slideInUnderneathAnim;
	/**
	 * Content inflated into the root on each resume, kept so the next resume can remove the old
	 * copy first.
	 */
	private View mContainerView;

	public static HomeworkStudentReportFragment newInstance() {
		return new HomeworkStudentReportFragment();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Fails at once when the host lacks Callback, so later code uses mCallback without null
		// checks.
		if (activity instanceof Callback) {
			mCallback = (Callback) activity;
		} else {
			throw new IllegalArgumentException("The container activity should implement the HomeworkStudentReportFragment#Callback.");
		}
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_homework_report, container, false);
	}

	@Override
	public void onFragmentResume() {
		super.onFragmentResume();
		mRole = mCallback.getRole();
		headView = findView(R.id.head_view);
		LinearLayout rootView = findView(R.id.root);
		// Resume can run many times; removing the last inflated copy keeps one content view in the
		// root instead of stacking them.
		if (mContainerView != null) {
			rootView.removeView(mContainerView);
		}
		mContainerView = LayoutInflater.from(getActivityContext()).inflate(R.layout.fragment_homework_student_report, rootView, false);
		rootView.addView(mContainerView);

		mSlidingTab = (SlidingTabLayout) mContainerView.findViewById(R.id.sliding_tab_layout);
		mListView = (ListView) mContainerView.findViewById(R.id.list_view);
		mContentView = (ContentView) mContainerView.findViewById(R.id.content);
		mEmptyView = mContainerView.findViewById(R.id.layout_no_report);

		mSlidingTab.setOnTabChangeListener(this);
		mContentView.setContentListener(this);
		mSwipeRefreshLayout = (SwipeRefreshLayout) mContainerView.findViewById(R.id.swipe_refresh_layout);
		mSwipeRefreshLayout.setOnRefreshListener(this);

		// Only role 5 gets the child selector, its head-view icon and the overlay that closes it.
		if (mRole == 5) {
			home_select_layout = findView(R.id.home_select_layout);
			llLayout = findView(R.id.llLayout);
			radioGroup = findView(R.id.radioGroup);
			headView.setRightIcon(R.drawable.ic_tv_selectoption, false);
			headView.setRightViewClickListener(this);
			llLayout.setOnClickListener(this);
			slideOutUnderneathAnim = new SlideOutUnderneathAnimation(home_select_layout);
			slideInUnderneathAnim = new SlideInUnderneathAnimation(home_select_layout);
		}

		// Every resume reloads from scratch, since onFragmentPause cancelled whatever was pending.
		initData();
	}

	@Override
	public void onFragmentPause() {
		// Cancels every outstanding request, each row's history request included through
		// mHistoryRequests; clearing that list afterwards lets it start empty on the next resume.
		if (mReportRequest != null) {
			mReportRequest.cancel();
		}
		if (mChildrenRequest != null) {
			mChildrenRequest.cancel();
		}
		if (mHistoryRequest != null) {
			mHistoryRequest.cancel();
		}
		for (Request r : mHistoryRequests) {
			r.cancel();
		}
		mHistoryRequests.clear();
		if (mSubjectsRequest != null) {
			mSubjectsRequest.cancel();
		}
	}

	@Override
	public boolean onFragmentBackPressed() {
		super.onActivityBackPressed();
		return true;
	}

	/**
	 * Role 5 must choose a child before subjects can be asked for, so it starts at the children
	 * request; every other role goes straight to subjects.
	 */
	private void initData() {
		mContentView.showLoadingView();
		if (mRole == 5) {
			requestChildren();
		} else {
			getAccessibleSubjects();
		}
	}

	/**
	 * Loads the current user's children; on success it picks the first child, loads subjects for
	 * it and builds the selector, and on an empty list it shows the empty view with a retry.
	 */
	private void requestChildren() {
		if (mChildrenRequest != null) {
			mChildrenRequest.cancel();
		}
		// The same timestamp goes into the signed map and into the request, so the signature
		// covers the value that is sent.
		final long currentTimes = System.currentTimeMillis();
		final Map<String, String> maps = Maps.<String, String>hashMapBuilder()
				.put("parentID", Utils.emptyConverter(String.valueOf(mCallback.getUserID())))
				.put("ts", Utils.emptyConverter("" + currentTimes))
				.put("key", "APP_KEY_PLACEHOLDER")
				.build();
		String sign = Utils.sign(maps);
		Requests.add(mChildrenRequest = Requests.getInstance().getChildrenRequest(String.valueOf(mCallback.getUserID()),
				sign,
				currentTimes,
				new Response.ResponseListener<JSONObject>() {
					@Override
					public void onErrorResponse(VolleyError error) {
						// A failure shows the error view, whose retry runs initData, and clears
						// the field so the next call has nothing to cancel.
						mContentView.showErrorView();
						mChildrenRequest.cancel();
						mChildrenRequest = null;
						onNetWorkError(error, HomeworkStudentReportFragment.this.getActivity(), LoginActivity.class);
					}

					@Override
					public void onResponse(JSONObject response) {
						int code = response.optInt("code");
						// Codes 1 and 2 both count as success; code 2 also shows the server
						// message before the data is used.
						if (code == 2 || code == 1) {
							if (code == 2) {
								final String msg = response.optString("msg");
								CloudToast.create(getActivityContext(), msg, 2000).show();
							}
							Children mChildren = Utils.jsonToolGetObject(response.toString(), Children.class);
							if (mChildrens != null)
								mChildrens.clear();
							else
								mChildrens = new ArrayList<>();
							for (Children.Children_ c : mChildren.children) mChildrens.add(c);
							if(mChildrens == null || mChildrens.size() == 0) {
								displayEmptyView();
								mEmptyView.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										requestChildren();
									}
								});
							} else {
								// The first child is selected by default: its ID drives the
								// following requests and its nickname becomes the head view's
								// right text.
								childID = mChildrens.get(0).id;
								headView.setRightText("" + mChildrens.get(0).userNickName);
								mContentView.showLoadingView();
								getAccessibleSubjects();
								// The selector is rebuilt after each successful children load, one
								// radio button per child.
								initChildrenLayout();
							}
						} else {
							// Any other code shows its message, if it has one, and then takes the
							// same path as a network error, with a null error.
							final String msg = response.optString("msg");
							if (!TextUtils.isEmpty(msg)) {
								CloudToast.create(getActivityContext(), msg, 3500).show();
							}
							onErrorResponse(null);
						}
					}
				}));
	}

	/**
	 * Loads the subjects the learner can access and turns them into tabs; a non-empty result goes
	 * on to load the report of the first tab.
	 */
	private void getAccessibleSubjects() {
		if (mSubjectsRequest != null) {
			mSubjectsRequest.cancel();
		}
		// Starts the refresh spinner unless a pull gesture already started it.
		if (!mSwipeRefreshLayout.isRefreshing()) {
			mSwipeRefreshLayout.setRefreshing(true);
		}
		// For role 2 the learner is the user, so the user's own ID replaces childID before the
		// request.
		if (mRole == 2) {
			childID = String.valueOf(mCallback.getUserID());
		}
		Requests.add(mSubjectsRequest = Requests.getInstance().studentToGetAccessibleSubjects(childID,
				new Response.ResponseListener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						int code = response.optInt("code");
						if (code == 2 || code == 1) {
							if (code == 2) {
								final String msg = response.optString("msg");
								CloudToast.create(getActivityContext(), msg, 2000).show();
							}
							// Returns before touching views when they are missing; this check
							// comes after the toast, so the message still shows.
							if (mListView == null || mContentView == null || mSwipeRefreshLayout == null) {
								return;
							}
							List<Subject> mSubjects = Lists.newArrayList();
							JSONArray subjects = response.optJSONArray("subjects");
							mSwipeRefreshLayout.setRefreshing(false);
							mContentView.showContentView();
							// No subjects: tabs hidden, empty view shown, and tapping it retries
							// this request.
							if (subjects == null || subjects.length() <= 0) {
								mSlidingTab.setVisibility(View.GONE);
								displayEmptyView();
								mEmptyView.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										getAccessibleSubjects();
									}
								});
							} else {
								mSwipeRefreshLayout.setVisibility(View.VISIBLE);
								mEmptyView.setVisibility(View.GONE);
								mSlidingTab.setVisibility(View.VISIBLE);
								// The try wraps the whole loop, so a failing item stops parsing,
								// and the subjects parsed before it are still shown.
								try {
									for (int i = 0; i < subjects.length(); i++) {
										Subject mSubject = new Subject(subjects.optJSONObject(i));
										mSubjects.add(mSubject);
									}
								} catch (Exception e) {
									e.printStackTrace();
								}
								mTabList = new SubjectTabList(mSubjects);
								// Tabs are rebuilt with index 0 selected, which matches the first
								// subject whose report is loaded next.
								mSlidingTab.setTabTitle(mTabList, 0);
								if (mTabList.size() > 0) {
									getDetailReport(mTabList.mList.get(0).mId);
								}
							}
						} else {
							final String msg = response.optString("msg");
							if (!TextUtils.isEmpty(msg)) {
								CloudToast.create(getActivityContext(), msg, 3500).show();
							}
							onErrorResponse(null);
						}
					}

					@Override
					public void onErrorResponse(VolleyError error) {
						// Unlike the children error, this also stops the spinner; the error view's
						// retry restarts from initData.
						mSwipeRefreshLayout.setRefreshing(false);
						mContentView.showErrorView();
						mSubjectsRequest.cancel();
						mSubjectsRequest = null;
						onNetWorkError(error, HomeworkStudentReportFragment.this.getActivity(), LoginActivity.class);
					}
				}));
	}

	/**
	 * Loads the term reports for one subject and binds them to a new adapter; called for the first
	 * tab, on tab change, on refresh and from the empty view's retry.
	 */
	private void getDetailReport(final String subId) {
		// Stores the child and subject in the host, so the host holds what is currently shown.
		if (mRole == 5) {
			mCallback.setSelectChildID(childID);
		}
		mCallback.setReportSubjectId(subId);
		// Cancels the previous report request, so a quick tab switch leaves only one pending.
		if (mReportRequest != null) {
			mReportRequest.cancel();
		}
		if (!mSwipeRefreshLayout.isRefreshing()) {
			mSwipeRefreshLayout.setRefreshing(true);
		}
		if (mRole == 2) {
			childID = String.valueOf(mCallback.getUserID());
		}
		Requests.add(mReportRequest = Requests.getInstance().studentToGetReportForSubject(childID, subId, new Response.ResponseListener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				int code = response.optInt("code");
				if (code == 2 || code == 1) {
					if (code == 2) {
						final String msg = response.optString("msg");
						CloudToast.create(getActivityContext(), msg, 2000).show();
					}
					List<StudentTermReport> stuReports = Lists.newArrayList();
					JSONArray reports = response.optJSONArray("reports");
					// With no reports the list area is hidden behind the empty view; tapping it
					// asks again for the same subId.
					if (reports == null || reports.length() == 0) {
						displayEmptyView();
						mEmptyView.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								getDetailReport(subId);
							}
						});
					} else {
						// A failing item ends the loop; reports parsed before it are still shown.
						try {
							for (int i = 0; i < reports.length(); i++) {
								StudentTermReport report = new StudentTermReport(reports.getJSONObject(i));
								stuReports.add(report);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
						mSwipeRefreshLayout.setVisibility(View.VISIBLE);
						mEmptyView.setVisibility(View.GONE);
						mSlidingTab.setVisibility(View.VISIBLE);
						if (mListView == null || mContentView == null || mSwipeRefreshLayout == null) {
							return;
						}
						// A new adapter per response; its getView starts the history request of
						// every row as the row is bound.
						mAdapter = new reportAdapter(stuReports, subId);
						mListView.setAdapter(mAdapter);
						mSwipeRefreshLayout.setRefreshing(false);
					}
				} else {
					final String msg = response.optString("msg");
					if (!TextUtils.isEmpty(msg)) {
						CloudToast.create(getActivityContext(), msg, 3500).show();
					}
					onErrorResponse(null);
				}
			}

			@Override
			public void onErrorResponse(VolleyError error) {
				// A report error only stops the spinner and passes the error on; the content
				// already shown stays.
				mSwipeRefreshLayout.setRefreshing(false);
				mReportRequest.cancel();
				mReportRequest = null;
				onNetWorkError(error, HomeworkStudentReportFragment.this.getActivity(), LoginActivity.class);
			}
		}));
	}

	/**
	 * Requests history points for one row's subject, term and time range, and draws them into that
	 * row's chart. count is passed through unchanged; every call in the adapter sends an empty
	 * string.
	 */
	private void getHistoryReport(String subject, String count, String startTime, String endTime, String term, final ViewHolder holder) {
		if (holder.mHistoryRequest != null) {
			holder.mHistoryRequest.cancel();
		}
		if (mRole == 2) {
			childID = String.valueOf(mCallback.getUserID());
		}
		// The request is stored in the row, in mHistoryRequest and in mHistoryRequests, so it can
		// be cancelled per row, as the latest one, or together with all others at pause.
		Requests.add(holder.mHistoryRequest = mHistoryRequest = Requests.getInstance().studentToGetSubjectHistoryData(childID, subject, count, startTime, endTime, term, new Response.ResponseListener<JSONObject>() {

			@Override
			public void onResponse(JSONObject response) {
				int code = response.optInt("code");
				if (code == 2 || code == 1) {
					if (code == 2) {
						final String msg = response.optString("msg");
						CloudToast.create(getActivityContext(), msg, 2000).show();
					}
					List<StudentHistoryReport> dataList = Lists.newArrayList();
					try {
						// A missing history array makes length() throw inside the try, so the list
						// stays empty and displayCharts leaves the chart unchanged.
						JSONArray jsonArray = response.optJSONArray("history");
						for (int i = 0; i < jsonArray.length(); i++) {
							StudentHistoryReport aData = new StudentHistoryReport(jsonArray.optJSONObject(i));
							dataList.add(aData);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					if (mListView == null || mContentView == null) {
						return;
					}
					displayCharts(dataList, holder);
				} else {
					final String msg = response.optString("msg");
					if (!TextUtils.isEmpty(msg)) {
						CloudToast.create(getActivityContext(), msg, 3500).show();
					}
					onErrorResponse(null);
				}
			}

			@Override
			public void onErrorResponse(VolleyError error) {
				// Only the row's field is cleared; the entry in mHistoryRequests stays until the
				// next pause.
				if (holder.mHistoryRequest != null) {
					holder.mHistoryRequest.cancel();
				}
				holder.mHistoryRequest = null;
				onNetWorkError(error, HomeworkStudentReportFragment.this.getActivity(), LoginActivity.class);
			}
		}));
		mHistoryRequests.add(mHistoryRequest);
	}

	@Override
	public void onTabChanged(int preIndex, int selectIndex) {
		getDetailReport(mTabList.mList.get(selectIndex).mId);
	}

	@Override
	public void onErrorClick(View view) {
		initData();
	}

	@Override
	public void onLeftViewClick(TextView view) {
	}

	@Override
	public void onRefresh() {
		getDetailReport(mTabList.mList.get(mSlidingTab.getSelectIndex()).mId);
	}

	/**
	 * Adapts the subject list to tab titles; a tab index maps straight to mList, which
	 * onTabChanged and onRefresh also read.
	 */
	public class SubjectTabList implements SlidingTabLayout.TabList {

		private List<Subject> mList;

		public SubjectTabList(List<Subject> list) {
			mList = list;
		}

		@Override
		public String get(int index) {
			String mName;
			Subject subject = mList.get(index);
			if (subject != null) {
				mName = subject.mName;
				// For role 2, names of four or more characters are cut to the characters at
				// indexes 2 and 3: "ABCDEF" becomes "CD", while "ABC" stays whole.
				if (mRole == 2 && mName.length() >= 4) {
					mName = mName.substring(2, 4);
				}
			} else {
				// A null entry gives an empty title instead of failing.
				mName = "";
			}
			return mName;
		}

		@Override
		public int size() {
			return mList.size();
		}

	}

	/**
	 * One term report per row for the subject in mSubjectId; binding a row fills its figures,
	 * wires its four range buttons and starts its history chart.
	 */
	public class reportAdapter extends BaseAdapter {
		private List<StudentTermReport> mList;
		/**
		 * The "0" default is always replaced by the constructor.
		 */
		private String mSubjectId = "0";

		public reportAdapter(List<StudentTermReport> list, String subjectId) {
			mList = list;
			mSubjectId = subjectId;
		}

		@Override
		public int getCount() {
			return mList.size();
		}

		@Override
		public Object getItem(int position) {
			return mList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			final StudentTermReport stuReport = mList.get(position);
			final String subjectId = mSubjectId;
			ViewHolder vh;
			// A new row inflates its views and caches them in a ViewHolder set as its tag; a
			// recycled row reuses that holder, together with its last history request.
			if (convertView == null) {
				vh = new ViewHolder();
				convertView = LayoutInflater.from(getActivityContext()).inflate(R.layout.list_item_homework_student_report_new, parent, false);
				vh.mTimeAxis = (TextView) convertView.findViewById(R.id.tv_time_axis);
				vh.mUnfinishTimes = (TextView) convertView.findViewById(R.id.tv_unfinish_times);
				vh.mAverageScore = (TextView) convertView.findViewById(R.id.tv_average_score);
				vh.mErrorNum = (TextView) convertView.findViewById(R.id.tv_error_number);
				vh.mAverageTime = (TextView) convertView.findViewById(R.id.tv_average_time);
				vh.mLastTenTimes = (CheckedRelativeLayout) convertView.findViewById(R.id.crl_last_ten_times);
				vh.mLastMonth = (CheckedRelativeLayout) convertView.findViewById(R.id.crl_last_one_month);
				vh.mLastTwoMonth = (CheckedRelativeLayout) convertView.findViewById(R.id.crl_last_two_month);
				vh.mLastTerm = (CheckedRelativeLayout) convertView.findViewById(R.id.crl_last_term);
				vh.mLineChart = (LineChart) convertView.findViewById(R.id.line_chart);
				vh.mMoreErrorInfo = (TextView) convertView.findViewById(R.id.tv_more_error_info);
				convertView.setTag(vh);
			} else {
				vh = (ViewHolder) convertView.getTag();
			}

			vh.mTimeAxis.setText(stuReport.termName);
			// The unfinished count is total minus completed, both parsed from strings: total "10"
			// and completed "7" show 3 of 10. A non-numeric value throws NumberFormatException.
			vh.mUnfinishTimes.setText(getString(R.string.unfinish_times,
					Integer.valueOf(stuReport.assignTotal) - Integer.valueOf(stuReport.assignComplete), stuReport.assignTotal));
			vh.mAverageScore.setText(getString(R.string.average_score, Utils.displayAverageScore(stuReport.avgScore)));
			vh.mErrorNum.setText(getString(R.string.error_assignment_num, stuReport.questionWrong, stuReport.questionTotal));
			vh.mAverageTime.setText(Utils.displayAverageTime(stuReport.avgDuration));
			vh.mMoreErrorInfo.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// The wrong-note screen opens only when permissionCheck returns false; the
					// term is handed to the host first.
					if (!Utils.permissionCheck(getActivityContext(), mCallback.getCurrentUser(), 2, true)) {
						mCallback.setReportTerm(stuReport.term);
						mCallback.showStudentWrongNoteFragment(HomeworkStudentReportFragment.this);
					}
				}
			});
			// Each row asks for its history as soon as it is bound, using the first range with
			// check state 0. Each call to getHistoryReport cancels the previous history request
			// of the same row holder, so every row keeps its own request live.
			getHistoryReport(subjectId, "", "" + getDaysMills(TimeUtils.getTermEnd(stuReport.term), 7),
					"" + getDaysMills(TimeUtils.getTermEnd(stuReport.term), 0),
					stuReport.term, vh);
			// Range state 0 is checked to match the seven-day request just started for this row.
			refreshState(0, vh);
			// Listeners capture this holder, so a click redraws the chart of the row it was
			// clicked in.
			final ViewHolder clickHolder = vh;
			// State 0 asks for the seven days up to the clamp point, which is the earlier of now
			// and the term end.
			vh.mLastTenTimes.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					refreshState(0, clickHolder);
					getHistoryReport(subjectId, "", "" + getDaysMills(TimeUtils.getTermEnd(stuReport.term), 7),
							"" + getDaysMills(TimeUtils.getTermEnd(stuReport.term), 0),
							stuReport.term, clickHolder);
				}
			});

			// States 1, 2 and 3 ask for one, two and six months before that same clamp point,
			// through getDateMills.
			vh.mLastMonth.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					refreshState(1, clickHolder);
					getHistoryReport(subjectId, "", "" + getDateMills(TimeUtils.getTermEnd(stuReport.term), 1),
							"" + getDateMills(TimeUtils.getTermEnd(stuReport.term), 0),
							stuReport.term, clickHolder);
				}
			});

			vh.mLastTwoMonth.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					refreshState(2, clickHolder);
					getHistoryReport(subjectId, "", "" + getDateMills(TimeUtils.getTermEnd(stuReport.term), 2),
							"" + getDateMills(TimeUtils.getTermEnd(stuReport.term), 0),
							stuReport.term, clickHolder);
				}
			});

			vh.mLastTerm.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					refreshState(3, clickHolder);
					getHistoryReport(subjectId, "", "" + getDateMills(TimeUtils.getTermEnd(stuReport.term), 6),
							"" + getDateMills(TimeUtils.getTermEnd(stuReport.term), 0),
							stuReport.term, clickHolder);
				}
			});
			return convertView;
		}

	}

	/**
	 * Per-row view cache kept as the row's tag; one instance follows the row through recycling,
	 * along with its pending history request.
	 */
	class ViewHolder {
		TextView mTimeAxis;
		TextView mUnfinishTimes;
		TextView mAverageScore;
		TextView mErrorNum;
		TextView mAverageTime;
		CheckedRelativeLayout mLastTenTimes;
		CheckedRelativeLayout mLastMonth;
		CheckedRelativeLayout mLastTwoMonth;
		CheckedRelativeLayout mLastTerm;
		LineChart mLineChart;
		TextView mMoreErrorInfo;
		Request mHistoryRequest;
	}

	/**
	 * Draws two lines for the history list, completed count and right count. The list is read from
	 * its end, so its last item becomes x = 0; the Y-axis top is rounded up to a multiple of the
	 * chart's Y line count.
	 */
	private void displayCharts(List<StudentHistoryReport> list, ViewHolder holder) {
		// Empty or null data leaves the chart as it was last drawn.
		if (list == null || list.size() == 0 || holder == null) {
			return;
		}
		int Y_Lines = holder.mLineChart.getYAxisLinesCount();
		int numValues = list.size();
		int maxYvalue = 0;

		List<PointValue> totalValues = new ArrayList<>();
		List<PointValue> correctValues = new ArrayList<>();
		List<AxisValue> xAxisValues = new ArrayList<>();
		List<AxisValue> yAxisValues = new ArrayList<>();

		for (int i = 0; i < numValues; ++i) {
			int total = Integer.valueOf(list.get(list.size() - 1 - i).mCompleteCount);
			int correct = Integer.valueOf(list.get(list.size() - 1 - i).mRightCount);
			// Only completed counts set the Y maximum.
			if(total > maxYvalue) {
				maxYvalue = total;
			}
			totalValues.add(new PointValue(i, total));
			correctValues.add(new PointValue(i, correct));
		}

		// Rounds up to the next multiple of Y_Lines: with 5 lines, a maximum of 13 becomes 15,
		// while 15 stays 15.
		if(maxYvalue % Y_Lines != 0) {
			maxYvalue = (maxYvalue / Y_Lines + 1) * Y_Lines;
		}
		// Keep the Y axis non-empty when all counts are zero
		if(maxYvalue == 0) {
			maxYvalue = Y_Lines;
		}

		for (int i = 0; i < numValues; ++i) {
			// X labels use the same reversed order, so each date sits under its own pair of
			// points; mAssignTime must parse as a long.
			long assignTime = Long.valueOf(list.get(list.size() - 1 - i).mAssignTime);
			String time = DateUtils.getDateStr(assignTime, DateUtils.FORMATOR_MD_1);
			xAxisValues.add(new AxisValue(i).setLabel(time));
		}

		// One Y label per whole number from 0 to the maximum inclusive, so a maximum of 15 gives
		// 16 labels; values under 10 get a leading space, so 7 shows as " 7".
		for (int i = 0; i <= maxYvalue; i++) {
			yAxisValues.add(new AxisValue(i).setLabel(i < 10 ? " " + i : (i + "")));
		}

		Line totalLine = new Line(totalValues);
		Line correctLine = new Line(correctValues);
		totalLine.setColor(getResources().getColor(R.color.chart_blue_line));
		totalLine.setOuterPointColor(getResources().getColor(R.color.chart_blue_point));
		totalLine.setInnerPointColor(Color.WHITE);
		totalLine.setGradientStartColor(getResources().getColor(R.color.chart_blue_gradient_start));
		totalLine.setGradientEndColor(getResources().getColor(R.color.chart_blue_gradient_end));
		totalLine.setInnerPointRadius(2.5f);
		totalLine.setOuterPointRadius(4.5f);
		totalLine.setStrokeWidth(2);

		correctLine.setColor(getResources().getColor(R.color.chart_green_line));
		correctLine.setOuterPointColor(getResources().getColor(R.color.chart_green_point));
		correctLine.setInnerPointColor(Color.WHITE);
		correctLine.setGradientStartColor(getResources().getColor(R.color.chart_green_gradient_start));
		correctLine.setGradientEndColor(getResources().getColor(R.color.chart_green_gradient_end));
		correctLine.setInnerPointRadius(2.5f);
		correctLine.setOuterPointRadius(4.5f);
		correctLine.setStrokeWidth(2);

		List<Line> lines = new ArrayList<>();
		lines.add(totalLine);
		lines.add(correctLine);

		Axis axisX = new Axis();
		Axis axisY = new Axis();
		axisX.setName(getString(R.string.axis_date));
		axisX.setTextColor(getResources().getColor(R.color.text_tertiary));
		axisX.setLineColor(getResources().getColor(R.color.background_divider));
		axisX.setValues(xAxisValues);
		axisY.setValues(yAxisValues);
		axisY.setTextColor(getResources().getColor(R.color.text_tertiary));
		axisY.setLineColor(getResources().getColor(R.color.background_divider));
		axisY.setName(getString(R.string.axis_num));

		// postInvalidate requests a redraw, and it may be called from outside the UI thread.
		holder.mLineChart.setLines(lines);
		holder.mLineChart.setXAxis(axisX);
		holder.mLineChart.setYAxis(axisY);
		holder.mLineChart.postInvalidate();
	}

	/**
	 * Days are counted back from whichever is earlier, now or the given date.
	 */
	private static long getDaysMills(Date startDate, int days) {
		// Example: when the term end is still ahead, now is used, and days 7 gives the same time
		// of day seven days earlier; when the term end has passed, counting starts from the term
		// end.
		Calendar cal = Calendar.getInstance();
		Date nowDate = cal.getTime();
		cal.setTime(nowDate.before(startDate) ? nowDate : startDate);
		// On GregorianCalendar, adding to DAY_OF_WEEK moves by whole days like DAY_OF_MONTH and
		// rolls into earlier months as needed, so -7 is one week back.
		cal.add(Calendar.DAY_OF_WEEK, -days);
		Date date = cal.getTime();
		return date.getTime();
	}

	/**
	 * Same clamping as getDaysMills, but counted back in months; number 0 returns the clamp point
	 * itself, which is the end of every range.
	 */
	private long getDateMills(Date startDate, int number) {
		Calendar cal = Calendar.getInstance();
		Date nowDate = cal.getTime();
		cal.setTime(nowDate.before(startDate) ? nowDate : startDate);
		// Calendar keeps the day in range: one month back from the 31st lands on the last day of a
		// shorter previous month.
		cal.add(Calendar.MONTH, -number);
		Date date = cal.getTime();
		return date.getTime();
	}

	/**
	 * Checks exactly one of the four range buttons for positions 0 to 3 (ten times, one month, two
	 * months, term) and unchecks the rest; any other value unchecks all four.
	 */
	private void refreshState(int position, ViewHolder holder) {
		if (position == 0) {
			holder.mLastTenTimes.setChecked(true);
		} else {
			holder.mLastTenTimes.setChecked(false);
		}

		if (position == 1) {
			holder.mLastMonth.setChecked(true);
		} else {
			holder.mLastMonth.setChecked(false);
		}

		if (position == 2) {
			holder.mLastTwoMonth.setChecked(true);
		} else {
			holder.mLastTwoMonth.setChecked(false);
		}

		if (position == 3) {
			holder.mLastTerm.setChecked(true);
		} else {
			holder.mLastTerm.setChecked(false);
		}
	}

	/**
	 * Swaps the list area for the empty view and fills its texts; callers set the empty view's
	 * click listener afterwards, so each caller decides what a tap retries.
	 */
	private void displayEmptyView() {
		mSwipeRefreshLayout.setVisibility(View.GONE);
		mEmptyView.setVisibility(View.VISIBLE);
		// The role is read again from the host here, not taken from the value stored at resume.
		mRole = mCallback.getRole();
		logoView = (ImageView) mEmptyView.findViewById(R.id.logo);
		tip_1 = (TextView) mEmptyView.findViewById(R.id.tip_1);
		tip_2 = (TextView) mEmptyView.findViewById(R.id.tip_2);
		createView = (TextView) mEmptyView.findViewById(R.id.create);
		joinView = (TextView) mEmptyView.findViewById(R.id.join);
		// This listener moves the host's pager to item 1 and saves 2 under
		// "extra-args-swap-position" in the shared preferences.
		createView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				((MainActivity) getActivity()).mTabViewPager.getViewPager().setCurrentItem(1);
				getActivity().getSharedPreferences("com.zendeza.cloud", 0).edit().putInt("extra-args-swap-position", 2).apply();
			}
		});
		createView.setVisibility(View.GONE);
		// Role 2 appends the login_student string to the nickname; other roles show the nickname
		// alone.
		if (mRole == 2) {
			tip_1.setText(mCallback.getNickName() + getString(R.string.login_student));
		} else {
			tip_1.setText(mCallback.getNickName());
		}
		tip_2.setText(R.string.class_myreport_tips);
		createView.setVisibility(View.GONE);
		joinView.setVisibility(View.GONE);

	}

	@Override
	public void onRightViewClick(TextView view) {
		if (home_select_layout.getVisibility() == View.VISIBLE) {
			close_selectlayout();
		} else {
			if (slideOutUnderneathAnim.isEnd && slideInUnderneathAnim.isEnd) {
				slideInUnderneathAnim.setDirection(3).animate();
				// llLayout is shown together with the panel, and tapping it closes the panel
				// through onClick.
				llLayout.setVisibility(View.VISIBLE);
			}
		}
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.llLayout) {
			close_selectlayout();
		}
	}

	/**
	 * Rebuilds one radio button per child; checking one switches childID, updates the head text,
	 * closes the selector and reloads subjects for that child.
	 */
	private void initChildrenLayout() {
		// Clears the buttons of an earlier load so the children are not listed twice.
		radioGroup.removeAllViews();//初始化
		int size = mChildrens.size();
		selectLayoutHeight(size);
		for (int i = 0; i < size; i++) {
			LayoutInflater mInflater = LayoutInflater.from(getActivityContext());
			RadioButton rb = (RadioButton) mInflater.inflate(R.layout.item_home_select_radiobutton, radioGroup, false);
			final Children.Children_ children = mChildrens.get(i);
			rb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(CompoundButton buttonView,
				                             boolean isChecked) {
					// Only the newly checked button acts; the button being unchecked also fires,
					// with false, and is ignored.
					if (isChecked) {
						childID = children.id;
						headView.setRightText(children.userNickName + "");
						close_selectlayout();
						mContentView.showLoadingView();
						getAccessibleSubjects();
					}
				}
			});
			rb.setText(mChildrens.get(i).userNickName);
			radioGroup.addView(rb);
		}

	}

	/**
	 * 根据孩子个数设置当前选择框的高度,当小孩个数不少于7时,设置高度为300dp
	 */
	public void selectLayoutHeight(int size) {
		// Example: 3 children give 150 dp and 6 give 300 dp, and 7 or more stay at 300 dp; the dp
		// value goes through Utils.dip2px.
		ViewGroup.LayoutParams lp = home_select_layout.getLayoutParams();
		if (size < 7) {
			lp.height = Utils.dip2px(getActivityContext(), (float) Math.floor(size * 50));
		} else {
			lp.height = Utils.dip2px(getActivityContext(), (float) Math.floor(300));
		}
	}

	/**
	 * Closes only if the panel is showing and no slide is running, so a call during an animation
	 * does nothing.
	 */
	private void close_selectlayout() {
		if (home_select_layout.getVisibility() == View.VISIBLE) {
			if (slideInUnderneathAnim.isEnd && slideOutUnderneathAnim.isEnd) {
				slideOutUnderneathAnim.setDirection(3).animate();
				llLayout.setVisibility(View.GONE);
			}
		}

	}

	/**
	 * Contract the host activity must implement, which onAttach enforces. The setters hand the
	 * current child, subject and term to the host, and showStudentWrongNoteFragment asks it to
	 * open the wrong-note screen for this fragment.
	 */
	public interface Callback {
		void showStudentWrongNoteFragment(HomeworkStudentReportFragment fragment);

		int getRole();

		long getUserID();

		void setReportTerm(String term);

		User getCurrentUser();

		void setReportSubjectId(String subjectId);

		void setSelectChildID(String string);

		String getNickName();
	}
}
