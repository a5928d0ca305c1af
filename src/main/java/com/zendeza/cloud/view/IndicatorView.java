/*
 * initIndicators rebuilds one oval dot per page, each with its own GradientDrawable, and colours
 * the first dot. The screen must add the listener from getOnViewPagerChangeListener to its
 * ViewPager. On each selected page, that listener recolours every dot through select.
 */
package com.zendeza.cloud.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Row of dots under a ViewPager, one per page; the current page's dot is blue, the others grey.
 * initIndicators makes the dots (the first one current); the page change listener moves the
 * current dot.
 */
public class IndicatorView extends LinearLayout {
    private static final int COLOR_SELECTED = Color.parseColor("#3a9bfc");
    private static final int COLOR_NORMAL = Color.parseColor("#cccccc");

    private final ViewPager.OnPageChangeListener mOnPageChangeListener = new ViewPager.SimpleOnPageChangeListener() {
        @Override
        public void onPageSelected(int position) {
            select(position);
        }
    };

    public IndicatorView(Context context) {
        this(context, null);
    }

    public IndicatorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER);
    }

    public void initIndicators(int count) {
        // Old dots are removed first, so calling again with a new page count leaves no stale dots.
        removeAllViews();
        float density = getResources().getDisplayMetrics().density;
        // 6 dp dots with 4 dp margins on each side, so dot centres are 14 dp apart.
        int size = (int) (6 * density);
        int margin = (int) (4 * density);
        for (int i = 0; i < count; i++) {
            View dot = new View(getContext());
            GradientDrawable shape = new GradientDrawable();
            shape.setShape(GradientDrawable.OVAL);
            dot.setBackground(shape);
            LayoutParams params = new LayoutParams(size, size);
            params.setMargins(margin, margin, margin, margin);
            addView(dot, params);
        }
        // With count 0 there are no dots and select changes nothing.
        select(0);
    }

    private void select(int position) {
        // Every child is taken as a dot whose background is a GradientDrawable; a position outside
        // 0..count-1, such as 5 with 3 dots, leaves all dots in the normal colour.
        for (int i = 0; i < getChildCount(); i++) {
            ((GradientDrawable) getChildAt(i).getBackground()).setColor(i == position ? COLOR_SELECTED : COLOR_NORMAL);
        }
    }

    public ViewPager.OnPageChangeListener getOnViewPagerChangeListener() {
        return mOnPageChangeListener;
    }
}
