/*
 * Stores five values that only the constructor sets; the class declares no getters or setters.
 */
package com.zendeza.cloud.view.tree.bean;

/**
 * A tree entry (e.g. a textbook version) as read by the tree helper: id, parent id, name.
 */
public class FileBean {
    private int _id;
    private int parentId;
    private String name;
    private String desc;
    private int type;

    public FileBean(int _id, int parentId, String name, String desc, int type) {
        this._id = _id;
        this.parentId = parentId;
        this.name = name;
        this.desc = desc;
        this.type = type;
    }
}
