/*
 * Search keyword record built either from typed text or from a keyword table row, and turned back
 * into ContentValues for that table. A keyword built from text has a null user id and timeline 0
 * until setUserId and setTimeline run, and contentValues() writes whatever they hold.
 */
package com.zendeza.cloud.model;

import android.content.ContentValues;
import android.database.Cursor;

import com.zendeza.cloud.provider.CloudContact.KeywordColumns;

/**
 * 用户搜索过的关键词（keyword 表）
 */
public class Keyword {
    public final String mKeyword;
    private String mUserId;
    private long mTimeline;

    public Keyword(String keyword) {
        mKeyword = keyword;
    }

    public Keyword(Cursor c) {
        mKeyword = c.getString(c.getColumnIndexOrThrow(KeywordColumns.KEYWORD));
        mUserId = c.getString(c.getColumnIndexOrThrow(KeywordColumns.USER_ID));
        mTimeline = c.getLong(c.getColumnIndexOrThrow(KeywordColumns.TIMELINE));
    }

    public void setUserId(String userId) {
        mUserId = userId;
    }

    public void setTimeline(long timeline) {
        mTimeline = timeline;
    }

    public ContentValues contentValues() {
        ContentValues values = new ContentValues();
        values.put(KeywordColumns.KEYWORD, mKeyword);
        values.put(KeywordColumns.USER_ID, mUserId);
        values.put(KeywordColumns.TIMELINE, mTimeline);
        return values;
    }
}
