/*
 * Draws through a translated canvas: onDraw shifts by the accumulated drag offset, calls render,
 * then restores, so subclasses draw in unshifted coordinates. The offset starts at zero and
 * changes only in onTouchEvent once bindTouch has set the flag; until then, touches get the View
 * default handling.
 */
package com.zendeza.cloud.view;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Base of the chart views: onDraw hands the canvas to render, which a chart view fills.
 * getBarLnDefaultSpadding gives the default room around a chart; after bindTouch the drawn chart
 * can be dragged about in the view (unless the chart view handles touches itself).
 */
public abstract class DemoView extends View {
    private static final int DEFAULT_PADDING_DP = 30;

    /**
     * Once set, it is never cleared.
     */
    private boolean mTouchBound;
    private float mOffsetX;
    private float mOffsetY;
    private float mLastX;
    private float mLastY;

    public DemoView(Context context) {
        super(context);
    }

    public DemoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DemoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public abstract void render(Canvas canvas);

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.save();
        canvas.translate(mOffsetX, mOffsetY);
        render(canvas);
        canvas.restore();
    }

    /**
     * Left, top, right and bottom room around the chart, in pixels.
     */
    protected int[] getBarLnDefaultSpadding() {
        // 30 dp in pixels, truncated; density 2 gives 60 on every side.
        int padding = (int) (DEFAULT_PADDING_DP * getResources().getDisplayMetrics().density);
        return new int[]{padding, padding, padding, padding};
    }

    /**
     * Lets the user drag the chart about; view is this view, chart the chart it renders (both
     * are moved as one drawing).
     */
    protected void bindTouch(View view, Object chart) {
        mTouchBound = true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!mTouchBound) {
            return super.onTouchEvent(event);
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                // Each move adds the finger's shift since the last event; last x 100 and now 130
                // moves the chart 30 px to the right.
                mOffsetX += event.getX() - mLastX;
                mOffsetY += event.getY() - mLastY;
                invalidate();
                // fall through: the next move is measured from here
            case MotionEvent.ACTION_DOWN:
                // DOWN only records the start point, so a new drag never jumps by the distance
                // from where the previous drag ended.
                mLastX = event.getX();
                mLastY = event.getY();
                break;
            default:
                break;
        }
        // Returning true for every action keeps the whole gesture coming to this view once touch
        // is bound.
        return true;
    }
}
