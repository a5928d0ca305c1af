/*
 * Declares one callback that answers a back press with a boolean.
 */
package com.zendeza.cloud.view.actionsheet;

public interface OnBackPressListener {
    public boolean onBackPressClick();
}
