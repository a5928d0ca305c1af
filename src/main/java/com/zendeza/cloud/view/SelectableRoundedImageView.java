/*
 * onDraw clips to a 4 dp rounded rectangle the size of the view, lets ImageView draw the image
 * inside that clip, then strokes the border over it. mRect and mClipPath are reused across draws
 * and rebuilt each time.
 */
package com.zendeza.cloud.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * ImageView with rounded corners and a thin grey border around them; setBorderWidthDP(0) draws
 * no border.
 */
public class SelectableRoundedImageView extends ImageView {
    private static final float CORNER_RADIUS_DP = 4;

    private final Path mClipPath = new Path();
    private final RectF mRect = new RectF();
    private final Paint mBorderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float mDensity;
    /**
     * In pixels; it stays 0 until setBorderWidthDP is called, so no border is drawn by default.
     */
    private float mBorderWidth;

    public SelectableRoundedImageView(Context context) {
        this(context, null);
    }

    public SelectableRoundedImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mDensity = getResources().getDisplayMetrics().density;
        mBorderPaint.setStyle(Paint.Style.STROKE);
        mBorderPaint.setColor(Color.parseColor("#dddddd"));
    }

    public void setBorderWidthDP(float width) {
        mBorderWidth = width * mDensity;
        mBorderPaint.setStrokeWidth(mBorderWidth);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float radius = CORNER_RADIUS_DP * mDensity;
        mRect.set(0, 0, getWidth(), getHeight());
        mClipPath.reset();
        mClipPath.addRoundRect(mRect, radius, radius, Path.Direction.CW);
        canvas.save();
        canvas.clipPath(mClipPath);
        super.onDraw(canvas);
        canvas.restore();
        if (mBorderWidth > 0) {
            float half = mBorderWidth / 2;
            // Insetting by half the stroke keeps the whole line inside the view; 1 dp at density 2
            // is a 2 px stroke, inset 1 px, so its outer edge sits on the view's edge.
            mRect.inset(half, half);
            canvas.drawRoundRect(mRect, radius, radius, mBorderPaint);
        }
    }
}
