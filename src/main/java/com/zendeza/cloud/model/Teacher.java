/*
 * Models a teacher record, built from positional arguments or from a JSON object, and passed as a
 * Parcelable. The parcel carries id, teacherId, name, nickName, subject, the boss flag as a byte
 * and the pass value, in that order. mPhoneNumber, mClassCount and the checked flag are not
 * carried, so a copy read from a parcel has them as null, 0 and false. The checked flag is mutable
 * state set only through setChecked.
 */
package com.zendeza.cloud.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

public class Teacher implements Parcelable {
    public final String mId;
    public final boolean mIsBoss;
    public int mIsPass;
    public final String mName;
    public final String mNickName;
    public final String mSubject;
    public final String mTeacherId;
    public String mPhoneNumber;
    public int mClassCount;
    /**
     * Defaults to false; neither constructor nor the parcel sets it.
     */
    private boolean isChecked = false;

    /**
     * The read order differs from the field declaration order but matches writeToParcel, which is
     * the order that matters.
     */
    protected Teacher(Parcel in) {
        mId = in.readString();
        mTeacherId = in.readString();
        mName = in.readString();
        mNickName = in.readString();
        mSubject = in.readString();
        // Any non-zero byte reads as true, matching the 1 or 0 that writeToParcel writes.
        mIsBoss = in.readByte() != 0;
        mIsPass = in.readInt();
    }

    /**
     * Leaves mPhoneNumber null and mClassCount 0.
     */
    public Teacher(String id, String teacherId, String name, String nickName,
                   String subject, boolean isBoss, int IsPass) {
        this.mId = id;
        this.mName = name;
        this.mNickName = nickName;
        this.mSubject = subject;
        this.mIsBoss = isBoss;
        this.mIsPass = IsPass;
        this.mTeacherId = teacherId;
    }

    /**
     * A missing "isBoss" gives false, and missing "isPass" or "classCount" gives 0.
     */
    public Teacher(JSONObject json) {
        this.mId = json.optString("id");
        this.mName = json.optString("name");
        this.mNickName = json.optString("nickName");
        this.mSubject = json.optString("subject");
        this.mIsBoss = json.optBoolean("isBoss", false);
        mIsPass = json.optInt("isPass");
        this.mTeacherId = json.optString("teacherId");
        this.mPhoneNumber = json.optString("phoneNumber");
        this.mClassCount = json.optInt("classCount");
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mId);
        dest.writeString(mTeacherId);
        dest.writeString(mName);
        dest.writeString(mNickName);
        dest.writeString(mSubject);
        dest.writeByte((byte) (mIsBoss ? 1 : 0));
        dest.writeInt(mIsPass);
    }

    public static final Creator<Teacher> CREATOR = new Creator<Teacher>() {
        @Override
        public Teacher createFromParcel(Parcel in) {
            return new Teacher(in);
        }

        @Override
        public Teacher[] newArray(int size) {
            return new Teacher[size];
        }
    };

    @Override
    public String toString() {
        return "Teacher{" +
                "mId='" + mId + '\'' +
                ", mTeacherId='" + mTeacherId + '\'' +
                ", mName='" + mName + '\'' +
                ", mNickName='" + mNickName + '\'' +
                ", mSubject=" + mSubject +
                '\'' +
                '}';
    }

    public boolean isChecked() {
        return isChecked;
    }

    public void setChecked(boolean checked) {
        this.isChecked = checked;
    }
}
