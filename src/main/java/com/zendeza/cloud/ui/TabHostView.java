/*
 * A horizontal LinearLayout whose children are tab views supplied by a TabHostAdapter.
 * setTabHostAdapter registers a DataSetObserver. Each change the adapter reports removes all
 * children and adds one child per tab, in index order. A click on a tab is passed to the
 * OnTabSelectionChanged listener with clicked set to true. Tabs are built only when the adapter
 * reports a change, not when the adapter is set.
 */
package com.zendeza.cloud.ui;

import android.annotation.TargetApi;
import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

public class TabHostView extends LinearLayout {

    /**
     * TabHostView的适配器，用于生成对应的TabView
     */
    public interface TabHostAdapter {
        /**
         * @param parent
         *        父Layout
         * @param index
         *        需要显示的tab的索引
         */
        public TabView getTabView(TabHostView parent, int index);

        /**
         * 返回当前Tab索引对应的Tab数据
         *
         * @param position
         *            Tab索引
         * @return Tab数据
         */
        public Object getTabItem(int position);

        /**
         * @return Tab的数量
         */
        public int getTabCount();

        /**
         * setTabHostAdapter registers the view's own observer here, and any onChanged call
         * rebuilds the tabs.
         */
        public void registerDataSetObserver(DataSetObserver observer);

        public void unregisterDataSetObserver(DataSetObserver observer);

    }

    public interface TabView {

        /**
         * 设置当前tab的索引
         *
         * @param tabIndex
         */
        public void setIndex(int tabIndex);

        /**
         * @return 当前tab的索引
         */
        public int getIndex();

        /**
         * Must return an object that also implements TabView, because the click listener casts the
         * clicked view back to TabView.
         */
        public View getView();

    }

    /**
     * TabHostView的adapter的changed事件
     */
    private final DataSetObserver mDataSetObserver = new DataSetObserver() {

        @Override
        public void onChanged() {
            // Rebuilds every tab on each change; tabs are not updated one at a time.
            dataSetChanged();
        }
    };

    private TabHostAdapter mAdapter;

    public TabHostView(Context context) {
        super(context);
    }

    public TabHostView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TabHostView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @TargetApi(21)
    public TabHostView(Context context, AttributeSet attrs, int defStyleAttr,
                       int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * 点击Tab选中时，控制ViewPager做出相应的滑动，或者在未创建ViewPager时代理Tab的选中事件
     */
    private final OnClickListener mTabOnClickListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            // The clicked view is the one returned by getView, so it must implement TabView or
            // this cast throws ClassCastException.
            TabView tabView = (TabView) v;
            // With no listener set, tab clicks do nothing.
            if (mTabSelectionChanged != null) {
                mTabSelectionChanged
                        .onTabSelectionChanged(tabView, true);
            }
        }
    };
    /**
     * 当ViewPager的选中页改变，或Tab选中时调用
     */
    private OnTabSelectionChanged mTabSelectionChanged;

    public void setTabHostAdapter(TabHostAdapter adapter) {
        // Setting the same adapter again does nothing, so the observer is not registered twice.
        // The new adapter must not be null, because register is called on it.
        if (mAdapter != adapter) {
            if (mAdapter != null) {
                mAdapter.unregisterDataSetObserver(mDataSetObserver);
            }
            mAdapter = adapter;
            mAdapter.registerDataSetObserver(mDataSetObserver);
        }
    }

    public void setTabSelectionChanged(OnTabSelectionChanged tabSelectionChanged) {
        mTabSelectionChanged = tabSelectionChanged;
    }

    private void dataSetChanged() {
        // Child i is the tab for index i; TabViewPager relies on this when it calls getChildAt
        // with a page position. A count of 0 leaves the layout empty.
        removeAllViews();
        int tabCount = mAdapter.getTabCount();
        TabView tabView;
        for (int i = 0; i < tabCount; i++) {
            tabView = mAdapter.getTabView(this, i);
            tabView.getView().setOnClickListener(mTabOnClickListener);
            addView(tabView.getView());
        }
    }

    /**
     * 当ViewPager的选中页改变，或Tab选中时回调
     */
    public interface OnTabSelectionChanged {
        public void onTabSelectionChanged(TabView tabView, boolean clicked);
    }

}
