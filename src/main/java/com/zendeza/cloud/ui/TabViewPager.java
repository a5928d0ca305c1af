package com.zendeza.cloud.ui;

import android.annotation.TargetApi;
import android.content.Context;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.zendeza.cloud.R;
import com.zendeza.cloud.view.HomeworkPreviewViewPager;

/**
 * Joins a HomeworkPreviewViewPager with a TabHostView so tab clicks move the pager and page
 * changes update the current tab. One TabViewPagerAdapter feeds both. Through onPageSelected, a
 * TabListener is told which tab lost and which gained the selection, and clicking the current tab
 * reports a reselect. The layout must contain children with ids pager and tabs, and
 * setPagerAdapter must be called after inflation.
 */
public class TabViewPager extends FrameLayout implements ViewPager.OnPageChangeListener, TabHostView.OnTabSelectionChanged {

    public interface TabListener {
        public void onTabSelected(TabHostView.TabView tabView);
        public void onTabUnselected(TabHostView.TabView tabView);
        public void onTabReselected(TabHostView.TabView tabView);
    }

    private HomeworkPreviewViewPager mPager;
    private TabHostView mTabHostView;

    /**
     * Null until the first onPageSelected, then the tab child at the selected position.
     */
    private TabHostView.TabView mCurrentTabView;

    private TabListener mTabListener;

    public TabViewPager(Context context) {
        super(context);
    }

    public TabViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TabViewPager(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(21)
    public TabViewPager(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // Both views are found by id once inflation finishes; a missing pager child makes the next
        // line throw NullPointerException.
        mPager = (HomeworkPreviewViewPager) findViewById(R.id.pager);
        mTabHostView = (TabHostView) findViewById(R.id.tabs);

        mPager.addOnPageChangeListener(this);
    }

    /**
     * Gives one adapter to both the pager and the tabs and makes this view the tab click listener;
     * it returns this so calls can be chained.
     */
    public TabViewPager setPagerAdapter(final TabViewPagerAdapter tabViewPagerAdapter) {
        mPager.setAdapter(tabViewPagerAdapter);
        mTabHostView.setTabHostAdapter(tabViewPagerAdapter);
        mTabHostView.setTabSelectionChanged(this);
        return this;
    }

    public void setTabListener(TabListener tabListener) {
        this.mTabListener = tabListener;
    }

    public ViewPager getViewPager() {
        return mPager;
    }

    public TabHostView getTabHostView() {
        return mTabHostView;
    }

    @Override
    public void onTabSelectionChanged(TabHostView.TabView tabView, boolean clicked) {
        // Trace with the pager on page 2 and tab 2 current: clicking tab 2 reports a reselect,
        // then alreadyShown calls onPageSelected(2), which reports tab 2 unselected and selected
        // again. Before any page event, clicking the tab of the shown page would set no current
        // tab, because ViewPager reports no change when asked for the page it already shows. The
        // direct call covers that case.
        boolean alreadyShown = mPager.getCurrentItem() == tabView.getIndex();
        if (mCurrentTabView != tabView) {
            mPager.setCurrentItem(tabView.getIndex(), true);
        } else if (mTabListener != null) {
            mTabListener.onTabReselected(tabView);
        }
        if (alreadyShown) {
            onPageSelected(tabView.getIndex());
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    /**
     * Takes the tab child at the same position, so tabs must be in page order. The first selection
     * only reports a select; later selections report the old tab unselected before the new one is
     * selected.
     */
    @Override
    public void onPageSelected(int position) {
        if (mCurrentTabView == null) {
            mCurrentTabView =
                    (TabHostView.TabView) mTabHostView
                            .getChildAt(position);
            if (mTabListener != null) {
                mTabListener.onTabSelected(mCurrentTabView);
            }
        } else {
            if (mTabListener != null) {
                mTabListener.onTabUnselected(mCurrentTabView);
            }
            mCurrentTabView =
                    (TabHostView.TabView) mTabHostView
                            .getChildAt(position);
            if (mTabListener != null) {
                mTabListener.onTabSelected(mCurrentTabView);
            }
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    /**
     * PagerAdapter already provides registerDataSetObserver and unregisterDataSetObserver, so a
     * call to notifyDataSetChanged on this adapter also rebuilds the tabs. Subclasses still supply
     * the pages and the TabHostAdapter tab methods.
     */
    public static abstract class TabViewPagerAdapter extends FragmentPagerAdapter implements TabHostView.TabHostAdapter {

        public TabViewPagerAdapter(FragmentManager fm) {
            super(fm);
        }
    }
}
