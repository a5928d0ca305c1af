/*
 * Immutable holder for shared content: title, body text and link, all set once by the constructor.
 */
package com.zendeza.cloud.model;

/**
 * 分享的内容：标题、正文和链接
 */
public class ShareModel {
    public final String mTitle;
    public final String mContent;
    public final String mUrl;

    public ShareModel(String title, String content, String url) {
        mTitle = title;
        mContent = content;
        mUrl = url;
    }
}
