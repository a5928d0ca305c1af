/*
 * Holds one chart axis's settings in package-private fields that LineChart reads at each draw.
 * setValues keeps the given list itself, so later changes to that list show at the next draw.
 */
package com.zendeza.cloud.view.chartview;

import android.graphics.Color;

import java.util.ArrayList;
import java.util.List;

/**
 * An axis of a LineChart: its name, label and line colours, and its labelled values.
 */
public class Axis {
    String mName = "";
    int mTextColor = Color.GRAY;
    int mLineColor = Color.LTGRAY;
    List<AxisValue> mValues = new ArrayList<>();

    public void setName(String name) {
        mName = name;
    }

    public void setTextColor(int color) {
        mTextColor = color;
    }

    public void setLineColor(int color) {
        mLineColor = color;
    }

    public void setValues(List<AxisValue> values) {
        mValues = values;
    }
}
