/*
 * Grey strip that draws a filled triangle at its centre and forwards its own clicks to one
 * optional listener. A click does not flip the arrow; the owner decides the state and calls
 * changeState, which only stores it and redraws.
 */
package com.zendeza.cloud.view.handwriting;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

/**
 * Bar between the question and the answer area, with an arrow that points down while the area
 * is open (tap to close it) and up while it is closed. A tap tells the listener.
 */
public class ToggleView extends View implements View.OnClickListener {

    public interface OnToggleClickListener {
        void onToggleClick();
    }

    /**
     * Starts open, so the arrow points down until changeState(false) is called.
     */
    private boolean mOpen = true;
    private OnToggleClickListener mListener;
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path mArrow = new Path();

    public ToggleView(Context context) {
        this(context, null);
    }

    public ToggleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(Color.rgb(0xee, 0xee, 0xee));
        mPaint.setColor(Color.rgb(0x88, 0x88, 0x88));
        setOnClickListener(this);
    }

    public void setOnToggleClickListener(OnToggleClickListener listener) {
        mListener = listener;
    }

    /**
     * Shows whether the answer area is open.
     */
    public void changeState(boolean open) {
        mOpen = open;
        invalidate();
    }

    @Override
    public void onClick(View v) {
        if (mListener != null) {
            mListener.onToggleClick();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int height = (int) (24 * getResources().getDisplayMetrics().density);
        // Width is the parent's size through getDefaultSize, or the minimum width when
        // unspecified. Height asks for 24 dp, capped by the parent's spec.
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        float half = getHeight() / 3f;
        // tip is signed. With a height of 24 px, half is 8 and tip is 4 when open, so the base
        // sits at y 8 and the apex at y 16, pointing down. When closed, the sign flips and the
        // arrow points up.
        float tip = mOpen ? half / 2 : -half / 2;
        mArrow.reset();
        mArrow.moveTo(cx - half, cy - tip);
        mArrow.lineTo(cx + half, cy - tip);
        mArrow.lineTo(cx, cy + tip);
        mArrow.close();
        canvas.drawPath(mArrow, mPaint);
    }
}
