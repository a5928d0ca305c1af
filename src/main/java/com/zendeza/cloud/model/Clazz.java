/*
 * Class model built from explicit values, from server JSON or from a Parcel, and written back to a
 * Parcel. Teachers are held twice: as raw JSON text in mTeachers and as the parsed mTeacherList,
 * which initTeacherList fills lazily and getUnCheckTeacherSize counts through. The Parcel
 * constructor must read fields in exactly the order writeToParcel writes them. mChecked is not
 * written, so a parcelled copy always starts unchecked.
 */
package com.zendeza.cloud.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * 班级。mBoss 是班主任的用户 id；mTeachers 是老师列表的 JSON 文本，initTeacherList 把它读成
 * mTeacherList。mStatus 1 表示已结班。
 */
public class Clazz implements Parcelable {
    public final String mId;
    public String mName;
    public String mClassNumber;
    public String mBoss;
    public String mSchoolId;
    public String mTeachers;
    public int mType;
    public int mStatus;
    public int mStage;
    public int mGrade;
    public int mStudentSize;
    public List<Teacher> mTeacherList;
    private boolean mChecked;
    /**
     * Starts true, so every new or JSON-built class counts as read until setIsChangesRead(false)
     * is called.
     */
    private boolean mIsChangesRead = true;

    public Clazz(String id, String name, String classNumber, String boss, int studentSize,
                 String schoolId) {
        mId = id;
        mName = name;
        mClassNumber = classNumber;
        mBoss = boss;
        mStudentSize = studentSize;
        mSchoolId = schoolId;
    }

    public Clazz(String id, String name, String classNumber, String boss, String schoolId,
                 int stage, int grade, int studentSize) {
        this(id, name, classNumber, boss, studentSize, schoolId);
        mStage = stage;
        mGrade = grade;
    }

    /**
     * optString and optInt give an empty string or 0 for absent keys, so no field is null except
     * mTeachers. The teachers array is turned back into text and parsed at once, leaving
     * mTeacherList non-null.
     */
    public Clazz(JSONObject json) {
        this(json.optString("id"), json.optString("name"), json.optString("classNumber"),
                json.optString("boss"), json.optInt("studentSize"), json.optString("schoolId"));
        mType = json.optInt("type");
        mStatus = json.optInt("status");
        mStage = json.optInt("stage");
        mGrade = json.optInt("grade");
        JSONArray teachers = json.optJSONArray("teachers");
        mTeachers = teachers != null ? teachers.toString() : null;
        initTeacherList();
    }

    /**
     * Both the teacher text and the typed teacher list are carried, so nothing is re-parsed. If a
     * null list was written, it reads back null and initTeacherList later rebuilds it from
     * mTeachers.
     */
    protected Clazz(Parcel in) {
        mId = in.readString();
        mName = in.readString();
        mClassNumber = in.readString();
        mBoss = in.readString();
        mSchoolId = in.readString();
        mTeachers = in.readString();
        mType = in.readInt();
        mStatus = in.readInt();
        mStage = in.readInt();
        mGrade = in.readInt();
        mStudentSize = in.readInt();
        mIsChangesRead = in.readByte() != 0;
        mTeacherList = in.createTypedArrayList(Teacher.CREATOR);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mId);
        dest.writeString(mName);
        dest.writeString(mClassNumber);
        dest.writeString(mBoss);
        dest.writeString(mSchoolId);
        dest.writeString(mTeachers);
        dest.writeInt(mType);
        dest.writeInt(mStatus);
        dest.writeInt(mStage);
        dest.writeInt(mGrade);
        dest.writeInt(mStudentSize);
        dest.writeByte((byte) (mIsChangesRead ? 1 : 0));
        dest.writeTypedList(mTeacherList);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<Clazz> CREATOR = new Creator<Clazz>() {
        @Override
        public Clazz createFromParcel(Parcel in) {
            return new Clazz(in);
        }

        @Override
        public Clazz[] newArray(int size) {
            return new Clazz[size];
        }
    };

    /**
     * Returns the teacher list, reading it from mTeachers the first time; a class with no teacher
     * JSON (e.g. one read from the database before setTeacherList) gets an empty list.
     */
    public List<Teacher> initTeacherList() {
        // Parsing happens only while the list is null; after setTeacherList with a non-null list,
        // later calls return that list and ignore mTeachers.
        if (mTeacherList == null) {
            mTeacherList = new ArrayList<Teacher>();
            if (mTeachers != null) {
                try {
                    JSONArray arr = new JSONArray(mTeachers);
                    for (int i = 0; i < arr.length(); i++) {
                        mTeacherList.add(new Teacher(arr.optJSONObject(i)));
                    }
                } catch (Exception e) {
                    // Any exception is printed and swallowed, so the method still returns a
                    // non-null list holding whatever entries were added before the failure.
                    e.printStackTrace();
                }
            }
        }
        return mTeacherList;
    }

    /**
     * Replaces only the parsed list and leaves mTeachers as is, so the two can differ; passing
     * null makes the next initTeacherList re-read mTeachers.
     */
    public void setTeacherList(List<Teacher> teacherList) {
        mTeacherList = teacherList;
    }

    /** Teachers who asked to join and wait for the head teacher: not the boss, not passed. */
    public int getUnCheckTeacherSize() {
        int count = 0;
        for (Teacher teacher : initTeacherList()) {
            // For teachers (boss, pass 0), (not boss, pass 0) and (not boss, pass 1) the count is
            // 1.
            if (!teacher.mIsBoss && teacher.mIsPass == 0) {
                count++;
            }
        }
        return count;
    }

    /** Drops a leading enrolment year, e.g. "2015级3班" becomes "3班". */
    public void removeStageInClassName() {
        if (mName != null) {
            // The pattern is anchored at the start, so a year elsewhere, as in "3班2015级", is left
            // untouched.
            mName = mName.replaceFirst("^[0-9]{4}级", "");
        }
    }

    public boolean isChecked() {
        return mChecked;
    }

    public void setChecked(boolean checked) {
        mChecked = checked;
    }

    public boolean isChangesRead() {
        return mIsChangesRead;
    }

    public void setIsChangesRead(boolean read) {
        mIsChangesRead = read;
    }
}
