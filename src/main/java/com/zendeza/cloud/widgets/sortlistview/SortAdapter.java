/*
 * Adapter for a list of SortModel rows, each a letter header above a name, built in code. It is
 * also a section indexer whose sections are character codes. getView shows a row's header only
 * when getPositionForSection returns that same row for the row's section, which means the row is
 * the first of its letter. The list must therefore already be grouped by letter, for example by
 * PinyinComparator. updateListView swaps in a new list and redraws.
 */
package com.zendeza.cloud.widgets.sortlistview;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.SectionIndexer;
import android.widget.TextView;

import java.util.List;

/**
 * Rows of names sorted by letter; the first row of each letter carries the letter as a header.
 * The sections are the first characters of the sort letters.
 */
public class SortAdapter extends BaseAdapter implements SectionIndexer {

    private final Context mContext;
    /**
     * updateListView replaces this list whole. The adapter reads the caller's list in place and
     * does not copy it.
     */
    private List<SortModel> mList;

    public SortAdapter(Context context, List<SortModel> list) {
        mContext = context;
        mList = list;
    }

    public void updateListView(List<SortModel> list) {
        mList = list;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // A null list counts as zero rows.
        return mList == null ? 0 : mList.size();
    }

    @Override
    public Object getItem(int position) {
        return mList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // Rows are built in code on first use and reused afterwards through the holder stored in
        // the view's tag.
        if (convertView == null) {
            holder = new ViewHolder();
            float density = mContext.getResources().getDisplayMetrics().density;
            LinearLayout row = new LinearLayout(mContext);
            row.setOrientation(LinearLayout.VERTICAL);
            holder.letter = new TextView(mContext);
            holder.letter.setBackgroundColor(Color.rgb(0xee, 0xee, 0xee));
            holder.letter.setTextColor(Color.rgb(0x66, 0x66, 0x66));
            holder.letter.setPadding((int) (15 * density), (int) (4 * density), 0, (int) (4 * density));
            holder.name = new TextView(mContext);
            holder.name.setTextColor(Color.rgb(0x33, 0x33, 0x33));
            holder.name.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            holder.name.setPadding((int) (15 * density), (int) (12 * density), 0, (int) (12 * density));
            row.addView(holder.letter, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            row.addView(holder.name, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            convertView = row;
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        SortModel model = mList.get(position);
        int section = getSectionForPosition(position);
        // Example: with sort letters A, A, B, rows 0 and 2 are the first of their section and show
        // the header. Row 1 sets it to GONE, so the header takes no space.
        if (position == getPositionForSection(section)) {
            holder.letter.setVisibility(View.VISIBLE);
            holder.letter.setText(model.getSortLetters());
        } else {
            holder.letter.setVisibility(View.GONE);
        }
        holder.name.setText(model.getName());
        return convertView;
    }

    /**
     * The first position whose letter starts with the given character, or -1.
     */
    @Override
    public int getPositionForSection(int section) {
        // This scans from the top on every call, so each getView costs time linear in the list
        // size.
        for (int i = 0; i < getCount(); i++) {
            String letters = mList.get(i).getSortLetters();
            // The letter is upper-cased before it is compared with section, which is a char code;
            // for example, 'B' is 66.
            if (letters != null && letters.length() > 0 && Character.toUpperCase(letters.charAt(0)) == section) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public int getSectionForPosition(int position) {
        String letters = mList.get(position).getSortLetters();
        // The section is the raw char code of the first letter, with no upper-casing, or -1 for a
        // null or empty letter.
        return letters == null || letters.length() == 0 ? -1 : letters.charAt(0);
    }

    @Override
    public Object[] getSections() {
        // No section objects are provided; only the two position mappings are implemented.
        return null;
    }

    private static final class ViewHolder {
        TextView letter;
        TextView name;
    }
}
