/*
 * Same checked-state handling as CheckedLinearLayout, on a RelativeLayout: a flag that adds
 * state_checked to the drawable state while true, with no change listener.
 */
package com.zendeza.cloud.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Checkable;
import android.widget.RelativeLayout;

/**
 * RelativeLayout with a checked state, shown through state_checked on its own drawables; children
 * with duplicateParentState follow it. Clicks do not toggle it.
 */
public class CheckedRelativeLayout extends RelativeLayout implements Checkable {
    private static final int[] CHECKED_STATE_SET = {android.R.attr.state_checked};

    private boolean mChecked;

    public CheckedRelativeLayout(Context context) {
        super(context);
    }

    public CheckedRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CheckedRelativeLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected int[] onCreateDrawableState(int extraSpace) {
        // The extra slot asked of the parent is where state_checked gets merged.
        final int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
        if (mChecked) {
            mergeDrawableStates(drawableState, CHECKED_STATE_SET);
        }
        return drawableState;
    }

    @Override
    public void setChecked(boolean checked) {
        // Setting the value it already has does nothing, so there is no needless redraw.
        if (mChecked != checked) {
            mChecked = checked;
            // Re-runs onCreateDrawableState so the background and duplicateParentState children
            // show the new state.
            refreshDrawableState();
        }
    }

    @Override
    public boolean isChecked() {
        return mChecked;
    }

    @Override
    public void toggle() {
        setChecked(!mChecked);
    }
}
