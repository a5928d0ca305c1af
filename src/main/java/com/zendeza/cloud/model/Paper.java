/*
 * Models one paper record, which can be built from a server JSON object, from a database cursor
 * row or from a Parcel. It can be turned back into ContentValues or into a Parcel. contentValues
 * and the cursor constructor use the same column keys, so a row written with contentValues can be
 * read back through FACTORY. The parcel constructor reads fields in exactly the order
 * writeToParcel writes them. The favorite time and user come only from the cursor, the parcel or
 * the setters.
 */
package com.zendeza.cloud.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.zendeza.cloud.util.Utils;
import com.zendeza.common.content.CursorCreator;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * 试卷
 */
public class Paper implements Serializable, Parcelable {

    public final String title;
    public final String id;
    public final String year;
    public final String subject;
    public final String term;
    public final String grade;
    public final String area;
    public String subjectName;
    public long favoriteTime;
    /**
     * Starts empty so that a Paper built from JSON has a non-null favorite user until
     * setFavoriteUser is called.
     */
    public String favoriteUser = "";
    /**
     * Filled only from the cursor's "_id" column or from a parcel; contentValues does not write
     * it.
     */
    public int index;

    /**
     * optString turns a missing key into an empty string, so every final field is non-null after
     * this constructor.
     */
    public Paper(JSONObject json) {
        this.id = json.optString("id");
        this.year = json.optString("year");
        this.subject = json.optString("subject");
        this.term = json.optString("term");
        this.grade = json.optString("grade");
        this.area = json.optString("area");
        this.title = json.optString("title");
        // Only the last digit of the numeric subject picks the name: "21" gives 21 % 10 = 1, then
        // Utils.getSubjectName(1). A non-numeric subject prints the exception and leaves
        // subjectName null, and an empty subject gives "".
        if (!TextUtils.isEmpty(subject)) {
            try {
                int sub = Integer.valueOf(subject);
                subjectName = Utils.getSubjectName(sub % 10);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        } else {
            subjectName = "";
        }
    }

    /**
     * Reads the cursor's current row. The column names, including the capitalised "Subject", must
     * match the keys that contentValues writes.
     */
    public Paper(Cursor cursor) {
        this.index = cursor.getInt(cursor.getColumnIndex("_id"));
        this.id = cursor.getString(cursor.getColumnIndex("id"));
        this.year = cursor.getString(cursor.getColumnIndex("year"));
        this.subject = cursor.getString(cursor.getColumnIndex("Subject"));
        this.subjectName = cursor.getString(cursor.getColumnIndex("subject_name"));
        this.term = cursor.getString(cursor.getColumnIndex("term"));
        this.grade = cursor.getString(cursor.getColumnIndex("grade"));
        this.area = cursor.getString(cursor.getColumnIndex("area"));
        this.title = cursor.getString(cursor.getColumnIndex("title"));
        this.favoriteTime = cursor.getLong(cursor.getColumnIndex("save_time"));
        this.favoriteUser = cursor.getString(cursor.getColumnIndex("user_id"));
    }

    /**
     * Holds every persisted field except index; favoriteTime and favoriteUser go into the
     * "save_time" and "user_id" columns.
     */
    public ContentValues contentValues() {
        ContentValues values = new ContentValues();
        values.put("id", this.id);
        values.put("year", this.year);
        values.put("Subject", this.subject);
        values.put("subject_name", this.subjectName);
        values.put("term", this.term);
        values.put("grade", this.grade);
        values.put("area", this.area);
        values.put("title", this.title);
        values.put("save_time", this.favoriteTime);
        values.put("user_id", this.favoriteUser);
        return values;
    }

    public static final CursorCreator<Paper> FACTORY = new CursorCreator<Paper>() {
        @Override
        public Paper createFromCursor(Cursor cursor) {
            return new Paper(cursor);
        }

        public String toString() {
            return "Paper CursorCreator";
        }
    };

    /**
     * The one-argument createFromParcel passes a null loader, which the parcel constructor does
     * not use either way.
     */
    public static final ClassLoaderCreator<Paper> CREATOR = new ClassLoaderCreator<Paper>() {

        @Override
        public Paper createFromParcel(Parcel source, ClassLoader loader) {
            return new Paper(source, loader);
        }

        @Override
        public Paper createFromParcel(Parcel source) {
            return new Paper(source, null);
        }

        @Override
        public Paper[] newArray(int size) {
            return new Paper[size];
        }

    };

    /**
     * Reads in the same order that writeToParcel writes, so changing one without the other shifts
     * every later field.
     */
    public Paper(Parcel in, ClassLoader loader) {
        this.id = in.readString();
        this.year = in.readString();
        this.subject = in.readString();
        this.subjectName = in.readString();
        this.term = in.readString();
        this.grade = in.readString();
        this.area = in.readString();
        this.title = in.readString();
        this.favoriteTime = in.readLong();
        this.favoriteUser = in.readString();
        this.index = in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.id);
        dest.writeString(this.year);
        dest.writeString(this.subject);
        dest.writeString(this.subjectName);
        dest.writeString(this.term);
        dest.writeString(this.grade);
        dest.writeString(this.area);
        dest.writeString(this.title);
        dest.writeLong(this.favoriteTime);
        dest.writeString(this.favoriteUser);
        dest.writeInt(this.index);
    }

    public long getFavoriteTime() {
        return favoriteTime;
    }

    public void setFavoriteTime(long favoriteTime) {
        this.favoriteTime = favoriteTime;
    }

    public void setFavoriteUser(String favoriteUser) {
        this.favoriteUser = favoriteUser;
    }

    public String getFavoriteUser() {
        return favoriteUser;
    }
}
