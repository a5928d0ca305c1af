/*
 * Tracks the tallest height seen for the current width. The listener is called only when the
 * keyboard state worked out from that height flips, and it receives the new size.
 */
package com.zendeza.cloud.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * RelativeLayout that tells when the soft keyboard shows or hides, seen as the layout losing or
 * regaining more than a quarter of its tallest height.
 */
public class InputMethodRelativeLayout extends RelativeLayout {

    public interface OnSizeChangedListenner {
        void onSizeChange(boolean isKeyboardShown, int w, int h);
    }

    private OnSizeChangedListenner mListener;
    private int mMaxHeight;
    private boolean mKeyboardShown;

    public InputMethodRelativeLayout(Context context) {
        super(context);
    }

    public InputMethodRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public InputMethodRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setOnSizeChangedListenner(OnSizeChangedListenner listener) {
        mListener = listener;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // A change of width is a rotation: the tallest height is measured again.
        if (w != oldw) {
            mMaxHeight = 0;
        }
        mMaxHeight = Math.max(mMaxHeight, h);
        // For example, with a tallest height of 1600, a height of 1000 counts as shown because 600
        // lost is over 400. A height of 1300 does not, because 300 lost is under 400.
        boolean shown = mMaxHeight - h > mMaxHeight / 4;
        // Only a change of state is reported, so resizes that keep the same state stay silent.
        if (shown != mKeyboardShown) {
            mKeyboardShown = shown;
            if (mListener != null) {
                mListener.onSizeChange(shown, w, h);
            }
        }
    }
}
