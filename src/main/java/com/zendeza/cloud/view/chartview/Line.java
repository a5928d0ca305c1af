/*
 * Holds one series' style in package-private fields that LineChart reads while drawing. It keeps
 * the given point list itself, and the points are joined in list order.
 */
package com.zendeza.cloud.view.chartview;

import android.graphics.Color;

import java.util.List;

/**
 * A series of a LineChart: its points joined by a line, with the area under the line filled by a
 * gradient (start colour at the top, end colour at the axis), and each point drawn as an outer dot
 * with an inner dot on it. Radii and stroke width are in dp.
 */
public class Line {
    final List<PointValue> mValues;
    int mColor = Color.BLUE;
    int mOuterPointColor = Color.BLUE;
    int mInnerPointColor = Color.WHITE;
    /**
     * Both gradient ends default to transparent, so no fill shows until they are set.
     */
    int mGradientStartColor = Color.TRANSPARENT;
    int mGradientEndColor = Color.TRANSPARENT;
    /**
     * Radii and the stroke width are multiplied by the display density when drawn, so 4 becomes 8
     * px at density 2.
     */
    float mInnerPointRadius = 2;
    float mOuterPointRadius = 4;
    int mStrokeWidth = 2;

    public Line(List<PointValue> values) {
        mValues = values;
    }

    public void setColor(int color) {
        mColor = color;
    }

    public void setOuterPointColor(int color) {
        mOuterPointColor = color;
    }

    public void setInnerPointColor(int color) {
        mInnerPointColor = color;
    }

    public void setGradientStartColor(int color) {
        mGradientStartColor = color;
    }

    public void setGradientEndColor(int color) {
        mGradientEndColor = color;
    }

    public void setInnerPointRadius(float radius) {
        mInnerPointRadius = radius;
    }

    public void setOuterPointRadius(float radius) {
        mOuterPointRadius = radius;
    }

    public void setStrokeWidth(int width) {
        mStrokeWidth = width;
    }
}
