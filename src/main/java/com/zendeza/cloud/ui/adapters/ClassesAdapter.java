/*
 * Feeds a single-choice list view with grade rows from the adapter's own copy of the caller's
 * list. The constructor and setGrades both copy the list, and setGrades and setSelectTextBook each
 * notify so that the rows redraw. getView combines two sources for a row's check mark: the grade's
 * own check flag and a match with the selected textbook id. Because of this, more than one row can
 * show as checked at once.
 */
package com.zendeza.cloud.ui.adapters;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;

import com.zendeza.cloud.model.Grade;

import java.util.ArrayList;
import java.util.List;

/**
 * Single-choice list of grades (or textbook volumes): a row is checked when its grade is marked
 * checked or its id is the selected textbook's.
 */
public class ClassesAdapter extends BaseAdapter {

    private final Activity mActivity;
    /**
     * The rows, a copy of the list last given (so the giver may clear and refill its own).
     */
    public final List<Grade> mData = new ArrayList<>();
    /**
     * Stays null until setSelectTextBook is called; until then only the grades' own check flags
     * mark rows.
     */
    private String mSelectTextBookId;

    public ClassesAdapter(Activity activity, List<Grade> grades) {
        mActivity = activity;
        if (grades != null) {
            mData.addAll(grades);
        }
    }

    public void setGrades(List<Grade> grades) {
        mData.clear();
        if (grades != null) {
            mData.addAll(grades);
        }
        notifyDataSetChanged();
    }

    public void setSelectTextBook(String id) {
        mSelectTextBookId = id;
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
            convertView = mActivity.getLayoutInflater().inflate(android.R.layout.simple_list_item_single_choice, parent, false);
        }
        final Grade grade = mData.get(position);
        final CheckedTextView textView = (CheckedTextView) convertView.findViewById(android.R.id.text1);
        textView.setText(grade.name);
        // grade.id is tested for null before equals, so a grade without an id never matches. While
        // mSelectTextBookId is null, equals is false and only grade.check marks the row.
        textView.setChecked(grade.check || (grade.id != null && grade.id.equals(mSelectTextBookId)));
        return convertView;
    }
}
