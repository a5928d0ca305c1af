/*
 * Bean pairing an uploaded file's result (url, hash, key) with its attachment details (file name,
 * type, time, length), the same attachment fields MessageEntity holds. Every field is private and
 * stays null or 0 until its setter runs; time and length are strings.
 */
package com.zendeza.cloud.model;

/**
 * 一个已上传的附件：上传结果（url、hash、key）和附件信息（同 MessageEntity）。
 */
public class QiNiuResultEntity {
    private String url;
    private String hash;
    private String key;
    private String filename;
    private int type;
    private String time;
    private String length;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getHash() {
        return hash;
    }

    public void setHash(String hash) {
        this.hash = hash;
    }

    public void setKey(String key) {
        this.key = key;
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
