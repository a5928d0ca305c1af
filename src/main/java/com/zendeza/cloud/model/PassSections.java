/*
 * Bean for one level of an oral-arithmetic chapter: id, name, score, time in seconds, type and a
 * list of child strings, each set through its setter. Fields stay null or 0 until set.
 */
package com.zendeza.cloud.model;

import java.util.List;

/**
 * 口算的一关：得分、用时（秒）和类型。
 */
public class PassSections {
    private String id;
    private String name;
    private int score;
    private int seconds;
    private int type;
    /**
     * setChildren stores the caller's list itself, not a copy, so later changes to that list show
     * here.
     */
    private List<String> children;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getScore() {
        return score;
    }

    public void setScore(int score) {
        this.score = score;
    }

    public int getSeconds() {
        return seconds;
    }

    public void setSeconds(int seconds) {
        this.seconds = seconds;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setChildren(List<String> children) {
        this.children = children;
    }
}
