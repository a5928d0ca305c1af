/*
 * Tree node whose level, visibility and leaf status are worked out on each call from the parent
 * link and the children list, not stored. TreeHelper links parents and children. The expanded and
 * checked flags and the icon are plain mutable state that the adapter reads and sets.
 */
package com.zendeza.cloud.widgets.tree;

import java.util.ArrayList;
import java.util.List;

/**
 * One node of a tree shown in a list: its place in the tree (parent, children, level), whether it
 * is expanded or checked, and the data of the bean it was made from (id, name, type, point).
 */
public class Node {

    private String id;
    /**
     * Id of the parent node; a node whose parent id matches no other node is a root.
     */
    private String pId;
    private String name;
    private int type;
    private int point;
    /**
     * Starts at -1 and is set each time TreeHelper filters the visible nodes.
     */
    private int icon = -1;
    private boolean isExpand = false;
    private boolean isCheck = false;
    private Node parent;
    /**
     * getChildren returns this list itself, so callers that add to it change the tree.
     */
    private List<Node> children = new ArrayList<Node>();

    public Node(String id, String pId, String name) {
        this.id = id;
        this.pId = pId;
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public String getpId() {
        return pId;
    }

    public String getName() {
        return name;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getPoint() {
        return point;
    }

    public void setPoint(int point) {
        this.point = point;
    }

    /**
     * Drawable of the row's indicator: -1 for a leaf, else the expanded or collapsed arrow.
     */
    public int getIcon() {
        return icon;
    }

    public void setIcon(int icon) {
        this.icon = icon;
    }

    public boolean isCheck() {
        return isCheck;
    }

    public void setCheck(boolean check) {
        this.isCheck = check;
    }

    public boolean isExpand() {
        return isExpand;
    }

    /**
     * Collapsing a node collapses its whole subtree, so reopening it shows only its children.
     */
    public void setExpand(boolean isExpand) {
        this.isExpand = isExpand;
        if (!isExpand) {
            for (Node child : children) {
                // This recurses, so a collapse walks every descendant, while expanding touches
                // only this node.
                child.setExpand(false);
            }
        }
    }

    public Node getParent() {
        return parent;
    }

    public void setParent(Node parent) {
        this.parent = parent;
    }

    public List<Node> getChildren() {
        return children;
    }

    public boolean isLeaf() {
        return children.size() == 0;
    }

    /**
     * Depth in the tree, 0 for a root.
     */
    public int getLevel() {
        // Recomputed by walking up to the root on each call; for example, a grandchild of a root
        // gives 2.
        return parent == null ? 0 : parent.getLevel() + 1;
    }

    /**
     * A node is shown when every node above it is expanded.
     */
    public boolean isVisible() {
        // Example: with root R expanded, child C collapsed and grandchild G, C is visible and G is
        // not.
        return parent == null || (parent.isExpand() && parent.isVisible());
    }
}
