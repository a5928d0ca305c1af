/*
 * Keeps every loaded student summary in one list that only grows until setData empties it. setData
 * reuses addData, so the first page and later pages both go through the same null check and the
 * same change notification. Each row shows only the student's name, in the platform's one-line
 * list item layout. A recycled row view is reused instead of being inflated again.
 */
package com.zendeza.cloud.ui.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zendeza.cloud.model.ClassSummaryTermReport;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows of a class's term summary, one student each; pages are appended with addData.
 */
public class ClassSummaryReportAdapter extends BaseAdapter {

    private final Context mContext;
    /**
     * The adapter owns this list. The caller's lists are copied in, so changes the caller makes to
     * them later do not reach the rows until the next setData or addData.
     */
    private final List<ClassSummaryTermReport.StudentSummaryTermReport> mData = new ArrayList<>();

    public ClassSummaryReportAdapter(Context context) {
        mContext = context;
    }

    /**
     * Replaces the rows (first page).
     */
    public void setData(List<ClassSummaryTermReport.StudentSummaryTermReport> data) {
        mData.clear();
        addData(data);
    }

    /**
     * Appends a further page.
     */
    public void addData(List<ClassSummaryTermReport.StudentSummaryTermReport> data) {
        if (data != null) {
            mData.addAll(data);
        }
        // Runs even when data is null, so setData(null) still redraws the list as empty.
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mData.size();
    }

    @Override
    public Object getItem(int position) {
        return mData.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(android.R.layout.simple_list_item_1, parent, false);
        }
        ((TextView) convertView.findViewById(android.R.id.text1)).setText(mData.get(position).studentName);
        return convertView;
    }
}
