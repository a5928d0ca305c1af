/*
 * Parcelable subject model built from explicit values, from JSON or from a Parcel, with every
 * field final. The three-argument constructor takes no id. writeToParcel and the Parcel
 * constructor must keep the same field order.
 */
package com.zendeza.cloud.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

/**
 * 科目。mCode 是科目编码，mStage 是学段（"1" 小学、"2" 初中、"3" 高中）。
 */
public class Subject implements Parcelable {
    public final String mId;
    public final int mCode;
    public final String mName;
    public final String mStage;

    public Subject(int code, String stage, String name) {
        mId = "";
        mCode = code;
        mStage = stage;
        mName = name;
    }

    /**
     * Absent keys give an empty string or 0 through optString and optInt, so no field is null.
     */
    public Subject(JSONObject json) {
        mId = json.optString("id");
        mCode = json.optInt("code");
        mName = json.optString("name");
        mStage = json.optString("stage");
    }

    protected Subject(Parcel in) {
        mId = in.readString();
        mCode = in.readInt();
        mName = in.readString();
        mStage = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order id, code, name, stage must match Subject(Parcel) exactly; changing one side
        // alone shifts every later read.
        dest.writeString(mId);
        dest.writeInt(mCode);
        dest.writeString(mName);
        dest.writeString(mStage);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<Subject> CREATOR = new Creator<Subject>() {
        @Override
        public Subject createFromParcel(Parcel in) {
            return new Subject(in);
        }

        @Override
        public Subject[] newArray(int size) {
            return new Subject[size];
        }
    };
}
