/*
 * Stand-in for XCL-Charts' PlotLine (org.xclcharts.renderer.line): the paints of one series'
 * line, dots and dot labels, and the dots' style.
 */
package org.xclcharts.renderer.line;

import android.graphics.Paint;

import org.xclcharts.renderer.XEnum;

public class PlotLine {

    private final Paint mLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mDotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mDotLabelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private XEnum.DotStyle mDotStyle = XEnum.DotStyle.DOT;

    public PlotLine(int color) {
        mLinePaint.setColor(color);
        mLinePaint.setStrokeWidth(3);
        mDotPaint.setColor(color);
        mDotLabelPaint.setColor(color);
        mDotLabelPaint.setTextSize(22);
        mDotLabelPaint.setTextAlign(Paint.Align.CENTER);
    }

    public Paint getLinePaint() {
        return mLinePaint;
    }

    public Paint getDotPaint() {
        return mDotPaint;
    }

    public Paint getDotLabelPaint() {
        return mDotLabelPaint;
    }

    public void setDotStyle(XEnum.DotStyle style) {
        mDotStyle = style;
    }

    public XEnum.DotStyle getDotStyle() {
        return mDotStyle;
    }
}
