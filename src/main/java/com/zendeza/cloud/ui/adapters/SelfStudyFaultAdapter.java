/*
 * Reports a count of zero, so a list view backed by it never calls getItem or getView and shows no
 * rows. The null item and the returned convertView therefore never come into use. The context
 * given to the constructor is not kept.
 */
package com.zendeza.cloud.ui.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

/**
 * The wrong questions of a self-study report. The report screen gives it no questions yet (its
 * history request carries none), so the list stays empty.
 */
public class SelfStudyFaultAdapter extends BaseAdapter {

    public SelfStudyFaultAdapter(Context context) {
    }

    @Override
    public int getCount() {
        return 0;
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return convertView;
    }
}
