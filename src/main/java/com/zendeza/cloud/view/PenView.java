/*
 * Handles no input itself: screens write the public fields and invalidate, and onDraw then draws
 * one cursor at that point. The shape is picked by mIsEraser, and fill or outline by isRoute.
 */
package com.zendeza.cloud.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

/**
 * Cursor of the smart pen over the drawing board. The screens set the pen's point (bitmapX,
 * bitmapY, in the board's pixels) and isRoute (pen on paper), then invalidate. On paper the cursor
 * is a filled dot, hovering it is a ring; as an eraser it is a larger grey square.
 */
public class PenView extends View {
    public int bitmapX;
    public int bitmapY;
    public boolean isRoute;

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float mRadius;
    private boolean mIsEraser;

    public PenView(Context context) {
        super(context);
        // 6 dp radius and 2 dp stroke, taken from the screen density once.
        mRadius = 6 * getResources().getDisplayMetrics().density;
        mPaint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
    }

    public void setIsEraser(boolean isEraser) {
        mIsEraser = isEraser;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (mIsEraser) {
            mPaint.setColor(Color.GRAY);
            mPaint.setStyle(isRoute ? Paint.Style.FILL : Paint.Style.STROKE);
            // Half the square's side is twice the radius, so the eraser square is 24 dp across
            // against the pen dot's 12 dp.
            float half = mRadius * 2;
            canvas.drawRect(bitmapX - half, bitmapY - half, bitmapX + half, bitmapY + half, mPaint);
        } else {
            mPaint.setColor(Color.parseColor("#3a9bfc"));
            mPaint.setStyle(isRoute ? Paint.Style.FILL : Paint.Style.STROKE);
            canvas.drawCircle(bitmapX, bitmapY, mRadius, mPaint);
        }
    }
}
