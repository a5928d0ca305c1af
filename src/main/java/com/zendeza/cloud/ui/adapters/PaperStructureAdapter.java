/*
 * Shows a paper's structure as an expandable tree, one row per visible Node with its name and an
 * indicator icon. setNodes rebuilds the whole tree from a list of PaperDetail objects: TreeHelper
 * sorts them into nodes expanded to the given level, filterVisibleNode picks the rows to show, and
 * the list is redrawn.
 */
package com.zendeza.cloud.ui.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.zendeza.cloud.R;
import com.zendeza.cloud.model.PaperDetail;
import com.zendeza.cloud.view.CheckedImageView;
import com.zendeza.cloud.widgets.tree.Node;
import com.zendeza.cloud.widgets.tree.TreeHelper;
import com.zendeza.cloud.widgets.tree.TreeListViewAdapter;

import java.util.ArrayList;
import java.util.List;

public class PaperStructureAdapter<T> extends TreeListViewAdapter<T> {


    public PaperStructureAdapter(ListView mTree, Context context,
                                 List<T> datas, int defaultExpandLevel)
            throws IllegalArgumentException, IllegalAccessException {
        super(mTree, context, datas, defaultExpandLevel);
    }

    @Override
    public View getConvertView(Node node, int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder = null;
        // Inflates and caches the name and indicator views only when no recycled row is given.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.view_treelist_item_parent,
                    parent, false);
            viewHolder = new ViewHolder();
            viewHolder.mName = (TextView) convertView
                    .findViewById(R.id.name);
            viewHolder.mCheckedImageView = (CheckedImageView) convertView
                    .findViewById(R.id.indicator);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }


        // An icon of -1 hides the indicator but keeps its space; otherwise the node's icon is set.
        if (node.getIcon() == -1) {
            viewHolder.mCheckedImageView.setVisibility(View.INVISIBLE);
        } else {
            viewHolder.mCheckedImageView.setVisibility(View.VISIBLE);
            viewHolder.mCheckedImageView
                    .setImageResource(node.getIcon());
        }

        //当是父节点
        if (node.getChildren() != null && node.getChildren().size() > 0) {

            // Parent rows may wrap their name over several lines.
            viewHolder.mName.setSingleLine(false);

        } else {
            // Leaf rows stay on one line, and the image set above is cleared with resource 0, so
            // leaves show no icon even when their icon is not -1.
            viewHolder.mName.setSingleLine(true);
            viewHolder.mCheckedImageView.setImageResource(0);
        }
        viewHolder.mName.setText(node.getName());

        return convertView;
    }


    public void setNodes(List<PaperDetail> mPaperDeatils, int defaultExpandLevel) {
        if (mNodes != null) {
            mNodes.clear();
        } else {
            mNodes = new ArrayList();
        }
        try {
            // If sorting throws, the exception is only printed and mAllNodes keeps its earlier
            // value, which is then filtered and shown.
            mAllNodes = TreeHelper.getSortedNodes(mPaperDeatils, defaultExpandLevel);
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        mNodes = TreeHelper.filterVisibleNode(mAllNodes);
        notifyDataSetChanged();
    }

    private final class ViewHolder {
        TextView mName;
        CheckedImageView mCheckedImageView;
    }


}
