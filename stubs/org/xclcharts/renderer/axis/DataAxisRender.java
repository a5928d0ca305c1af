/*
 * Stand-in for XCL-Charts' DataAxisRender (org.xclcharts.renderer.axis): the value axis of the
 * radar chart stand-in, from 0 to its maximum in steps, one web ring per step; its tick labels
 * are drawn unless it is hidden.
 */
package org.xclcharts.renderer.axis;

import org.xclcharts.common.IFormatterTextCallBack;

public class DataAxisRender {

    private int mAxisMax = 100;
    private int mAxisSteps = 20;
    private int mTickLabelMargin;
    private boolean mShow = true;
    private IFormatterTextCallBack mLabelFormatter;

    public void setAxisMax(int max) {
        mAxisMax = max;
    }

    public int getAxisMax() {
        return mAxisMax;
    }

    public void setAxisSteps(int steps) {
        mAxisSteps = steps;
    }

    /** The number of web rings: 100 in steps of 20 gives 5. */
    public int getRingCount() {
        return mAxisSteps > 0 ? Math.max(1, mAxisMax / mAxisSteps) : 1;
    }

    public void setTickLabelMargin(int margin) {
        mTickLabelMargin = margin;
    }

    public int getTickLabelMargin() {
        return mTickLabelMargin;
    }

    public void hide() {
        mShow = false;
    }

    public boolean isShow() {
        return mShow;
    }

    public void setLabelFormatter(IFormatterTextCallBack formatter) {
        mLabelFormatter = formatter;
    }

    public String getTickLabel(double value) {
        String label = String.valueOf(value);
        return mLabelFormatter == null ? label : mLabelFormatter.textFormatter(label);
    }
}
