/*
 * Bean for one attachment of a message homework, holding path, file name, type, time and length
 * behind getters and setters. time and length are strings, so any numeric use needs parsing first.
 * Fields stay null or 0 until set.
 */
package com.zendeza.cloud.model;

/**
 * 留言作业的一个附件：type 1 图片，2 录音，3 文档；time 是录音秒数。
 */
public class MessageEntity {
    private String path;
    private String filename;
    private int type;
    private String time;
    private String length;

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getFilename() {
        return filename;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public String getLength() {
        return length;
    }

    public void setLength(String length) {
        this.length = length;
    }
}
