/*
 * Plain holder for an upload credential reply: result code, file key and token.
 */
package com.zendeza.cloud.model;

/**
 * 上传凭证：file 是文件的 key，result 是上传 token。
 */
public class QiNiuEntity {
    public int code;
    public String file;
    public String result;
}
