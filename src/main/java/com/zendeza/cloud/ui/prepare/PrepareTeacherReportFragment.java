/*
 * Shows a teacher's report on one prepare exercise and lets the teacher open per-question and
 * completion details. On each resume it reads the start and due times from the host activity's
 * Callback and shows the due time. It then requests the general report from the server and fills a
 * grid with one cell per question, showing its index and wrong count. The host must implement
 * Callback, which supplies every id and handles all navigation to other fragments. The fragment
 * also has a path that posts a new start or due date behind a blocking saving dialog. Pending
 * requests and the saving dialog are cancelled on pause.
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
import com.zendeza.cloud.model.HomeTrack_Teacher;
import com.zendeza.cloud.request.Requests;
import com.zendeza.cloud.ui.CloudFragment;
import com.zendeza.cloud.ui.LoginActivity;
import com.zendeza.cloud.util.Utils;
import com.zendeza.cloud.view.CloudDialog;
import com.zendeza.cloud.view.CloudToast;
import com.zendeza.cloud.view.ContentView;
import com.zendeza.cloud.view.HeadView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class PrepareTeacherReportFragment extends CloudFragment implements
		View.OnClickListener, HeadView.HeadLeftViewClickListener {

	public static final String TAG = "PrepareTeacherReportFragment";

	private ContentView mContentView;
	private TextView mTvDueTime;
	private View mRlCompletion;
	/**
	 * Start and due times in epoch milliseconds, copied from the Callback on every resume by
	 * initTime.
	 */
	private long due_time;
	private long start_time;
	private long creat_time;
	private CloudDialog mCloudPushDialog;
	private Callback mCallback;

	/**
	 * Copies of the times taken at resume, kept beside due_time and start_time.
	 */
	private long mSetDueTime;
	private CloudDialog mCloudDialog;
	private Request mRequest;
	/**
	 * Five ints from Calendar: year, zero-based month, day of month, 24-hour hour, minute.
	 */
	private int[] timeInfo;
	private long  mSetStartTime;

	/**
	 * Kept so a newer time update cancels an older one still in flight.
	 */
	private Request mRequestUpdateTime;

	public static PrepareTeacherReportFragment newInstance() {
		return new PrepareTeacherReportFragment();
	}

	/**
	 * Replaced with a new list on each successful report; the grid's item listener reads this
	 * field by position, so it must stay the same list the adapter shows.
	 */
	private List<PrepareReport.Questions> questions = new ArrayList<PrepareReport.Questions>();

	public interface Callback {
		String getUserID();

		HomeTrack_Teacher.HomeTrack_Teacher_ getHomeTrack_Teacher_();

		String getExerciseID();

		String getExerciseName();

		long getDueTime();

		long getStartTime();

		SpannableString getStuCompletion();

		String getExerciseDueDate();

		void setDueTime(long dueTime);

		void setStartTime(long startTime);

		void setAllCount(String allCOunt);

		void showSingleUserQuestionFragment(PrepareTeacherReportFragment fragment,
				String questionIndex, String exerciseID, String tag);

		void showTeacherDeatilsFragment(PrepareTeacherReportFragment fragment);

		void setQuestion(PrepareReport.Questions questionIndex);

		void showFinishRecordFragment(PrepareTeacherReportFragment attendanceTeacherReportFragment);

		String getTeacherAssignmentID();

	}

	/**
	 * Fails fast with IllegalArgumentException when the activity does not implement Callback, so
	 * later mCallback calls cannot hit a missing host.
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		if (!(activity instanceof PrepareTeacherReportFragment.Callback)) {
			throw new IllegalArgumentException(
					"The container activity should implement the PrepareTeacherReportFragment#Callback.");
		}
		mCallback = (PrepareTeacherReportFragment.Callback) activity;
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_prepare_teacher_report,
				container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Head View
		HeadView headView = findView(R.id.head_view);
		headView.setLeftViewClickListener(this);

		mContentView = findView(R.id.content);
		TextView tv_homeName = findView(R.id.tv_general_report_homename);
		mTvDueTime = findView(R.id.tv_prepare_reoprt_duetime);
		TextView tv_completion = findView(R.id.tv_general_home_completion);
		mRlCompletion = findView(R.id.rl_completion);
		mGridView = findView(R.id.teacherreport_analysislist);
		tv_homeName.setText(mCallback.getExerciseName());
		tv_completion.setText(mCallback.getStuCompletion());
		mRlCompletion.setOnClickListener(this);
	}

	/**
	 * Runs initTime before initData on every resume, so the times and report reload each time the
	 * fragment returns.
	 */
	@Override
	public void onFragmentResume() {
		super.onFragmentResume();
		initTime();
		initData();
	}

	private void initTime() {
		due_time = mCallback.getDueTime();
		start_time = mCallback.getStartTime();

		mTvDueTime.setText("完成时间："+Utils.transferLongToDateDue(due_time));
		mSetDueTime = due_time;
		mSetStartTime = start_time;
		generateTimeInfo();
	}

	/**
	 * Picks the later of now and start_time; a zero or negative start_time means now. Example: now
	 * is day 1 at 10:00 and start_time is day 3 at 09:30, so timeInfo becomes {year, month, 3, 9,
	 * 30}; with a past start it holds today's values.
	 */
	private void generateTimeInfo() {
		Calendar c = Calendar.getInstance();
		// 开始时间的默认显示
		if (start_time > 0) {
			Date sd = new Date(start_time);
			if (c.getTime().before(sd))
				c.setTime(sd);
		}
		int year = c.get(Calendar.YEAR);
		int month = c.get(Calendar.MONTH);
		int day = c.get(Calendar.DAY_OF_MONTH);
		int hour = c.get(Calendar.HOUR_OF_DAY);
		int minute = c.get(Calendar.MINUTE);
		this.timeInfo = new int[] { year, month, day, hour, minute };
	}

	/**
	 * Cancels in-flight requests and the saving dialog so callbacks do not touch views after
	 * pause.
	 */
	@Override
	public void onFragmentPause() {
		if (mRequest != null)
			mRequest.cancel();
		if (mRequestUpdateTime != null)
			mRequestUpdateTime.cancel();
		if (mCloudPushDialog != null)
			mCloudPushDialog.cancel();
	}
	
	private GridView mGridView;

	/**
	 * Shows the loading view, then swaps to content or error depending on the response.
	 */
	private void initData() {
		mContentView.showLoadingView();
		// Drops any earlier report request, so only the latest response fills the grid.
		if (mRequest != null)
			mRequest.cancel();

		Requests.add(mRequest = Requests.getInstance().getPrepareGeneralReport(
				mCallback.getUserID(), mCallback.getExerciseID(),
				new Response.ResponseListener<JSONObject>() {

					@Override
					public void onErrorResponse(VolleyError error) {
						// Shows the error view with a retry that reissues the same request through
						// initData.
						mContentView.showErrorView();
						mContentView
								.setContentListener(new ContentView.ContentListener() {
									@Override
									public void onErrorClick(View view) {
										initData();
									}
								});
						onNetWorkError(error, getActivity(),
								LoginActivity.class);
					}

					@Override
					public void onResponse(JSONObject response) {
						PrepareReport mGeneralReport = (PrepareReport) Utils
								.jsonToolGetObject(response.toString(),
										PrepareReport.class);
						int errCode0 = mGeneralReport.code;
						// Codes 1 and 2 both count as success; code 2 also toasts the server
						// message for 2 seconds. Any other code toasts a non-empty message for 3.5
						// seconds, then goes through the error path, which shows the retry view.
						if (errCode0 == 2 || errCode0 == 1) {
							if (errCode0 == 2) {
								String msg = response.optString("msg");
								CloudToast.create(getActivityContext(), msg,
										2000).show();
							}
						} else {
							String msg = response.optString("msg");
							if (!TextUtils.isEmpty(msg)) {
								CloudToast.create(getActivityContext(), msg,
										3500).show();
							}
							onErrorResponse(null);
							return;
						}
						questions = new ArrayList<PrepareReport.Questions>();
						try{
						// Skips entries whose index is "-1". Example: indices "1", "-1", "2" give
						// two grid cells, "1" and "2".
						for (int i = 0; i < mGeneralReport.quests.size(); i++) {
							if (!mGeneralReport.quests.get(i).index
									.equals("-1")) {
								questions.add(mGeneralReport.quests.get(i));
							}
						}
						}catch(Exception e){
							e.printStackTrace();
						}
						GeneralReportAdapter mGeneralReportAdapter = new GeneralReportAdapter(
								questions);
						mGridView.setAdapter(mGeneralReportAdapter);
						mGridView
								.setOnItemClickListener(new gridViewOnItemClickListener());

						mContentView.showContentView();
					}
				}));

	}

	@Override
	public void onLeftViewClick(TextView view) {
		onFragmentBackPressed();
	}

	@Override
	public void onClick(View v) {
		if (v == mRlCompletion) {
			mCallback.showFinishRecordFragment(this);
		}
	}

	/**
	 * Same rule as generateTimeInfo, but uses the later of now and due_time.
	 */
	private void generateEndTimeInfo() {

		Calendar c = Calendar.getInstance();
		if (due_time > 0) {
			Date sd = new Date(due_time);
			if (c.getTime().before(sd))
				c.setTime(sd);
		}
		int year = c.get(Calendar.YEAR);
		int month = c.get(Calendar.MONTH);
		int day = c.get(Calendar.DAY_OF_MONTH);
		int hour = c.get(Calendar.HOUR_OF_DAY);
		int minute = c.get(Calendar.MINUTE);
		this.timeInfo = new int[] { year, month, day, hour, minute };
	}

	/**
	 * Cancels any earlier update, builds the body, then shows a saving dialog that cannot be
	 * cancelled before it sends. Exactly one of the two times is posted, chosen by isEndTimeFlag.
	 */
	private void requestUpdateTime(boolean isEndTimeFlag, long setStartTime,long setDueTime) {
		if (mRequestUpdateTime != null)
			mRequestUpdateTime.cancel();
		String json = getTimeJson(isEndTimeFlag,setStartTime,setDueTime);
		if (mCloudPushDialog != null) {
			mCloudPushDialog.cancel();
		}
		mCloudPushDialog = new CloudDialog(getActivityContext(),
				CloudDialog.ButtonStyle.PUSH_MESSAGE, null,
				getString(R.string.on_saving), null, null);
		mCloudPushDialog.show();
		mCloudPushDialog.setCancelable(false);

		Requests.add(mRequestUpdateTime = Requests.getInstance()
				.updateHomeTime(mCallback.getUserID(),
						mCallback.getExerciseID(), json,
						new Response.ResponseListener<JSONObject>() {
							@Override
							public void onErrorResponse(VolleyError error) {
								// Cancels the request and dialog, toasts a submit error, and
								// clears the field so onFragmentPause skips it.
								mRequestUpdateTime.cancel();
								if (mCloudPushDialog != null)
									mCloudPushDialog.cancel();

								CloudToast
										.create(getActivityContext(),
												getString(R.string.error_on_submit),
												3500).show();
								mRequestUpdateTime = null;
								onNetWorkError(error, getActivity(),
										LoginActivity.class);
							}

							@Override
							public void onResponse(JSONObject response) {
								if (mCloudPushDialog != null)
									mCloudPushDialog.cancel();
								// Uses the same code rules as the report: 1 or 2 leads to the
								// success dialog, any other code toasts and takes the error path.
								int errCode = response.optInt("code");
								if (errCode == 2 || errCode == 1) {
									if (errCode == 2) {
										String msg = response.optString("msg");
										CloudToast.create(
												getActivityContext(), msg, 2000)
												.show();
									}
								} else {
									String msg = response.optString("msg");
									if (!TextUtils.isEmpty(msg)) {
										CloudToast.create(
												getActivityContext(), msg, 3500)
												.show();
									}
									onErrorResponse(null);
									return;
								}
								
								showSuccessDialog();
							}

						}));
	}

	/**
	 * Puts only one key. Example: isEndTimeFlag true and setDueTime 5000 give {"dueDate":5000};
	 * false and setStartTime 3000 give {"startDate":3000}. If put throws, the object returns
	 * without the key.
	 */
	private String getTimeJson(boolean isEndTimeFlag, long setStartTime,long setDueTime) {
		JSONObject json = new JSONObject();
		try {
			if (isEndTimeFlag) {
				json.put("dueDate", setDueTime);
			} else {
				json.put("startDate", setStartTime);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json.toString();
	}

	/**
	 * Cancels any earlier success dialog first, so only one is open; both button handlers are
	 * empty.
	 */
	private void showSuccessDialog() {
		if (mCloudDialog != null)
			mCloudDialog.cancel();
		mCloudDialog = new CloudDialog(getActivityContext(),
				CloudDialog.ButtonStyle.TITLE_ICON,
				getString(R.string.time_update_success), null,
				getString(R.string.sure),
				new CloudDialog.OnButtonClickListener() {
					@Override
					public void positiveClicked() {
					}
					@Override
					public void negativeClicked() {
					}
				});
		mCloudDialog.show();
		mCloudDialog.setCancelable(false);
	}

	/**
	 * Hands back to the activity's back handling and returns true to mark the press as consumed.
	 */
	@Override
	public boolean onFragmentBackPressed() {
		super.onActivityBackPressed();
		return true;
	}

	/**
	 * Holds the list given to it and does not copy it, so it shows whatever that list contains.
	 */
	private class GeneralReportAdapter extends BaseAdapter {
		List<PrepareReport.Questions> questions;

		public GeneralReportAdapter(List<PrepareReport.Questions> questions) {
			this.questions = questions;
		}

		@Override
		public int getCount() {
			return this.questions.size();
		}

		@Override
		public Object getItem(int position) {
			return this.questions.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Reuses convertView and its ViewHolder tag when given, inflating and looking up the two
		 * TextViews only for a new cell.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder vh;
			Context context = parent.getContext();
			PrepareReport.Questions question = this.questions.get(position);
			if (convertView == null) {
				vh = new ViewHolder();
				convertView = LayoutInflater.from(context).inflate(
						R.layout.view_grid_item_teacherreport, parent, false);
				vh.reportPeople = (TextView) convertView
						.findViewById(R.id.item_tv_general_people);
				vh.reportNumber = (TextView) convertView
						.findViewById(R.id.item_tv_general_number);
				convertView.setTag(vh);
			} else {
				vh = (ViewHolder) convertView.getTag();
			}

			// A null wrongCount is shown as "0" through the people format string.
			vh.reportPeople.setText(getResources().getString(
					R.string.homefragment_item_people,
					(question.wrongCount != null ? question.wrongCount : "0")));
			vh.reportNumber.setText(question.index);
			return convertView;

		}
	}

	/**
	 * Caches the two TextViews of a grid cell so getView does not search for them on reuse.
	 */
	static class ViewHolder {
		TextView reportPeople;
		TextView reportNumber;

	}

	/**
	 * Opens the single-question view for the tapped cell's question index, tagged "teacher", with
	 * the exercise id from the Callback.
	 */
	private class gridViewOnItemClickListener implements
			AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			mCallback.showSingleUserQuestionFragment(
					PrepareTeacherReportFragment.this,
					questions.get(position).index,
					mCallback.getExerciseID(), "teacher");
		}
	}

}
