/*
 * Holds one video entry parsed from a server JSON object. It also has two client-side fields,
 * mIsCheck and mFrom, that the JSON constructor never sets and callers fill in themselves.
 */
package com.zendeza.cloud.model;

import org.json.JSONObject;

/**
 * 视频。mFrom 记录它是从哪个列表选的（同 Single）。
 */
public class Video {
    public String mID;
    public String mTitle;
    public String mVideo;
    public String mHtml;
    public String mThumbnail;
    public int mSite;
    public boolean mIsCheck;
    public int mFrom;

    public Video() {
    }

    /** The id key is capitalised ("ID") like Single's. */
    public Video(JSONObject json) {
        mID = json.optString("ID");
        mTitle = json.optString("title");
        mVideo = json.optString("video");
        mHtml = json.optString("html");
        mThumbnail = json.optString("thumbnail");
        // The opt getters give empty text or 0 for a missing key instead of throwing, so a partial
        // object still builds.
        mSite = json.optInt("site");
    }

    public int getFrom() {
        return mFrom;
    }

    public void setFrom(int from) {
        mFrom = from;
    }
}
