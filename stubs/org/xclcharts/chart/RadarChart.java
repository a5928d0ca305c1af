/*
 * Stand-in for XCL-Charts' RadarChart (org.xclcharts.chart), a chart renderer that no registry
 * serves and that is not rebuilt: this draws the chart plainly. A web of one spoke per category
 * and one ring per axis step, the category labels outside it, and each series as a polygon of
 * its values (filled or outlined) with a dot and, if shown, the formatted value at each corner.
 */
package org.xclcharts.chart;

import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;

import org.xclcharts.common.IFormatterDoubleCallBack;
import org.xclcharts.renderer.XEnum;
import org.xclcharts.renderer.axis.DataAxisRender;
import org.xclcharts.renderer.plot.PlotLegendRender;

import java.util.ArrayList;
import java.util.List;

public class RadarChart {

    private int mWidth;
    private int mHeight;
    private int mPaddingLeft;
    private int mPaddingTop;
    private int mPaddingRight;
    private int mPaddingBottom;
    private List<String> mCategories = new ArrayList<>();
    private List<RadarData> mDataSource = new ArrayList<>();
    private final Paint mLabelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mLinePaint = new Paint();
    private final Paint mLabelRingPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final DataAxisRender mDataAxis = new DataAxisRender();
    private final PlotLegendRender mPlotLegend = new PlotLegendRender();
    private IFormatterDoubleCallBack mDotLabelFormatter;

    public RadarChart() {
        mLabelPaint.setTextSize(22);
        mLabelPaint.setTextAlign(Paint.Align.CENTER);
        mLinePaint.setColor(0xFFBBBBBB);
        mLinePaint.setStyle(Paint.Style.STROKE);
        mLabelRingPaint.setColor(0xFFBBBBBB);
        mLabelRingPaint.setStyle(Paint.Style.STROKE);
        mLabelRingPaint.setStrokeWidth(2);
    }

    public void setChartRange(int width, int height) {
        mWidth = width;
        mHeight = height;
    }

    public void setPadding(int left, int top, int right, int bottom) {
        mPaddingLeft = left;
        mPaddingTop = top;
        mPaddingRight = right;
        mPaddingBottom = bottom;
    }

    public void setCategories(List<String> categories) {
        mCategories = categories;
    }

    public void setDataSource(List<RadarData> dataSource) {
        mDataSource = dataSource;
    }

    public Paint getLabelPaint() {
        return mLabelPaint;
    }

    /** The paint of the web's spokes and inner rings. */
    public Paint getLinePaint() {
        return mLinePaint;
    }

    /** The paint of the web's outer ring, next to the category labels. */
    public Paint getLabelRingPaint() {
        return mLabelRingPaint;
    }

    public DataAxisRender getDataAxis() {
        return mDataAxis;
    }

    public PlotLegendRender getPlotLegend() {
        return mPlotLegend;
    }

    public void setDotLabelFormatter(IFormatterDoubleCallBack formatter) {
        mDotLabelFormatter = formatter;
    }

    public void render(Canvas canvas) {
        int count = mCategories.size();
        float plotWidth = mWidth - mPaddingLeft - mPaddingRight;
        float plotHeight = mHeight - mPaddingTop - mPaddingBottom;
        if (count == 0 || plotWidth <= 0 || plotHeight <= 0) {
            return;
        }
        float cx = mPaddingLeft + plotWidth / 2;
        float cy = mPaddingTop + plotHeight / 2;
        float radius = Math.min(plotWidth, plotHeight) / 2 - mLabelPaint.getTextSize() * 1.5f;

        int rings = mDataAxis.getRingCount();
        for (int ring = 1; ring <= rings; ring++) {
            float r = radius * ring / rings;
            canvas.drawPath(polygon(cx, cy, r, null), ring == rings ? mLabelRingPaint : mLinePaint);
            if (mDataAxis.isShow()) {
                canvas.drawText(mDataAxis.getTickLabel((double) mDataAxis.getAxisMax() * ring / rings),
                        cx + mDataAxis.getTickLabelMargin() / 5f, cy - r, mLabelPaint);
            }
        }
        for (int i = 0; i < count; i++) {
            canvas.drawLine(cx, cy, x(cx, radius, i), y(cy, radius, i), mLinePaint);
            float labelRadius = radius + mLabelPaint.getTextSize();
            canvas.drawText(mCategories.get(i), x(cx, labelRadius, i),
                    y(cy, labelRadius, i) + mLabelPaint.getTextSize() / 3, mLabelPaint);
        }

        for (RadarData data : mDataSource) {
            renderSeries(canvas, data, cx, cy, radius);
        }
        if (mPlotLegend.isShow()) {
            for (int i = 0; i < mDataSource.size(); i++) {
                Paint keyPaint = new Paint(mDataSource.get(i).getPlotLine().getDotLabelPaint());
                keyPaint.setTextAlign(Paint.Align.LEFT);
                canvas.drawText(mDataSource.get(i).getKey(), mPaddingLeft,
                        mPaddingTop + keyPaint.getTextSize() * (i + 1), keyPaint);
            }
        }
    }

    private void renderSeries(Canvas canvas, RadarData data, float cx, float cy, float radius) {
        List<Double> values = data.getValues();
        float[] radii = new float[Math.min(values.size(), mCategories.size())];
        for (int i = 0; i < radii.length; i++) {
            radii[i] = (float) (radius * values.get(i) / mDataAxis.getAxisMax());
        }
        Paint linePaint = data.getPlotLine().getLinePaint();
        boolean fill = data.getAreaStyle() == XEnum.DataAreaStyle.FILL;
        linePaint.setStyle(fill ? Paint.Style.FILL : Paint.Style.STROKE);
        linePaint.setPathEffect(data.getLineStyle() == XEnum.LineStyle.DASH
                ? new DashPathEffect(new float[] {10, 5}, 0) : null);
        canvas.drawPath(polygon(cx, cy, radius, radii), linePaint);

        Paint dotPaint = data.getPlotLine().getDotPaint();
        boolean ring = data.getPlotLine().getDotStyle() == XEnum.DotStyle.RING;
        dotPaint.setStyle(ring ? Paint.Style.STROKE : Paint.Style.FILL);
        for (int i = 0; i < radii.length; i++) {
            float x = x(cx, radii[i], i);
            float y = y(cy, radii[i], i);
            canvas.drawCircle(x, y, ring ? 8 : 5, dotPaint);
            if (data.isLabelVisible()) {
                String label = mDotLabelFormatter == null
                        ? String.valueOf(values.get(i)) : mDotLabelFormatter.doubleFormatter(values.get(i));
                canvas.drawText(label, x, y - 12, data.getPlotLine().getDotLabelPaint());
            }
        }
    }

    /** A closed polygon with a corner on each spoke, at radii[i] or else at radius. */
    private Path polygon(float cx, float cy, float radius, float[] radii) {
        Path path = new Path();
        int corners = radii == null ? mCategories.size() : radii.length;
        for (int i = 0; i < corners; i++) {
            float r = radii == null ? radius : radii[i];
            if (i == 0) {
                path.moveTo(x(cx, r, i), y(cy, r, i));
            } else {
                path.lineTo(x(cx, r, i), y(cy, r, i));
            }
        }
        path.close();
        return path;
    }

    /** Spoke i points up for i = 0 and the others follow clockwise. */
    private double angle(int i) {
        return Math.PI * 2 * i / mCategories.size() - Math.PI / 2;
    }

    private float x(float cx, float r, int i) {
        return (float) (cx + r * Math.cos(angle(i)));
    }

    private float y(float cy, float r, int i) {
        return (float) (cy + r * Math.sin(angle(i)));
    }
}
