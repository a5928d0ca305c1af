/*
 * Holds a circle (center and radius) with a bitmap, plus an int array that Utils.getLineToIndex
 * builds from a string.
 */
package com.zendeza.cloud.model;

import android.graphics.Bitmap;
import android.graphics.PointF;

import com.zendeza.cloud.util.Utils;

public class StarBean {
    public PointF mCircleCenter;
    public float mRadius;
    public Bitmap mBitmap;
    public int[] mLineToPointIndex;

    public StarBean(PointF center, float radius, Bitmap bitmap, String lineToPointIndex) {
        mCircleCenter = center;
        mRadius = radius;
        mBitmap = bitmap;
        mLineToPointIndex = Utils.getLineToIndex(lineToPointIndex);
    }
}
