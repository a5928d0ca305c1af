/*
 * Horizontal layout whose content slides sideways by 125 dp through a Scroller, driven by
 * showMenu, hideMenu and showOrHideMenu. Each call starts a one-second scroll and invalidates. The
 * redraw makes the framework call computeScroll, which applies the scroller's current x with
 * scrollTo and posts another invalidate until the animation ends. onDraw also paints a 1 px grey
 * line along the bottom edge.
 */
package com.zendeza.cloud.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.LinearLayout;
import android.widget.Scroller;

public class ClickToScrollLinearLayout extends LinearLayout {

    private static final double DIVIDER_DIP = 0.5;

    private int mWindowWidth;
    private static final double SCROLL_TO_DIP = 125;
    private static final int SCROLL_DURATION = 1000;
    private int mTargeScrollWidth;
    private Context mContext;
    private Scroller mScroller;
    private int mDividerHeight;
    private Paint mDividerPaint;

    public ClickToScrollLinearLayout(Context context) {

        this(context, null, 0);
    }

    public ClickToScrollLinearLayout(Context context, AttributeSet attrs) {

        this(context, attrs, 0);
    }

    public ClickToScrollLinearLayout(Context context, AttributeSet attrs, int defStyle) {

        super(context, attrs, defStyle);

        mContext = context;
        setWillNotDraw(false);

        mScroller = new Scroller(context);

        init();
    }

    private void init() {

        // At density 2 the slide distance is 250 px.
        mTargeScrollWidth = (int) (SCROLL_TO_DIP * getResources().getDisplayMetrics().density);
        mDividerHeight = 1;
        mDividerPaint = new Paint();
        mDividerPaint.setColor(Color.parseColor("#cccccc"));
    }

    public void showMenu() {

        // If the content is already at the full distance nothing starts; otherwise the scroll
        // starts from 0, whatever the current offset.
        if (mScroller.getCurrX() != mTargeScrollWidth) {
            mScroller.startScroll(0, 0, mTargeScrollWidth, 0, SCROLL_DURATION);
            invalidate();
        }
    }

    public void hideMenu() {

        if (mScroller.getCurrX() != 0) {
            mScroller.startScroll(mTargeScrollWidth, 0, -mTargeScrollWidth, 0, SCROLL_DURATION);
            invalidate();
        }
    }

    public void showOrHideMenu() {

        // Toggles only when resting at one end; while a scroll is partway, neither branch runs and
        // only a redraw is requested.
        if (mScroller.getCurrX() == mTargeScrollWidth) {
            mScroller.startScroll(mTargeScrollWidth, 0, -mTargeScrollWidth, 0, SCROLL_DURATION);
        } else if (mScroller.getCurrX() == 0) {
            mScroller.startScroll(0, 0, mTargeScrollWidth, 0, SCROLL_DURATION);
        }

        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {

        int left = 0;
        int top = getHeight() - mDividerHeight;
        // The line runs past the right edge by the slide distance, so it still spans the visible
        // width once the content has scrolled.
        int right = getWidth() + mTargeScrollWidth;
        int bottom = getHeight();

        canvas.drawRect(left, top, right, bottom, mDividerPaint);
        super.onDraw(canvas);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        return super.onTouchEvent(event);
    }

    @Override
    public void computeScroll() {

        // computeScrollOffset returns false once the animation has finished, which stops the
        // invalidate loop.
        if (mScroller.computeScrollOffset()) {
            scrollTo(mScroller.getCurrX(), 0);
            postInvalidate();
        }
    }
}
