/*
 * Watches every touch in dispatchTouchEvent before passing it on. DOWN and MOVE record raw Y; on
 * UP, canLoad decides whether to start a load, which sets mLoading and calls the listener. The
 * screen must call setLoading(false) when its load ends, or no further load can start. The list is
 * found lazily and cached on first use, by both the scroll-up callback and the load checks.
 */
package com.zendeza.cloud.view;

import android.content.Context;
import android.graphics.Color;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

/**
 * Pull to refresh (the support library's SwipeRefreshLayout) plus load-more: pulling up when the
 * list inside is scrolled to its last row calls OnLoadListener.onLoad. The list is the first
 * ListView (or ExpandableListView) in the layout's child, however deeply wrapped. While loading,
 * a footer row under the list shows a text that the screen sets (loading / no more); once shown it
 * stays, with the last text set.
 */
public class SwipeRefreshLayout extends android.support.v4.widget.SwipeRefreshLayout {

    public interface OnLoadListener {
        void onLoad();
    }

    /**
     * Pixels a finger must move before the platform treats it as a scroll; a pull up must cover at
     * least this.
     */
    private final int mTouchSlop;
    private ListView mListView;
    private TextView mFooterView;
    /**
     * Keeps the footer from being added twice; it is never removed.
     */
    private boolean mFooterAdded;
    private OnLoadListener mOnLoadListener;
    private boolean mLoading;
    private boolean mCloseLoad;
    private float mDownY;
    /**
     * Raw screen Y, so the distance stays right even when the list scrolls under the finger.
     */
    private float mLastY;

    public SwipeRefreshLayout(Context context) {
        this(context, null);
    }

    public SwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        mFooterView = new TextView(context);
        int padding = (int) (12 * getResources().getDisplayMetrics().density);
        mFooterView.setPadding(0, padding, 0, padding);
        mFooterView.setGravity(Gravity.CENTER);
        mFooterView.setTextColor(Color.GRAY);
        mFooterView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        mFooterView.setText("正在加载...");
        // The support class only sees its direct child; a list wrapped in another layout is asked
        // itself whether it can still scroll up.
        setOnChildScrollUpCallback(new OnChildScrollUpCallback() {
            @Override
            public boolean canChildScrollUp(@NonNull android.support.v4.widget.SwipeRefreshLayout parent,
                    @Nullable View child) {
                ListView list = getListView();
                View target = list != null ? list : child;
                // -1 asks about scrolling up; while this is true, a pull down scrolls the list
                // instead of refreshing.
                return target != null && target.canScrollVertically(-1);
            }
        });
    }

    private ListView getListView() {
        // Searched once and cached; while no list is laid out yet, null is returned and the search
        // runs again on the next call.
        if (mListView == null) {
            mListView = findListView(this);
        }
        return mListView;
    }

    private static ListView findListView(ViewGroup group) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            // Depth first in child order, so the first ListView in that order wins;
            // ExpandableListView is a ListView, so it matches too.
            if (child instanceof ListView) {
                return (ListView) child;
            }
            if (child instanceof ViewGroup) {
                ListView list = findListView((ViewGroup) child);
                if (list != null) {
                    return list;
                }
            }
        }
        return null;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownY = event.getRawY();
                mLastY = mDownY;
                break;
            case MotionEvent.ACTION_MOVE:
                mLastY = event.getRawY();
                break;
            case MotionEvent.ACTION_UP:
                // Checked before the event reaches the children.
                if (canLoad()) {
                    setLoading(true);
                    mOnLoadListener.onLoad();
                }
                break;
            default:
                break;
        }
        // Always passed on, so the list and the refresh pull still see every event.
        return super.dispatchTouchEvent(event);
    }

    /**
     * A load starts on a pull up (by more than the touch slop) ending with the list's last row in
     * view, unless load-more is closed, a load or refresh is running, or nobody listens.
     */
    private boolean canLoad() {
        ListView list = getListView();
        // With a slop of 16 px, a down at raw Y 800 and a last move at 780 make a 20 px pull up,
        // which counts; a last move at 790 would not.
        return !mCloseLoad && mOnLoadListener != null && !mLoading && !isRefreshing()
                && mDownY - mLastY >= mTouchSlop
                && list != null && list.getCount() > 0
                && list.getLastVisiblePosition() == list.getCount() - 1;
    }

    public void setOnLoadListener(OnLoadListener listener) {
        mOnLoadListener = listener;
    }

    public boolean isLoading() {
        return mLoading;
    }

    public void setLoading(boolean loading) {
        mLoading = loading;
        ListView list = getListView();
        if (loading && !mFooterAdded && list != null) {
            // Added as unselectable with no data, and only on the first load, so a list that never
            // loads never shows it.
            list.addFooterView(mFooterView, null, false);
            mFooterAdded = true;
        }
        if (!loading) {
            // Clearing the distance means an UP without a fresh DOWN measures 0 and cannot start a
            // load.
            mDownY = 0;
            mLastY = 0;
        }
    }

    public void setFooterViewTextview(String text) {
        // Changes the single footer view, so the text stays until it is set again.
        mFooterView.setText(text);
    }

    /**
     * true turns load-more off: pulling up then loads nothing.
     */
    public void setCloseLoad(boolean closeLoad) {
        mCloseLoad = closeLoad;
    }
}
