/*
 * Draws a tappable on/off switch whose default size is 52 by 32 dp; its only state is mOpened.
 * Each click flips that state, requests a redraw and then calls the listener's on or off method.
 * onDraw paints the track and knob from the current state.
 */
package com.zendeza.cloud.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * On/off switch: a rounded track, green when on and grey when off, with a white knob on the
 * side of the state. A tap flips it and tells the listener.
 */
public class SwitchView extends View implements View.OnClickListener {

    public interface OnStateChangedListener {
        void toggleToOn(View view);

        void toggleToOff(View view);
    }

    private static final int COLOR_ON = Color.rgb(0x4c, 0xd9, 0x64);
    private static final int COLOR_OFF = Color.rgb(0xd5, 0xd5, 0xd5);

    private boolean mOpened;
    private OnStateChangedListener mListener;
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mRect = new RectF();

    public SwitchView(Context context) {
        this(context, null);
    }

    public SwitchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The view listens to its own clicks, so a later setOnClickListener call from outside
        // replaces the toggling.
        setOnClickListener(this);
    }

    public void setOnStateChangedListener(OnStateChangedListener listener) {
        mListener = listener;
    }

    public boolean isOpened() {
        return mOpened;
    }

    @Override
    public void onClick(View v) {
        // The state flips before the listener runs, so isOpened() called inside toggleToOn or
        // toggleToOff already returns the new value.
        mOpened = !mOpened;
        invalidate();
        if (mListener != null) {
            if (mOpened) {
                mListener.toggleToOn(this);
            } else {
                mListener.toggleToOff(this);
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float density = getResources().getDisplayMetrics().density;
        // resolveSize keeps the 52 by 32 dp default unless the parent's spec is EXACTLY, or
        // AT_MOST with a smaller size. At density 2 the default is 104 by 64 px.
        setMeasuredDimension(resolveSize((int) (52 * density), widthMeasureSpec),
                resolveSize((int) (32 * density), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float w = getWidth() - getPaddingLeft() - getPaddingRight();
        float h = getHeight() - getPaddingTop() - getPaddingBottom();
        float left = getPaddingLeft();
        float top = getPaddingTop();
        // The corner radius is half the inner height, so both ends of the track are semicircles.
        float radius = h / 2;
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setColor(mOpened ? COLOR_ON : COLOR_OFF);
        mRect.set(left, top, left + w, top + h);
        canvas.drawRoundRect(mRect, radius, radius, mPaint);
        // The knob is inset by 8% of the height. For example, h = 64 gives radius 32, inset 5.12
        // and a knob radius of about 26.9.
        float inset = h * 0.08f;
        float knobRadius = radius - inset;
        // The knob centre sits one track radius in from the right end when on, and from the left
        // end when off.
        float cx = mOpened ? left + w - radius : left + radius;
        mPaint.setColor(Color.WHITE);
        canvas.drawCircle(cx, top + radius, knobRadius, mPaint);
    }
}
