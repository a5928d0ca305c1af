/*
 * Lists exam papers by title, one text row for each entry of the list given to the constructor.
 * The list is kept by reference and must not be null, because getCount and getItem read it
 * directly.
 */
package com.zendeza.cloud.ui.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zendeza.cloud.R;
import com.zendeza.cloud.model.PapersEntity;

import java.util.List;

public class PaperFragmentAdapter extends BaseAdapter {

    private LayoutInflater inflater;
    Context context;


    /**
     * The same list the caller passed; changes to it appear after notifyDataSetChanged.
     */
    List<PapersEntity.Exams> examses;

    public PaperFragmentAdapter(Context activityContext, List<PapersEntity.Exams> examses) {
        context = activityContext;
        inflater = LayoutInflater.from(context);
        this.examses = examses;

    }

    @Override
    public int getCount() {
        return examses.size();
    }

    @Override
    public Object getItem(int position) {
        return examses.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final PapersEntity.Exams mExams = examses.get(position);

        ViewHolder viewHolder = null;
        // New rows are inflated once and their title view is cached in the tag; recycled rows only
        // get the new title.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_paper_view, parent, false);
            viewHolder = new ViewHolder();
            viewHolder.titleTextView =  (TextView)convertView.findViewById(R.id.tv_paper_name);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder)convertView.getTag();
        }

        viewHolder.titleTextView.setText(mExams.title);

        return convertView;
    }

    private class ViewHolder {

        TextView titleTextView;
    }
}
