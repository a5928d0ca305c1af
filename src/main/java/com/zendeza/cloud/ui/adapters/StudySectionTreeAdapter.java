/*
 * Shows study sections as a tree of checkable rows, each carrying a node name. A stored textbook
 * version marks the node whose id matches it as checked while its row is bound. setNode rebuilds
 * the node lists from FileBean data through TreeHelper with a fixed expand level and redraws. Rows
 * are recycled with a holder.
 */
package com.zendeza.cloud.ui.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.ListView;

import com.zendeza.cloud.R;
import com.zendeza.cloud.view.CheckedRelativeLayout;
import com.zendeza.cloud.widgets.tree.Node;
import com.zendeza.cloud.widgets.tree.TreeHelper;
import com.zendeza.cloud.widgets.tree.TreeListViewAdapter;
import com.zendeza.cloud.view.tree.bean.FileBean;

import java.util.ArrayList;
import java.util.List;

public class StudySectionTreeAdapter<T> extends TreeListViewAdapter<T> {

    /**
     * Starts empty. The setter ignores null and empty input, so once set, the version cannot be
     * cleared through it.
     */
    private String mTextbookVersion = "";

    public StudySectionTreeAdapter(ListView mTree, Context context,
                                   List<T> datas, int defaultExpandLevel)
            throws IllegalArgumentException, IllegalAccessException {
        super(mTree, context, datas, defaultExpandLevel);
    }

    @Override
    public View getConvertView(Node node, int position, View convertView,
                               ViewGroup parent) {
        ViewHolder viewHolder = null;
        if (convertView == null) {

            convertView = mInflater.inflate(R.layout.item_study_section_tree,
                    parent, false);
            viewHolder = new ViewHolder();
            viewHolder.mCheckedRelativeLayout = (CheckedRelativeLayout) convertView
                    .findViewById(R.id.check_relativelayout);
            viewHolder.mCheckedTextViewName = (CheckedTextView) convertView
                    .findViewById(R.id.name);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        // The node id is compared as a string, so version "12" checks the node whose id is 12.
        // This only ever sets the check to true, so a node stays checked after the version
        // changes.
        if (mTextbookVersion != null && !mTextbookVersion.equals("")) {
            if (mTextbookVersion.equals(String.valueOf(node.getId()))) {
                node.setCheck(true);
            }
        }
        // Both states are set explicitly, because a recycled row may still show the previous
        // node's check.
        if (node.isCheck()) {
            viewHolder.mCheckedRelativeLayout.setChecked(true);
        } else {
            viewHolder.mCheckedRelativeLayout.setChecked(false);
        }
        viewHolder.mCheckedTextViewName.setText(node.getName());
        return convertView;
    }

    /**
     * Stores the version but does not redraw, so only rows bound afterwards reflect it.
     */
    public void setTextbookVersion(String textbookVersion) {
        if (textbookVersion != null && !textbookVersion.equals("")) {
            mTextbookVersion = textbookVersion;
        }
    }

    private final class ViewHolder {
        CheckedRelativeLayout mCheckedRelativeLayout;
        CheckedTextView mCheckedTextViewName;
    }

    /**
     * The expand level is fixed at 10 rather than passed in by the caller.
     */
    public void setNode(List<FileBean> sectionDatas) {
        if (mNodes != null) {
            mNodes.clear();
        } else {
            mNodes = new ArrayList<Node>();
        }
        try {
            mAllNodes = TreeHelper.getSortedNodes(sectionDatas, 10);
        } catch (IllegalAccessException e) {
            // If sorting throws, mAllNodes keeps its previous value and the visible list is
            // filtered from that old list.
            e.printStackTrace();
        }
        mNodes = TreeHelper.filterVisibleNode(mAllNodes);

        notifyDataSetChanged();
    }
}
