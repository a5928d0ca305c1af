/*
 * An immutable value with a mutable label; setLabel returns the object, so it can be chained after
 * construction.
 */
package com.zendeza.cloud.view.chartview;

/**
 * A labelled value on an Axis: the label is drawn where the value falls.
 */
public class AxisValue {
    final int mValue;
    String mLabel = "";

    public AxisValue(int value) {
        mValue = value;
    }

    public AxisValue setLabel(String label) {
        mLabel = label;
        return this;
    }
}
