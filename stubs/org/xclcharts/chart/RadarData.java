/*
 * Stand-in for XCL-Charts' RadarData (org.xclcharts.chart): one series of the radar chart, one
 * value per category, drawn in one colour as a filled area or an outline.
 */
package org.xclcharts.chart;

import org.xclcharts.renderer.XEnum;
import org.xclcharts.renderer.line.PlotLine;

import java.util.LinkedList;

public class RadarData {

    private final String mKey;
    private final LinkedList<Double> mValues;
    private final XEnum.DataAreaStyle mAreaStyle;
    private final PlotLine mPlotLine;
    private boolean mLabelVisible = true;
    private XEnum.LineStyle mLineStyle = XEnum.LineStyle.SOLID;

    public RadarData(String key, LinkedList<Double> values, int color, XEnum.DataAreaStyle areaStyle) {
        mKey = key;
        mValues = values;
        mAreaStyle = areaStyle;
        mPlotLine = new PlotLine(color);
    }

    public String getKey() {
        return mKey;
    }

    public LinkedList<Double> getValues() {
        return mValues;
    }

    public XEnum.DataAreaStyle getAreaStyle() {
        return mAreaStyle;
    }

    public PlotLine getPlotLine() {
        return mPlotLine;
    }

    public void setLabelVisible(boolean visible) {
        mLabelVisible = visible;
    }

    public boolean isLabelVisible() {
        return mLabelVisible;
    }

    public void setLineStyle(XEnum.LineStyle style) {
        mLineStyle = style;
    }

    public XEnum.LineStyle getLineStyle() {
        return mLineStyle;
    }
}
