/*
 * Models one question item, built from positional arguments or from a JSON object, and passed
 * between components as a Parcelable. The parcel form carries id, title, content, difficulty,
 * options and mFrom in that order. mParent and mIsCheck are not carried, so a copy read from a
 * parcel has them as null and false.
 */
package com.zendeza.cloud.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

public class Single implements Parcelable {
    public final String mId;
    public final String mTitle;
    public final String mContent;
    public final int mDifficulty;
    public String mOptions;
    public String mParent;
    public boolean mIsCheck;
    /**
     * Set only through setFrom or a parcel; the constructors leave it at 0.
     */
    public int mFrom;

    public Single(String id, String title, String content,
                  int difficulty, String options, String parent, boolean isCheck) {
        this.mId = id;
        this.mTitle = title;
        this.mContent = content;
        this.mDifficulty = difficulty;
        this.mOptions = options;
        this.mParent = parent;
        this.mIsCheck = isCheck;
    }
    /**
     * The keys are capitalised except "options"; a missing string key becomes "", and a missing
     * Difficulty becomes 0. mIsCheck stays false.
     */
    public Single(JSONObject json) {
        this.mId = json.optString("ID");
        this.mTitle = json.optString("Title");
        this.mContent = json.optString("Content");
        this.mDifficulty = json.optInt("Difficulty");
        this.mOptions = json.optString("options");
        this.mParent = json.optString("Parent");
    }

    /**
     * Must read the fields in the same order that writeToParcel writes them.
     */
    protected Single(Parcel in) {
        mId = in.readString();
        mTitle = in.readString();
        mContent = in.readString();
        mDifficulty = in.readInt();
        mOptions = in.readString();
        mFrom = in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public String toString() {
        return "Single{" +
                "mId='" + mId + '\'' +
                ", mTitle='" + mTitle + '\'' +
                ", mContent='" + mContent + '\'' +
                ", mDifficulty=" + mDifficulty +
                "', mOptions=" + mOptions + '\'' +
                '}';
    }

    /**
     * Writes six fields; the parcel constructor reads them back in this order.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mId);
        dest.writeString(mTitle);
        dest.writeString(mContent);
        dest.writeInt(mDifficulty);
        dest.writeString(mOptions);
        dest.writeInt(mFrom);
    }

    public static final Creator<Single> CREATOR = new Creator<Single>() {
        @Override
        public Single createFromParcel(Parcel in) {
            return new Single(in);
        }

        @Override
        public Single[] newArray(int size) {
            return new Single[size];
        }
    };

    public int getFrom() {
        return mFrom;
    }

    public void setFrom(int from) {
        mFrom = from;
    }
}
