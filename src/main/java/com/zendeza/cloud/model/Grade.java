/*
 * Selectable grade or volume with id, name, sequence and a check flag, all public fields; only the
 * flag has a setter.
 */
package com.zendeza.cloud.model;

/**
 * 年级（或教材的一册），可被选中
 */
public class Grade {
    public String id;
    public String name;
    public int seq;
    public boolean check;

    /**
     * Leaves every field null, 0 or false.
     */
    public Grade() {
    }

    public Grade(String id, String name, int seq, boolean check) {
        this.id = id;
        this.name = name;
        this.seq = seq;
        this.check = check;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public void setCheck(boolean check) {
        this.check = check;
    }
}
