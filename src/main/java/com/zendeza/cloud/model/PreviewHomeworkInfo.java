/*
 * Flat holder for one homework preview item; fields under the single and video markers apply only
 * when mType matches, and the rest are shared by both.
 */
package com.zendeza.cloud.model;

/**
 * 作业预览中的一项：mType "single" 时是一道题（同 Single），"video" 时是一个视频（同 Video）。
 */
public class PreviewHomeworkInfo {
    public String mType;
    public String mId;
    public String mTitle;
    public boolean mIsCheck;
    public int mFrom;
    // single
    public String mParent;
    public String mContent;
    public int mDifficulty;
    public String mOptions;
    // video
    public String mHtml;
    public String mVideo;
    public String mThumbnail;
    public int mSite;
}
