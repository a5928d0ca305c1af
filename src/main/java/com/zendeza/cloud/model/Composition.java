/*
 * Model for a composition that moves between server JSON, a row of the favourites table and
 * ContentValues for writing that row, all keyed by the same CompoCollectionColumns names. The
 * eight content fields are final and set once by a constructor. FavoriteTime and FavoriteUser are
 * mutable: they are read from the cursor or set through their setters before contentValues()
 * stores them.
 */
package com.zendeza.cloud.model;

import android.content.ContentValues;
import android.database.Cursor;

import com.zendeza.cloud.provider.CloudContact.CompoCollectionColumns;

import org.json.JSONObject;

import java.io.Serializable;

/**
 * 范文。服务器发来的键和收藏表（compo_collection）的列名相同；tags 以逗号分隔。
 */
public class Composition implements Serializable {
    public final String title;
    public final String abstra;
    public final String tags;
    public final String wordcnt;
    public final String Subject;
    public final String Genre;
    public final String Site;
    public final String url;
    /** 收藏时间（毫秒），0 表示未收藏 */
    public long FavoriteTime;
    public String FavoriteUser;

    /**
     * Absent keys become empty strings through optString; FavoriteTime stays 0 and FavoriteUser
     * null until the setters run.
     */
    public Composition(JSONObject json) {
        title = json.optString(CompoCollectionColumns.TITLE);
        abstra = json.optString(CompoCollectionColumns.ABSTRA);
        tags = json.optString(CompoCollectionColumns.TAGS);
        wordcnt = json.optString(CompoCollectionColumns.WORDCNT);
        Subject = json.optString(CompoCollectionColumns.SUBJECT);
        Genre = json.optString(CompoCollectionColumns.GENRE);
        Site = json.optString(CompoCollectionColumns.SITE);
        url = json.optString(CompoCollectionColumns.URL);
    }

    /**
     * Reads the cursor's current row; getColumnIndexOrThrow throws IllegalArgumentException if any
     * of the ten columns is missing from the projection.
     */
    public Composition(Cursor c) {
        title = string(c, CompoCollectionColumns.TITLE);
        abstra = string(c, CompoCollectionColumns.ABSTRA);
        tags = string(c, CompoCollectionColumns.TAGS);
        wordcnt = string(c, CompoCollectionColumns.WORDCNT);
        Subject = string(c, CompoCollectionColumns.SUBJECT);
        Genre = string(c, CompoCollectionColumns.GENRE);
        Site = string(c, CompoCollectionColumns.SITE);
        url = string(c, CompoCollectionColumns.URL);
        FavoriteTime = c.getLong(c.getColumnIndexOrThrow(CompoCollectionColumns.FAVORITE_TIME));
        FavoriteUser = string(c, CompoCollectionColumns.FAVORITE_USER);
    }

    /**
     * Shared lookup so each column read fails by name instead of going on with an index of -1.
     */
    private static String string(Cursor c, String column) {
        return c.getString(c.getColumnIndexOrThrow(column));
    }

    public void setFavoriteTime(long favoriteTime) {
        FavoriteTime = favoriteTime;
    }

    public void setFavoriteUser(String favoriteUser) {
        FavoriteUser = favoriteUser;
    }

    /**
     * Puts all ten columns, nulls included; a JSON-built instance with no setter calls is stored
     * with FavoriteTime 0 and a null FavoriteUser.
     */
    public ContentValues contentValues() {
        ContentValues values = new ContentValues();
        values.put(CompoCollectionColumns.TITLE, title);
        values.put(CompoCollectionColumns.ABSTRA, abstra);
        values.put(CompoCollectionColumns.TAGS, tags);
        values.put(CompoCollectionColumns.WORDCNT, wordcnt);
        values.put(CompoCollectionColumns.SUBJECT, Subject);
        values.put(CompoCollectionColumns.GENRE, Genre);
        values.put(CompoCollectionColumns.SITE, Site);
        values.put(CompoCollectionColumns.URL, url);
        values.put(CompoCollectionColumns.FAVORITE_TIME, FavoriteTime);
        values.put(CompoCollectionColumns.FAVORITE_USER, FavoriteUser);
        return values;
    }
}
