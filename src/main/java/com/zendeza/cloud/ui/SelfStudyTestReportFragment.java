/*
 * Fetches a student's subject history when the fragment resumes and draws it as two lines on a
 * LineChart: one for completed counts and one for right counts per history entry. The request
 * parameters come from fixed fields. A successful response is parsed from its "history" array into
 * StudentHistoryReport objects, which are handed to displayCharts. The pending request is kept in
 * a field so that a new fetch or onDestroy can cancel it. The header's left button and the back
 * press both go to the activity's back handling, and the host activity must implement Callback or
 * attaching fails.
 */
package com.zendeza.cloud.ui;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.PathEffect;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.android.ycl.volley.Request;
import com.android.ycl.volley.Response;
import com.android.ycl.volley.VolleyError;
import com.zendeza.cloud.R;
import com.zendeza.cloud.model.StudentHistoryReport;
import com.zendeza.cloud.request.Requests;
import com.zendeza.cloud.ui.adapters.SelfStudyFaultAdapter;
import com.zendeza.cloud.util.DateUtils;
import com.zendeza.cloud.view.CloudToast;
import com.zendeza.cloud.view.HeadView;
import com.zendeza.cloud.view.chartview.Axis;
import com.zendeza.cloud.view.chartview.AxisValue;
import com.zendeza.cloud.view.chartview.Line;
import com.zendeza.cloud.view.chartview.LineChart;
import com.zendeza.cloud.view.chartview.PointValue;
import com.zendeza.common.util.Lists;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SelfStudyTestReportFragment extends CloudFragment implements View.OnClickListener, HeadView.HeadLeftViewClickListener {
	public static final String TAG = "SelfStudyTestReportFragment";
	private HeadView mHeadView;
	private LineChart mLineChart;
	private ListView mFaultListview;
	/**
	 * The in-flight history request, or null; it is cleared on error and in onDestroy, and
	 * replaced on every fetch.
	 */
	private Request mHistoryRequest;

	private Callback mCallback;
	private SelfStudyFaultAdapter mSelfStudyFaultAdapter;

	/**
	 * These query values go unchanged to studentToGetSubjectHistoryData; nothing in this class
	 * assigns them, so every fetch sends the same parameters.
	 */
	private String subject = "6";
	private String count = "";
	private String startTime ="1446083283600";
	private String endTime = "1461894483604";
	private String term = "201601";
	private String childID = "27838";
	public static SelfStudyTestReportFragment newInstance() {
		return new SelfStudyTestReportFragment();
	}


	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Attaching to an activity that does not implement Callback throws
		// IllegalArgumentException, so a missing interface fails at attach time rather than later.
		if (!(activity instanceof Callback)) {
			throw new IllegalArgumentException("The container activity should implement the SelfStudyTestReportFragment#Callback.");
		}
		mCallback = (Callback) activity;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_selfstudy_test_report, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		mHeadView = findView(R.id.head_view);
		mHeadView.setLeftViewClickListener(this);
		mLineChart = findView(R.id.line_chart);
		mFaultListview = findView(R.id.fault_listview);
		mSelfStudyFaultAdapter = new SelfStudyFaultAdapter(getActivityContext());
		mFaultListview.setAdapter(mSelfStudyFaultAdapter);
	}


	@Override
	public void onFragmentResume() {
		super.onFragmentResume();
//		TODO 获取自习历史报告数据，目前使用默认值
		getHistoryReport();
	}

	@Override
	public void onFragmentPause() {
		super.onFragmentPause();
	}
	/**
	 * 自习历史报告
	 */
	private void getHistoryReport() {
		// Cancelling the earlier request first means only the newest response reaches
		// displayCharts.
		if (mHistoryRequest != null) {
			mHistoryRequest.cancel();
		}

		// The assignment inside Requests.add stores the request so that the listener and onDestroy
		// can cancel it later.
		Requests.add(mHistoryRequest = Requests.getInstance().studentToGetSubjectHistoryData(childID, subject, count, startTime, endTime, term,
				new Response.ResponseListener<JSONObject>() {
					public void onErrorResponse(VolleyError error) {
						// The request is cancelled and cleared before onNetWorkError handles the
						// error, with LoginActivity as the class it is given.
						mHistoryRequest.cancel();
						mHistoryRequest = null;
						onNetWorkError(error, getActivity(), LoginActivity.class);
					}

					@Override
					public void onResponse(JSONObject response) {
						// optInt returns 0 when "code" is missing, so such a response takes the
						// else branch.
						int code = response.optInt("code");

						// Codes 1 and 2 both parse and draw the history; code 2 also shows the
						// server's msg for 2000 ms first.
						if (code == 2 || code == 1) {
							if (code == 2) {
								String msg = response.optString("msg");
								CloudToast.create(getActivityContext(), msg, 2000).show();
							}

							List<StudentHistoryReport> dataList = Lists.newArrayList();
							// If "history" is absent, optJSONArray returns null and length()
							// throws; the catch keeps whatever was parsed, which is nothing in
							// that case, so displayCharts returns without drawing.
							try {
								JSONArray jsonArray = response.optJSONArray("history");
								for (int i = 0; i < jsonArray.length(); i++) {
									dataList.add(new StudentHistoryReport(jsonArray.optJSONObject(i)));
								}
							} catch (Exception e) {
								e.printStackTrace();
							}

//							所有的数据
							displayCharts(dataList);

						} else {
							// Any other code shows a non-empty msg for 3500 ms and then goes
							// through onErrorResponse with a null error, which also clears
							// mHistoryRequest.
							String msg = response.optString("msg");
							if (!TextUtils.isEmpty(msg)) {
								CloudToast.create(getActivityContext(), msg, 3500).show();
							}

							onErrorResponse(null);
						}
					}
				})
		);
	}
	@Override
	public void onDestroy() {
		super.onDestroy();
		if (mHistoryRequest != null) {
			mHistoryRequest.cancel();
			mHistoryRequest = null;
		}
	}

	@Override
	public void onClick(View v) {

	}


	private void displayCharts(List<StudentHistoryReport> list) {

		// An empty or null list returns early, so the chart keeps whatever it showed before.
		if (list == null || list.size() == 0) return;

		int Y_Lines = mLineChart.getYAxisLinesCount();
		int numValues = list.size();
		// 完成数与正确数两组数据
		List<PointValue> proValues = new ArrayList<>();
		List<PointValue> scoreValues = new ArrayList<>();
		// 底部的Date
		List<AxisValue> DateAxisValues = new ArrayList<>();
		// 左边的数值
		List<AxisValue> scoreAxisValues = new ArrayList<>();

		//设置最大值
		int scoreMax = 0;

		// The list is read from its end, so the last report is plotted at x = 0; with reports [a,
		// b, c], c goes to 0, b to 1 and a to 2. Both counts are parsed with Integer.valueOf, so
		// non-numeric text throws NumberFormatException.
		for (int i = 0; i < numValues; ++i) {

			//完成数与正确数
			int proValue = Integer.valueOf(list.get(list.size() - 1 - i).mCompleteCount);
			int scoreValue = Integer.valueOf(list.get(list.size() - 1 - i).mRightCount);
			// Only completed counts set the maximum, so the Y range follows the blue line.
			if (proValue > scoreMax) {
				scoreMax = proValue;
			}
			proValues.add(new PointValue(i, proValue));
			scoreValues.add(new PointValue(i, scoreValue));
		}
		// Rounds the maximum up to a multiple of the grid line count; with Y_Lines = 5, a maximum
		// of 12 becomes (12 / 5 + 1) * 5 = 15, while 10 stays 10.
		if (scoreMax % Y_Lines != 0) {
			scoreMax = (scoreMax / Y_Lines + 1) * Y_Lines;
		}
		// When every completed count is 0, the axis still gets a range of 0 to Y_Lines.
		if (scoreMax == 0) {
			scoreMax = Y_Lines;
		}

		for (int i = 0; i < numValues; ++i) {
			long l  = Long.valueOf(list.get(list.size() - 1 - i).mAssignTime);
			DateUtils.getDateStr(l,DateUtils.FORMATOR_MD_1);
			// Each point gets one X axis value at the same index, with an empty label.
			DateAxisValues.add(new AxisValue(i).setLabel(""));
		}
		for (int i = 0; i <= scoreMax; ++i) {
			// One Y value is added for each integer from 0 to scoreMax inclusive; labels below 10
			// get a leading space, e.g. 5 becomes " 5" and 12 stays "12", so that every label is
			// two characters wide.
			scoreAxisValues.add(new AxisValue(i).setLabel(i < 10 ? " " + i : "" + i));
		}
		Line proLine = new Line(proValues);
		Line scoreLine = new Line(scoreValues);

		proLine.setColor(getResources().getColor(R.color.chart_blue_line));  //设置数值线条颜色
		proLine.setOuterPointColor(getResources().getColor(R.color.chart_blue_point));  //设置最外面的圆的颜色
		proLine.setInnerPointColor(Color.WHITE);  //设置最里面的圆的颜色
		proLine.setGradientStartColor(getResources().getColor(R.color.chart_blue_gradient_end));
		proLine.setGradientEndColor(getResources().getColor(R.color.chart_blue_line));
		proLine.setInnerPointRadius(2.5f);  //设置最里面圆的半径
		proLine.setOuterPointRadius(4.5f);  //设置最外面圆的半径
		proLine.setStrokeWidth(2);  //设置线条的宽度

		scoreLine.setColor(getResources().getColor(R.color.chart_green_line));  //设置数值线条颜色
		scoreLine.setOuterPointColor(getResources().getColor(R.color.chart_green_point));  //设置最外面的圆的颜色
		scoreLine.setInnerPointColor(Color.WHITE);  //设置最里面的圆的颜色
		scoreLine.setGradientStartColor(getResources().getColor(R.color.chart_green_gradient_end));
		scoreLine.setGradientEndColor(getResources().getColor(R.color.chart_green_line));
		scoreLine.setInnerPointRadius(2.5f);  //设置最里面圆的半径
		scoreLine.setOuterPointRadius(4.5f);  //设置最外面圆的半径
		scoreLine.setStrokeWidth(2);  //设置线条的宽度

		List<Line> lines = new ArrayList<>();
		lines.add(proLine);
		lines.add(scoreLine);

		Axis DateAxis = new Axis();  //X轴
		Axis scoreAxis = new Axis();  //Y轴

		DateAxis.setName(getString(R.string.axis_date));  //坐标轴名称
		DateAxis.setTextColor(getResources().getColor(R.color.text_tertiary));  //设置字体颜色
		DateAxis.setLineColor(getResources().getColor(R.color.background_divider));  //设置分割线颜色
		DateAxis.setValues(DateAxisValues);  //填充X轴的坐标名称

		scoreAxis.setValues(scoreAxisValues);


		scoreAxis.setTextColor(getResources().getColor(R.color.text_tertiary));  //设置字体颜色
		scoreAxis.setLineColor(getResources().getColor(R.color.background_divider));  //设置分割线颜色
		scoreAxis.setName(getString(R.string.axis_num));

		// The grid dash is 15 units drawn, then 5 units skipped, repeated, with a phase of 1.
		PathEffect pathEffect = new DashPathEffect(new float[]{15f, 5f, 15f, 5f},
				1);
		//x轴网格颜色
		mLineChart.getLinePaint().setColor(getResources().getColor(R.color.text_quaternary));
		mLineChart.getLinePaint().setPathEffect(pathEffect);

		//显示线条 添加坐标轴
		mLineChart.setLines(lines);
		mLineChart.setXAxis(DateAxis);
		mLineChart.setYAxis(scoreAxis);
		// postInvalidate schedules a redraw on the UI thread after the lines and axes are
		// replaced.
		mLineChart.postInvalidate();

	}



	@Override
	public void onLeftViewClick(TextView view) {
		onFragmentBackPressed();
	}

	@Override
	public boolean onFragmentBackPressed() {
		// Back handling goes to the activity, and the press is always reported as handled.
		super.onActivityBackPressed();
		return true;
	}

	/**
	 * Callback declares nothing; it serves only as the type checked in onAttach.
	 */
	public interface Callback {

	}
}
