/*
 * The ListView's ArrayAdapter is built on mItems, so addItems appends to the adapter's own list
 * and then notifies it. Nothing here removes items, so repeated calls keep adding. Showing and
 * placing the window is left to the caller through PopupWindow.
 */
package com.zendeza.cloud.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Drop-down menu of text items, as wide as asked (the view it drops from); a tap on an item goes
 * to the OnItemClickListener, a tap outside closes it.
 */
public class PopMenu extends PopupWindow {
    private final List<String> mItems = new ArrayList<>();
    private final ArrayAdapter<String> mAdapter;
    private final ListView mListView;

    public PopMenu(Context context, int width) {
        super(context);
        mAdapter = new ArrayAdapter<>(context, android.R.layout.simple_list_item_1, mItems);
        mListView = new ListView(context);
        mListView.setAdapter(mAdapter);
        mListView.setBackgroundColor(Color.WHITE);
        setContentView(mListView);
        setWidth(width);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        // A background drawable, together with outside touch and focus, lets a tap outside or the
        // back key dismiss the window.
        setBackgroundDrawable(new ColorDrawable(Color.WHITE));
        setOutsideTouchable(true);
        setFocusable(true);
    }

    public void addItems(String[] items) {
        mItems.addAll(Arrays.asList(items));
        mAdapter.notifyDataSetChanged();
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        mListView.setOnItemClickListener(listener);
    }
}
