/*
 * User model moved between four forms: server JSON, a cursor row of the users table, ContentValues
 * for writing that row, and a Parcel. The eighteen-argument constructor sets the base fields. The
 * JSON, cursor and Parcel constructors all delegate to it and then set fromUid, grade and status,
 * which it leaves at 0. School is stored flat as an id and a name in every form and rebuilt on
 * read. Most fields are final; mClazz, mChildren, mSubject, mFromUid, mGrade and mStatus may
 * change after loading.
 */
package com.zendeza.cloud.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import com.zendeza.cloud.R;
import com.zendeza.cloud.provider.CloudContact.UserColumns;

import org.json.JSONObject;

/**
 * 登录的用户，保存在 users 表中（一行）。mRole：2 学生，3 老师，5 家长。mClazz 是班级 id，
 * 老师的多个班级用逗号分隔；mChildren 是家长绑定的孩子 id，也用逗号分隔。
 *
 * The server's user object uses the keys read in User(JSONObject): the table's column names,
 * except "areaCode".
 */
public class User implements Parcelable {
    /**
     * optLong gives 0 when the JSON has no id.
     */
    public final long mId;
    public final int mRole;
    public final String mProvince;
    public final String mCity;
    public final String mDistrict;
    public final String mAreaCode;
    /**
     * The JSON, cursor and Parcel constructors always build a School, so only the full constructor
     * can leave this null. contentValues and writeToParcel then write a null id and name, which
     * read back as a School with null fields rather than as null.
     */
    public final School mSchool;
    public String mClazz;
    public final String mAvatar;
    public final String mGender;
    public final String mMobile;
    public final String mUserName;
    public final String mNickName;
    public String mChildren;
    public String mSubject;
    public final String mStage;
    public final long mNickNameUpdTime;
    public final String mKeypadId;
    public long mFromUid;
    public int mGrade;
    public int mStatus;

    /**
     * Stores each argument as given, with no checks or copies; mFromUid, mGrade and mStatus stay
     * 0.
     */
    public User(long id, int role, String province, String city, String district, String areaCode,
                School school, String clazz, String avatar, String gender, String mobile,
                String userName, String nickName, String children, String subject, String stage,
                long nickNameUpdTime, String keypadId) {
        mId = id;
        mRole = role;
        mProvince = province;
        mCity = city;
        mDistrict = district;
        mAreaCode = areaCode;
        mSchool = school;
        mClazz = clazz;
        mAvatar = avatar;
        mGender = gender;
        mMobile = mobile;
        mUserName = userName;
        mNickName = nickName;
        mChildren = children;
        mSubject = subject;
        mStage = stage;
        mNickNameUpdTime = nickNameUpdTime;
        mKeypadId = keypadId;
    }

    /**
     * Several keys differ from the field names: roleID gives the role, schoolID and schoolName the
     * school, classID the class, phoneNumber the mobile. Absent keys give an empty string or 0.
     */
    public User(JSONObject json) {
        this(json.optLong("id"), json.optInt("roleID"), json.optString("province"),
                json.optString("city"), json.optString("district"), json.optString("areaCode"),
                new School(json.optString("schoolID"), json.optString("schoolName")),
                json.optString("classID"), json.optString("avatar"), json.optString("gender"),
                json.optString("phoneNumber"), json.optString("userName"),
                json.optString("userNickName"), json.optString("children"),
                json.optString("subject"), json.optString("stage"),
                json.optLong("nickNameUpdTime"), json.optString("keypadId"));
        mFromUid = json.optLong("fromUid");
        mGrade = json.optInt("grade");
        mStatus = json.optInt("status");
    }

    /** Reads the current row of a cursor over CloudContact.Users with every column. */
    public User(Cursor c) {
        // Any of the 22 columns missing from the cursor makes getColumnIndexOrThrow throw
        // IllegalArgumentException.
        this(c.getLong(c.getColumnIndexOrThrow(UserColumns.ID)),
                c.getInt(c.getColumnIndexOrThrow(UserColumns.ROLE)),
                string(c, UserColumns.PROVINCE), string(c, UserColumns.CITY),
                string(c, UserColumns.DISTRICT), string(c, UserColumns.AREA_CODE),
                new School(string(c, UserColumns.SCHOOL_ID), string(c, UserColumns.SCHOOL_NAME)),
                string(c, UserColumns.CLASS), string(c, UserColumns.AVATAR),
                string(c, UserColumns.GENDER), string(c, UserColumns.MOBILE),
                string(c, UserColumns.USER_NAME), string(c, UserColumns.USER_NICK_NAME),
                string(c, UserColumns.CHILDREN), string(c, UserColumns.SUBJECT),
                string(c, UserColumns.STAGE),
                c.getLong(c.getColumnIndexOrThrow(UserColumns.NICK_NAME_UPD_TIME)),
                string(c, UserColumns.KEY_PAD_ID));
        mFromUid = c.getLong(c.getColumnIndexOrThrow(UserColumns.FROM_UID));
        mGrade = c.getInt(c.getColumnIndexOrThrow(UserColumns.GRADE));
        mStatus = c.getInt(c.getColumnIndexOrThrow(UserColumns.STATUS));
    }

    /**
     * Looks a column up by name and fails with IllegalArgumentException instead of returning an
     * index of -1.
     */
    private static String string(Cursor c, String column) {
        return c.getString(c.getColumnIndexOrThrow(column));
    }

    /**
     * Puts all 22 columns, null values included, so writing it back replaces every column of the
     * row; User(Cursor) reads the same 22 columns.
     */
    public ContentValues contentValues() {
        ContentValues values = new ContentValues();
        values.put(UserColumns.ID, mId);
        values.put(UserColumns.ROLE, mRole);
        values.put(UserColumns.PROVINCE, mProvince);
        values.put(UserColumns.CITY, mCity);
        values.put(UserColumns.DISTRICT, mDistrict);
        values.put(UserColumns.AREA_CODE, mAreaCode);
        values.put(UserColumns.SCHOOL_ID, mSchool != null ? mSchool.mId : null);
        values.put(UserColumns.SCHOOL_NAME, mSchool != null ? mSchool.mName : null);
        values.put(UserColumns.CLASS, mClazz);
        values.put(UserColumns.AVATAR, mAvatar);
        values.put(UserColumns.GENDER, mGender);
        values.put(UserColumns.MOBILE, mMobile);
        values.put(UserColumns.USER_NAME, mUserName);
        values.put(UserColumns.USER_NICK_NAME, mNickName);
        values.put(UserColumns.CHILDREN, mChildren);
        values.put(UserColumns.SUBJECT, mSubject);
        values.put(UserColumns.STAGE, mStage);
        values.put(UserColumns.NICK_NAME_UPD_TIME, mNickNameUpdTime);
        values.put(UserColumns.KEY_PAD_ID, mKeypadId);
        values.put(UserColumns.FROM_UID, mFromUid);
        values.put(UserColumns.GRADE, mGrade);
        values.put(UserColumns.STATUS, mStatus);
        return values;
    }

    /** The role's name as the server knows it. */
    public static int getRoleNameResource(int role) {
        // Roles 2, 3 and 5 get the student, teacher and parent strings; anything else, such as 0
        // from a JSON user without roleID, gets role_user.
        switch (role) {
            case 2:
                return R.string.role_student;
            case 3:
                return R.string.role_teacher;
            case 5:
                return R.string.role_parent;
            default:
                return R.string.role_user;
        }
    }

    protected User(Parcel in) {
        // Java evaluates arguments left to right, so these reads follow writeToParcel's order,
        // with the school's id and name read in place to rebuild it.
        this(in.readLong(), in.readInt(), in.readString(), in.readString(), in.readString(),
                in.readString(), new School(in.readString(), in.readString()), in.readString(),
                in.readString(), in.readString(), in.readString(), in.readString(),
                in.readString(), in.readString(), in.readString(), in.readString(),
                in.readLong(), in.readString());
        mFromUid = in.readLong();
        mGrade = in.readInt();
        mStatus = in.readInt();
    }

    /** Written in the order of the full constructor's arguments, then fromUid, grade, status. */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(mId);
        dest.writeInt(mRole);
        dest.writeString(mProvince);
        dest.writeString(mCity);
        dest.writeString(mDistrict);
        dest.writeString(mAreaCode);
        // School is written as two plain strings, so it needs no Parcelable support of its own.
        dest.writeString(mSchool != null ? mSchool.mId : null);
        dest.writeString(mSchool != null ? mSchool.mName : null);
        dest.writeString(mClazz);
        dest.writeString(mAvatar);
        dest.writeString(mGender);
        dest.writeString(mMobile);
        dest.writeString(mUserName);
        dest.writeString(mNickName);
        dest.writeString(mChildren);
        dest.writeString(mSubject);
        dest.writeString(mStage);
        dest.writeLong(mNickNameUpdTime);
        dest.writeString(mKeypadId);
        // These three come after the base fields because the Parcel constructor reads them only
        // after its delegated call returns.
        dest.writeLong(mFromUid);
        dest.writeInt(mGrade);
        dest.writeInt(mStatus);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<User> CREATOR = new Creator<User>() {
        @Override
        public User createFromParcel(Parcel in) {
            return new User(in);
        }

        @Override
        public User[] newArray(int size) {
            return new User[size];
        }
    };
}
