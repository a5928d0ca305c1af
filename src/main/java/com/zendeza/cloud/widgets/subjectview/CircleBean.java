/*
 * Holds one point of the star map: its centre, radius, picture, a type code and the indexes of the
 * points it joins with lines.
 */
package com.zendeza.cloud.widgets.subjectview;

import android.graphics.Bitmap;
import android.graphics.PointF;

/**
 * 表示圆形图标及其连线的数据
 */
public class CircleBean {
    // 圆心
    public PointF mCircleCenter;
    // 半径
    public float mRadius;
    // 连线到其他点的索引，-1表示不连线
    public int[] mLineToPointIndex;
    // 图片
    public Bitmap mBitmap;
    // 点的属性
    public int subjectStr;

    /**
     * The type goes into subjectStr, and the trailing varargs array is kept as the line list, so
     * the target indexes are passed last.
     */
    public CircleBean(int type,PointF circleCenter, float radius,
                      Bitmap bitmap, int...lineToPointIndex) {
        mCircleCenter = circleCenter;
        mRadius = radius;
        mBitmap = bitmap;
        mLineToPointIndex = lineToPointIndex;
        subjectStr = type;
    }

}
