/*
 * Node of a paper's structure tree, linked to its parent by parentId; the constructor sets all
 * five fields and getters expose them.
 */
package com.zendeza.cloud.model;

/**
 * 试卷结构树的一个节点：题型分组（parentId "0"）或其下的一道题。
 */
public class PaperDetail {
    private String _id;
    private String name;
    private String parentId;
    private int point;
    private int type;

    public PaperDetail(String _id, String name, String parentId, int point, int type) {
        this._id = _id;
        this.name = name;
        this.parentId = parentId;
        this.point = point;
        this.type = type;
    }

    public String get_id() {
        return _id;
    }

    public String getName() {
        return name;
    }

    public String getParentId() {
        return parentId;
    }

    public int getPoint() {
        return point;
    }

    public int getType() {
        return type;
    }

    /**
     * The only mutator, so a node's type can be changed without rebuilding it.
     */
    public void setType(int type) {
        this.type = type;
    }
}
