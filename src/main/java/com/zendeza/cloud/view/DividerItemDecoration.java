/*
 * Passes context and orientation straight to the support class, which draws the divider and makes
 * room for it through item offsets.
 */
package com.zendeza.cloud.view;

import android.content.Context;

/**
 * Divider between the rows of a RecyclerView: the support library's decoration (theme's
 * listDivider), orientation 1 = vertical list, 0 = horizontal.
 */
public class DividerItemDecoration extends android.support.v7.widget.DividerItemDecoration {

    public DividerItemDecoration(Context context, int orientation) {
        super(context, orientation);
    }
}
