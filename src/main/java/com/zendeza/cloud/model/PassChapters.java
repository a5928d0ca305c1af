/*
 * Read-only holder for a chapter's id, name, score and progress counts; with no setters or
 * constructor arguments, only getters expose its fields.
 */
package com.zendeza.cloud.model;

/**
 * 口算的一章：已做关数 doneCount，共 subCount 关。
 */
public class PassChapters {
    private String id;
    private String name;
    private int score;
    private int doneCount;
    private int subCount;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public int getScore() {
        return score;
    }

    public int getDoneCount() {
        return doneCount;
    }

    public int getSubCount() {
        return subCount;
    }
}
