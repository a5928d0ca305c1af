/*
 * Keeps two lists over one tree. mAllNodes is built once in the constructor. mNodes is the visible
 * subset, recomputed from mAllNodes after every expand or collapse. The constructor replaces the
 * item click listener of the ListView passed in, and getView adds left padding that grows with
 * depth to the row the subclass builds. Point edits update node points and the static running
 * total together, then refresh the list and call the count callback.
 */
package com.zendeza.cloud.widgets.tree;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import java.util.List;

/**
 * List adapter over a tree: builds the nodes from the beans, shows the visible ones indented by
 * level, expands and collapses them, and keeps the points of a paper's questions in step.
 * Subclasses draw a row in {@link #getConvertView}.
 */
public abstract class TreeListViewAdapter<T> extends BaseAdapter {

    /**
     * Sum of the points of the selected questions, shared by every adapter; set by the screen,
     * changed here when a point changes.
     */
    public static int mTotalSelectedPoint;

    protected Context mContext;
    /**
     * Nodes shown, in order.
     */
    protected List<Node> mNodes;
    protected LayoutInflater mInflater;
    /**
     * Every node of the tree, in depth-first order.
     */
    protected List<Node> mAllNodes;

    private OnTreeNodeClickListener mOnTreeNodeClickListener;
    private SelectCountCallback mSelectCountCallback;
    /**
     * Indent per level, 20 dp; at density 3 each level adds 60 px.
     */
    private final int mIndent;
    /**
     * Left padding of the first row view seen, used as the base for every row. It stays -1 until
     * the first getView.
     */
    private int mBasePaddingLeft = -1;

    public interface OnTreeNodeClickListener {
        void onClick(Node node, int position);
    }

    public interface SelectCountCallback {
        void updateCount();
    }

    /**
     * Receives all nodes of the tree when handed in through {@link #setGetTreeNode}.
     */
    public interface GetTreeNode {
        void getTreeNode(List<Node> nodes);
    }

    public TreeListViewAdapter(ListView mTree, Context context, List<T> datas, int defaultExpandLevel)
            throws IllegalArgumentException, IllegalAccessException {
        mContext = context;
        mInflater = LayoutInflater.from(context);
        mIndent = (int) (20 * context.getResources().getDisplayMetrics().density);
        // Both lists hold the same Node objects, so expanding a node is seen through either list.
        mAllNodes = TreeHelper.getSortedNodes(datas, defaultExpandLevel);
        mNodes = TreeHelper.filterVisibleNode(mAllNodes);
        // A tap goes to the listener, which decides whether to expand; without one the tap
        // expands or collapses the node.
        mTree.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (mOnTreeNodeClickListener != null) {
                    // position indexes mNodes, the visible list, not mAllNodes.
                    mOnTreeNodeClickListener.onClick(mNodes.get(position), position);
                } else {
                    expandOrCollapse(position);
                }
            }
        });
    }

    public void setOnTreeNodeClickListener(OnTreeNodeClickListener onTreeNodeClickListener) {
        mOnTreeNodeClickListener = onTreeNodeClickListener;
    }

    public void setSelectCountCallbackListener(SelectCountCallback callback) {
        mSelectCountCallback = callback;
    }

    /**
     * Hands the whole tree to the caller at once.
     */
    public void setGetTreeNode(GetTreeNode getTreeNode) {
        if (getTreeNode != null) {
            // This hands over the adapter's own list, not a copy, so changes the caller makes to
            // these nodes show in the adapter.
            getTreeNode.getTreeNode(mAllNodes);
        }
    }

    public List<Node> getNodes() {
        return mNodes;
    }

    /**
     * Opens a closed node or closes an open one; leaves do nothing.
     */
    public void expandOrCollapse(int position) {
        // Positions out of range are ignored rather than throwing.
        if (position < 0 || position >= mNodes.size()) {
            return;
        }
        Node node = mNodes.get(position);
        if (!node.isLeaf()) {
            node.setExpand(!node.isExpand());
            // The visible list is rebuilt from all nodes because toggling changes which
            // descendants are shown.
            refreshVisibleNodes();
        }
    }

    public void expand(Node node) {
        // Does nothing for a leaf or a node that is already open, so the list is not refreshed for
        // no change.
        if (node != null && !node.isLeaf() && !node.isExpand()) {
            node.setExpand(true);
            refreshVisibleNodes();
        }
    }

    /**
     * After a node's point went one up or down: a question changes the total by one; a group
     * gives its point to all its questions and the total follows.
     */
    public void setChildrenPoint(Node node, boolean add) {
        if (node.isLeaf()) {
            // A leaf's own point is left as it is here; only the total moves by one.
            mTotalSelectedPoint += add ? 1 : -1;
        } else {
            // For a group, spreadPoint reconciles the total against each question's old point.
            spreadPoint(node);
        }
        onPointChanged();
    }

    /**
     * Sets a point typed in for a question or a group.
     */
    public void setEditScore(Node node, int score) {
        if (node.isLeaf()) {
            // The total moves by the difference; for example, editing a point from 3 to 5 adds 2.
            // This must run before setPoint, which overwrites the old value.
            mTotalSelectedPoint += score - node.getPoint();
            node.setPoint(score);
        } else {
            node.setPoint(score);
            spreadPoint(node);
        }
        onPointChanged();
    }

    private void spreadPoint(Node node) {
        for (Node child : node.getChildren()) {
            if (child.isLeaf()) {
                // Only questions count toward the total. For example, setting a group to 4 over
                // questions at 1 and 2 adds 3 and 2, so the total rises by 5. Inner groups also
                // take the point and pass it down.
                mTotalSelectedPoint += node.getPoint() - child.getPoint();
            }
            child.setPoint(node.getPoint());
            spreadPoint(child);
        }
    }

    private void onPointChanged() {
        // Rows are redrawn first, then the callback can read the new mTotalSelectedPoint.
        notifyDataSetChanged();
        if (mSelectCountCallback != null) {
            mSelectCountCallback.updateCount();
        }
    }

    private void refreshVisibleNodes() {
        mNodes = TreeHelper.filterVisibleNode(mAllNodes);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mNodes == null ? 0 : mNodes.size();
    }

    @Override
    public Object getItem(int position) {
        return mNodes.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Node node = mNodes.get(position);
        View view = getConvertView(node, position, convertView, parent);
        if (mBasePaddingLeft < 0) {
            // The base is captured once, so recycled rows that already carry the indent do not get
            // it added again.
            mBasePaddingLeft = view.getPaddingLeft();
        }
        // Example: a base of 10 px, an indent of 40 px and level 2 give 90 px.
        view.setPadding(mBasePaddingLeft + node.getLevel() * mIndent, view.getPaddingTop(),
                view.getPaddingRight(), view.getPaddingBottom());
        return view;
    }

    /**
     * Builds or reuses the row for a node. getView then replaces any left padding set here.
     */
    public abstract View getConvertView(Node node, int position, View convertView, ViewGroup parent);
}
