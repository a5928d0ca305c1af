/*
 * Draws a radar chart of section scores using the XCL-Charts RadarChart. Only the constructor
 * taking a list fills the chart: it adds five fixed category labels, turns the score of each
 * SectionEntity whose type is not 200 into one series, styles the chart and binds touch handling.
 * The other constructors leave the chart empty. onSizeChanged hands the view size to the chart,
 * and render draws it onto the given canvas, logging any failure instead of throwing.
 */
package com.zendeza.cloud.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.PathEffect;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;

import com.zendeza.cloud.R;
import com.zendeza.cloud.model.SectionEntity;

import java.text.DecimalFormat;
import java.util.LinkedList;
import java.util.List;

import org.xclcharts.chart.RadarChart;
import org.xclcharts.chart.RadarData;
import org.xclcharts.common.IFormatterDoubleCallBack;
import org.xclcharts.common.IFormatterTextCallBack;
import org.xclcharts.renderer.XEnum;

public class RadarChart01View extends DemoView {
	private String TAG = "RadarChart01View";
	private RadarChart chart = new RadarChart();
	private List<String> labels = new LinkedList<String>();
	private List<RadarData> chartData = new LinkedList<RadarData>();

	private Paint mPaintTooltips = new Paint(Paint.ANTI_ALIAS_FLAG);

	public RadarChart01View(Context context) {
		super(context);
	}

	public RadarChart01View(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public RadarChart01View(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public RadarChart01View(android.content.Context activityContext,
			List<SectionEntity> setlist) {
		super(activityContext);

		initView(setlist);
	}

	private void initView(List<SectionEntity> setlist) {
		chartLabels();
		chartDataSet(setlist);
		chartRender();
		this.bindTouch(this, chart);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);

		// Keeps the chart's drawing range equal to the view size each time the view is resized.
		chart.setChartRange(w, h);
	}

	private void chartRender() {
		try {

			int[] ltrb = this.getBarLnDefaultSpadding();
			chart.setPadding(ltrb[0], ltrb[1], ltrb[2], ltrb[3]);

			// 标签
			chart.setCategories(labels);
			// 数据源
			chart.setDataSource(chartData);

			chart.getLabelPaint().setTextSize(22.0f);
			chart.getLabelPaint().setColor(
					getContext().getResources().getColor(
							R.color.text_quaternary));
			chart.getLabelPaint().setTextAlign(Paint.Align.CENTER);

			// 定制轴线
			chart.getLinePaint().setColor(
					getContext().getResources().getColor(
							R.color.color_rader_line2));
			// 定制数据标签
			chart.getLabelRingPaint().setColor(
					getContext().getResources().getColor(
							R.color.color_circle_yellow));

			// Axis lines are dashed, 15 px drawn then 5 px gap, repeated and starting 1 px into
			// the pattern.
			PathEffect effect = new DashPathEffect(
					new float[] { (float) 15.0, (float) 5.0, (float) 15.0,
							(float) 5.0 }, 1);
			chart.getLinePaint().setAntiAlias(true);
			chart.getLinePaint().setPathEffect(effect);

			// 　设定数轴的范围
			chart.getDataAxis().setAxisMax(100);
			// With a maximum of 100 and a step of 20, scores are plotted against a 0 to 100 scale
			// in five steps.
			chart.getDataAxis().setAxisSteps(20);
			chart.getDataAxis().setTickLabelMargin(50);
			chart.getDataAxis().hide();
			chart.getPlotLegend().hide();

			chart.getDataAxis().setLabelFormatter(
					new IFormatterTextCallBack() {

						@Override
						public String textFormatter(String label) {
							// Axis labels arrive as text and are parsed, then reprinted with no
							// decimals, so "40.0" becomes "40".
							Double tmp = Double.parseDouble(label);
							DecimalFormat df = new DecimalFormat("#0");
							label = df.format(tmp);

							return label;
						}
					});
			chart.setDotLabelFormatter(new IFormatterDoubleCallBack() {
				@Override
				public String doubleFormatter(Double value) {
					DecimalFormat df = new DecimalFormat("#0");
					// Point labels are rounded to a whole number and bracketed, so 72.6 becomes
					// "[73]".
					return "[" + df.format(value) + "]";
				}
			});
		} catch (Exception e) {
			// A styling failure is logged and leaves the chart partly configured; view creation
			// does not fail.
			Log.e(TAG, e.toString());
		}
	}

	private void chartDataSet(List<SectionEntity> setlist) {
		// 第一组数据
		LinkedList<Double> dataSeriesA = new LinkedList<Double>();
		// Entries of type 200 are skipped, and the remaining scores keep their list order against
		// the labels.
		for (SectionEntity entity : setlist) {
			int type = entity.type;
			double score = entity.score;
			if (type != 200) {
				dataSeriesA.add(score);
			}

		}

		RadarData lineData1 = new RadarData("现状", dataSeriesA, getContext()
				.getResources().getColor(R.color.color_circle_yellow),
				XEnum.DataAreaStyle.FILL);
		// 102 of 255 makes the filled series' line about 40% opaque.
		lineData1.getPlotLine().getLinePaint().setAlpha(102); // 不透明度（0-255）

		// 第二组,这个作为数据的标识点
		RadarData lineData2 = new RadarData("现状", dataSeriesA, getContext()
				.getResources().getColor(R.color.color_circle_yellow),
				XEnum.DataAreaStyle.STROKE);
		// The same scores are drawn again as a solid outline with ring dots, and value labels are
		// turned off for this second series.
		lineData2.setLabelVisible(false);// 标签数值不显示
		lineData2.setLineStyle(XEnum.LineStyle.SOLID);// 类型

		lineData2.getPlotLine().setDotStyle(XEnum.DotStyle.RING);
		lineData2.getPlotLine().getDotLabelPaint().setTextAlign(Paint.Align.LEFT);

		lineData2.getPlotLine()
				.getDotPaint()
				.setColor(
						getContext().getResources().getColor(
								R.color.color_circle_yellow));
		lineData2.getPlotLine().getDotPaint().setAntiAlias(true);
		lineData2.getPlotLine().getDotPaint().setStrokeWidth(5);

		chartData.add(lineData1);
		chartData.add(lineData2);
	}

	private void chartLabels() {
		labels.add("学习积极性");
		labels.add("学习注意力");
		labels.add("阅读能力");
		labels.add("记忆能力");
		labels.add("逻辑思维能力");
	}

	@Override
	public void render(Canvas canvas) {
		try {
			chart.render(canvas);
		} catch (Exception e) {
			Log.e(TAG, e.toString());
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {

		if (event.getAction() == MotionEvent.ACTION_UP) {
		}
		// Returning true claims every touch event for this view.
		return true;
	}
}
