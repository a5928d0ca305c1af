/*
 * Callback given the view that changed, as a Checkable, and its new checked state.
 */
package com.zendeza.cloud.view;

import android.widget.Checkable;

/**
 * Told when a checkable view of this package (CheckedImageView, CheckedLinearLayout,
 * CheckedRelativeLayout) changes its checked state.
 */
public interface OnCheckedChangeListener {
    void onCheckedChanged(Checkable checkable, boolean isChecked);
}
