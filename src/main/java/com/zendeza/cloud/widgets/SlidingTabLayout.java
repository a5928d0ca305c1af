/*
 * Horizontally scrolling tab bar that holds one SlidingTabStrip and fills it with one inflated tab
 * per TabList entry. Selection lives in mSelectIndex and is pushed out three ways: the child
 * views' selected state, the strip's indicator position, and a scroll that centres the tab.
 * setTabTitle rebuilds the tabs, setCurrent selects one programmatically, and tab clicks select a
 * tab and report the change to the OnTabChangeListener.
 */
package com.zendeza.cloud.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zendeza.cloud.R;

public class SlidingTabLayout extends HorizontalScrollView implements View.OnClickListener {
    private int mSelectIndex = 0;
    private TabList mTabTitle;
    private SlidingTabStrip mTabStrip;
    private OnTabChangeListener mListener;

    public SlidingTabLayout(Context context) {
        this(context, null);
    }

    public SlidingTabLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SlidingTabLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setHorizontalScrollBarEnabled(false);
        setFillViewport(true);
        mTabStrip = (SlidingTabStrip) LayoutInflater.from(context).inflate(R.layout.view_tab_strip, this, false);
        addView(mTabStrip, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        setOverScrollMode(OVER_SCROLL_NEVER);
    }

    public void setTabTitle(TabList list, int selectIndex) {
        // Old tabs are cleared even for a null list, which leaves the strip empty and mSelectIndex
        // unchanged.
        mTabStrip.removeAllViews();
        mTabTitle = list;
        if (mTabTitle != null) {
            mSelectIndex = selectIndex;
            //保证在重新添加view后之前的选择项有效
            mTabStrip.onViewPagerPageChanged(selectIndex, 0);
            initTabView();
        }
    }

    public void setOnTabChangeListener(OnTabChangeListener listener) {
        this.mListener = listener;
    }

    private void initTabView() {
        for (int i = 0; i < mTabTitle.size(); i++) {
            RelativeLayout frameLayout = (RelativeLayout) LayoutInflater.from(getContext()).inflate(R.layout.item_scroll_tab_new, mTabStrip, false);
            TextView txt_tab = (TextView) frameLayout.findViewById(R.id.tab_text);
            txt_tab.setText(mTabTitle.get(i));
            frameLayout.setOnClickListener(this);
            mTabStrip.addView(frameLayout);
            if (mSelectIndex == i) {
                frameLayout.setSelected(true);
                txt_tab.setSelected(true);
            }
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (null != mTabTitle) {
            // Re-applies the selection once attached, so the selected tab gets centred when layout
            // produces widths.
            setCurrent(mSelectIndex);
        }
    }

    public void setCurrent(int cur) {
        int childCount = mTabStrip.getChildCount();
        // An empty strip or an out-of-range index is ignored without changing anything.
        if (childCount == 0 || cur < 0 || cur >= childCount) return;
        mSelectIndex = cur;
        mTabStrip.onViewPagerPageChanged(cur, 0);
        for (int i = 0; i < childCount; i++) {
            mTabStrip.getChildAt(i).setSelected(i == cur);
        }
        View frameLayout = mTabStrip.getChildAt(mSelectIndex);
        // A zero width means the tab has not been laid out yet; the retry 200 ms later re-reads
        // mSelectIndex, so the latest selection wins.
        if (0 != frameLayout.getWidth()) {
            scrollToCenter(mSelectIndex);
        } else {
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    setCurrent(mSelectIndex);
                }
            }, 200);
        }
    }

    private void scrollToCenter(int childPosition) {
        int childCount = mTabStrip.getChildCount();
        if (childCount < 0 || childPosition < 0 || childPosition >= childCount) {
            return;
        }
        final View selectedChild = mTabStrip.getChildAt(childPosition);
        if (selectedChild != null) {
            int childLeft = selectedChild.getLeft();
            // Places the tab's centre at the view's centre: view width 1080, tab left 900 and
            // width 200 give 900 - (540 - 100) = 460, putting the tab's centre at 1000 - 460 =
            // 540. HorizontalScrollView clamps the value, so early tabs stay at 0.
            int scrollDistance = childLeft - (getWidth() / 2 - selectedChild.getMeasuredWidth() / 2);
            scrollTo(scrollDistance, 0);
        }
    }

    @Override
    public void onClick(View v) {
        for (int i = 0; i < mTabStrip.getChildCount(); i++) {
            if (v == mTabStrip.getChildAt(i)) {
                scrollToCenter(i);
                mTabStrip.onViewPagerPageChanged(i, 0);
                mTabStrip.getChildAt(i).setSelected(true);
                if (mListener != null) {
                    // The old index is reported before mSelectIndex is updated; going from tab 1
                    // to tab 3 gives onTabChanged(1, 3), and re-tapping tab 3 gives (3, 3).
                    mListener.onTabChanged(mSelectIndex, i);
                }
                mSelectIndex = i;
            } else {
                mTabStrip.getChildAt(i).setSelected(false);
            }
        }
    }

    public int getSelectIndex() {
        return mSelectIndex;
    }

    public static interface OnTabChangeListener {
        void onTabChanged(int oldIndex, int newIndex);
    }

    public static interface TabList {
        String get(int position);

        int size();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Every event asks the parent not to intercept, so an enclosing scrolling parent cannot
        // take over drags that start on the tabs.
        getParent().requestDisallowInterceptTouchEvent(true);
        return super.dispatchTouchEvent(ev);
    }
}
