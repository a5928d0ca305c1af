/*
 * Checked layout that paints a light gray line along its bottom edge, over the background and
 * under its children. The line height is worked out once, at construction, from the screen
 * density, and is never thinner than one pixel.
 */
package com.zendeza.cloud.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;

/**
 * 底部绘制0.5dp(至少1像素)分割线的{@link CheckedLinearLayout}
 *
 */
public class BottomStrokeCheckedLinearLayout extends CheckedLinearLayout {
    private static final double DIVIDER_DIP = 0.5;
    private int mDividerHeight;
    private Paint mDividerPaint;

    public BottomStrokeCheckedLinearLayout(Context context) {
        super(context);
        init();
    }

    public BottomStrokeCheckedLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public BottomStrokeCheckedLinearLayout(Context context, AttributeSet attrs,
            int defStyle) {
        super(context, attrs, defStyle);
        init();
    }
    
    public BottomStrokeCheckedLinearLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }
    
    private void init() {
        // Example: at density 1.5, 0.5 × 1.5 = 0.75 truncates to 0 and is raised to 1; at density
        // 3 it is 1.5, which truncates to 1.
        mDividerHeight = (int) (DIVIDER_DIP * getResources().getDisplayMetrics().density);
        if (mDividerHeight < 1) {
            mDividerHeight = 1;
        }
        mDividerPaint = new Paint();
        mDividerPaint.setColor(Color.parseColor("#cccccc"));
    }
    
    @Override
    protected void onDraw(Canvas canvas) {
        int height = getHeight();
        // The strip covers the full width and the bottom mDividerHeight pixels; children are drawn
        // after onDraw, so they can cover it.
        canvas.drawRect(0, height - mDividerHeight, getWidth(), height,  mDividerPaint);
        super.onDraw(canvas);
    }
}
