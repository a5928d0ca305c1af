/*
 * Shows a report screen for one prepared exercise: the exercise name, its creation time, and a
 * grid of numbered question cells whose count comes from the filter the host supplies. The host
 * activity must implement Callback, which onAttach enforces, and every piece of data is pulled
 * through it. Each resume rebuilds the grid from the host's current filter. Tapping a cell asks
 * the host to open that question. initData is a separate loader that fetches a general report and
 * handles its status codes and errors. Pausing cancels any request still pending.
 */
package com.zendeza.cloud.ui.prepare;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.TextView;

import com.android.ycl.volley.Request;
import com.android.ycl.volley.Response;
import com.android.ycl.volley.VolleyError;
import com.zendeza.cloud.R;
import com.zendeza.cloud.request.Requests;
import com.zendeza.cloud.ui.CloudFragment;
import com.zendeza.cloud.ui.LoginActivity;
import com.zendeza.cloud.ui.prepare.model.PrepareFilter;
import com.zendeza.cloud.util.DateUtils;
import com.zendeza.cloud.util.Utils;
import com.zendeza.cloud.view.CloudToast;
import com.zendeza.cloud.view.ContentView;
import com.zendeza.cloud.view.HeadView;

import org.json.JSONObject;

public class PrepareArrangementFragment extends CloudFragment implements
		View.OnClickListener, HeadView.HeadLeftViewClickListener {
	public static final String TAG = "PrepareArrangementFragment";

	public static PrepareArrangementFragment newInstance() {
		PrepareArrangementFragment fragment = new PrepareArrangementFragment();
		return fragment;
	}

	private Callback mCallback;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		// Precondition: the host must implement Callback or attaching throws, so later uses of
		// mCallback can rely on it being set.
		if (!(activity instanceof Callback)) {
			throw new IllegalArgumentException(
					"The container activity should implement the PrepareArrangementFragment#Callback.");
		}

		this.mCallback = (Callback) activity;
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_prepare_arrangement_report,
				container, false);
	}

	private ContentView mContentView;
	private TextView mTvDueTime;

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		HeadView headView = findView(R.id.head_view);
		headView.setLeftViewClickListener(this);
		mContentView = findView(R.id.content);
		TextView tv_homeName = findView(R.id.tv_general_report_homename);// 课程名
		mTvDueTime = findView(R.id.tv_prepare_reoprt_duetime);// 创建时间
		// The name is read once, when the view is created, and is not refreshed on resume.
		String homeName = mCallback.getExerciseName();
		tv_homeName.setText(homeName);
		mGridView = findView(R.id.teacherreport_analysislist);
	}

	private long creat_time;
	private PrepareFilter.PrepareFilter_ mPrepareFilter;

	@Override
	public void onFragmentResume() {
		super.onFragmentResume();
		initTimeAndData();
	}

	private GridView mGridView;

	/**
	 * createTime and quesCount arrive as strings and are parsed here, so a null or non-numeric
	 * value throws NumberFormatException; for example quesCount "12" yields a grid of twelve cells
	 * labelled 1 to 12.
	 */
	private void initTimeAndData() {
		mPrepareFilter = mCallback.getPrepareFilter();
		creat_time = Long.parseLong(mPrepareFilter.createTime);

		mTvDueTime.setText("创建时间："
				+ DateUtils.getDateStr(creat_time, DateUtils.FORMATOR_YMDHM));
		// 添加题总数
		int quesCount = Integer.parseInt(mPrepareFilter.quesCount);
		GeneralReportAdapter mGeneralReportAdapter = new GeneralReportAdapter(
				quesCount);
		mGridView.setAdapter(mGeneralReportAdapter);
		mGridView.setOnItemClickListener(new gridViewOnItemClickListener());
		// The content is shown straight away because the grid needs only the local filter, not a
		// network reply.
		mContentView.showContentView();
	}

	private Request mRequest;

	@Override
	public void onFragmentPause() {
		// Cancelling on pause stops a late reply from driving views that are no longer in front.
		if (mRequest != null) {
			mRequest.cancel();
		}
	}

	/**
	 * Shows the loading view, then cancels any earlier request so only one report request is
	 * outstanding; the error view's retry calls this method again.
	 */
	private void initData() {
		mContentView.showLoadingView();
		if (mRequest != null) {
			mRequest.cancel();
		}
		Requests.add(
				mRequest = Requests.getInstance().getPrepareGeneralReport(
						mCallback.getUserID(), mCallback.getExerciseID(),
						new Response.ResponseListener<JSONObject>() {
							@Override
							public void onErrorResponse(VolleyError error) {
								mContentView.showErrorView();
								mContentView
										.setContentListener(new ContentView.ContentListener() {
											@Override
											public void onErrorClick(View v) {
												initData();
											}
										});
								onNetWorkError(error, getActivity(),
										LoginActivity.class);
							}

							@Override
							public void onResponse(JSONObject response) {
								PrepareReport mGeneralReport = (PrepareReport) Utils
										.jsonToolGetObject(
												response.toString(),
												PrepareReport.class);
								int code = mGeneralReport.code;
								// Codes 1 and 2 are accepted. Any other code toasts the server
								// message for 3.5 s if it is non-empty and then takes the error
								// path; code 2 also toasts its message, for 2 s.
								if (code != 2 && code != 1) {
									String msg = response.optString("msg");
									if (!TextUtils.isEmpty(msg)) {
										CloudToast
												.create(getActivityContext(),
														msg, 3500).show();
									}
									// Passing null reuses the error path, so a rejected reply
									// shows the same error view and retry action as a network
									// failure.
									onErrorResponse(null);
									return;
								} else if (code == 2) {
									String msg = response.optString("msg");
									CloudToast.create(getActivityContext(),
											msg, 2000).show();
								}
							}
						}));
	}

	@Override
	public void onClick(View v) {

	}

	@Override
	public void onLeftViewClick(TextView v) {
		onFragmentBackPressed();

	}

	public interface Callback {

		String getExerciseName();

		PrepareFilter.PrepareFilter_ getPrepareFilter();

		String getExerciseID();

		String getUserID();

		void showSingleUserQuestionFragment(
				PrepareArrangementFragment currentFragment,
				String questionNo,
				String exerciseID,
				String from);

		String getTeacherAssignmentID();

		void setQuestion(PrepareReport.Questions questions);

		SpannableString getStuCompletion();

		long getStartTime();

		long getDueTime();

		void setStartTime(long startTime);

		void setDueTime(long dueTime);

		String getExerciseDueDate();

		void setAllCount(String string);
	}

	/**
	 * Back is handed to the activity's back handling, and true reports the event as consumed.
	 */
	@Override
	public boolean onFragmentBackPressed() {
		super.onActivityBackPressed();
		return true;
	}

	static class ViewHolder {
		TextView reportNumber;
	}

	/**
	 * Holds only a count: there are no item objects, so getItem returns null and each cell shows
	 * its position plus one.
	 */
	private class GeneralReportAdapter extends BaseAdapter {
		int questionCount;

		public GeneralReportAdapter(int questioncount) {
			this.questionCount = questioncount;
		}

		@Override
		public int getCount() {
			return questionCount;
		}

		@Override
		public Object getItem(int i) {
			return null;
		}

		@Override
		public long getItemId(int i) {
			return i;
		}

		@Override
		public View getView(int i, View view, ViewGroup viewGroup) {
			Context context = viewGroup.getContext();
			ViewHolder vh;
			// Recycled cells keep their ViewHolder in the tag, so the inflate and lookup run only
			// for new views.
			if (view == null) {
				vh = new ViewHolder();
				view = LayoutInflater.from(context).inflate(
						R.layout.view_grid_item_prepare_arrange, viewGroup,
						false);

				vh.reportNumber = (TextView) view
						.findViewById(R.id.item_tv_general_number);

				view.setTag(vh);
			} else {
				vh = (ViewHolder) view.getTag();
			}

			vh.reportNumber.setText(String.valueOf((i + 1)));

			return view;
		}
	}

	private class gridViewOnItemClickListener implements
			AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> adapterView, View view, int i,
				long l) {

			// Positions start at 0 and question numbers at 1, so the third cell (i = 2) sends "3",
			// together with a fixed tag naming this list as the source.
			mCallback.showSingleUserQuestionFragment(
					PrepareArrangementFragment.this,
					String.valueOf((i + 1)),
					mCallback.getExerciseID(),
					"teacher_preparelist");
		}
	}
}
