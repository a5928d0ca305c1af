/*
 * Shows a tree of chapter nodes, each row with a name and an icon marking it as expanded,
 * collapsed or a leaf. setNodes rebuilds the nodes from PaperDetail data through TreeHelper. It
 * first builds the full sorted node list, then filters it down to the visible rows, and redraws.
 * Rows are recycled with a holder that caches the two views.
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

/**
 * Adapter of the tree-structured list
 *
 * @param <T>
 */
public class SelfStudySelectChapterAdapter<T> extends TreeListViewAdapter<T> {

    public SelfStudySelectChapterAdapter(ListView mTree, Context context,
                                         List<T> datas, int defaultExpandLevel)
            throws IllegalArgumentException, IllegalAccessException {
        super(mTree, context, datas, defaultExpandLevel);
    }

    @Override
    public View getConvertView(Node node, int position, View convertView,
                               ViewGroup parent) {
        ViewHolder viewHolder = null;
        if (convertView == null) {

            convertView = mInflater.inflate(
                    R.layout.view_selfstudy_treelist_item_parent, parent,
                    false);
            viewHolder = new ViewHolder();
            viewHolder.mName = (TextView) convertView.findViewById(R.id.name);
            viewHolder.mCheckedImageView = (CheckedImageView) convertView
                    .findViewById(R.id.indicator);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // A node with children shows one icon when expanded and another when collapsed. A node
        // without children gets a third icon.
        if (node.getChildren().size() > 0 && node.isExpand()) {
            viewHolder.mCheckedImageView
                    .setImageResource(R.mipmap.icon_expandlistview_more);
        } else if (node.getChildren().size() > 0 && !node.isExpand()) {
            viewHolder.mCheckedImageView
                    .setImageResource(R.mipmap.icon_expandlistview_more1);
        } else {
            viewHolder.mCheckedImageView
                    .setImageResource(R.mipmap.icon_expandlistview_more2);
        }
        viewHolder.mName.setText(node.getName());

        return convertView;
    }

    /**
     * defaultExpandLevel is passed to TreeHelper when the nodes are sorted. It applies only to
     * this rebuild.
     */
    public void setNodes(List<PaperDetail> mPaperDeatils, int defaultExpandLevel) {
        if (mNodes != null) {
            mNodes.clear();
        } else {
            mNodes = new ArrayList<Node>();
        }
        try {
            mAllNodes = TreeHelper.getSortedNodes(
                    mPaperDeatils, defaultExpandLevel);
        } catch (IllegalAccessException e) {
            // If sorting throws, mAllNodes keeps its previous value and the visible rows are
            // filtered from that old list.
            e.printStackTrace();
        }
        // The visible subset is derived from the full list and replaces mNodes. Clearing mNodes
        // earlier empties the list that mNodes referred to before this reassignment.
        mNodes = TreeHelper.filterVisibleNode(mAllNodes);
        notifyDataSetChanged();
    }

    /**
     * Caches the icon and name views so recycled rows skip findViewById.
     */
    private final class ViewHolder {
        CheckedImageView mCheckedImageView;
        TextView mName;
    }
}
