/*
 * An immutable point; LineChart scales x across the X range and scales y against the chart's
 * largest Y.
 */
package com.zendeza.cloud.view.chartview;

/**
 * A point of a Line, in chart values (x: index on the X axis, y: value on the Y axis).
 */
public class PointValue {
    final int mX;
    final int mY;

    public PointValue(int x, int y) {
        mX = x;
        mY = y;
    }
}
