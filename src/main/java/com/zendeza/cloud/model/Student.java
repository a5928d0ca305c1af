/*
 * Student read from JSON with a final id, user name, nickname and parent phone, plus two mutable
 * list flags that start false. Missing keys become empty strings through optString.
 */
package com.zendeza.cloud.model;

import org.json.JSONObject;

/**
 * 班级里的学生；checked 和 editing 是列表上的状态。
 */
public class Student {
    public final String mId;
    public final String mUserName;
    public final String mNickName;
    public final String mParentPhone;
    private boolean mChecked;
    private boolean mEditing;

    /**
     * The nickname comes from userNickName and the phone from parentNumber, not from keys matching
     * the field names.
     */
    public Student(JSONObject json) {
        mId = json.optString("id");
        mUserName = json.optString("userName");
        mNickName = json.optString("userNickName");
        mParentPhone = json.optString("parentNumber");
    }

    public boolean isChecked() {
        return mChecked;
    }

    public void setChecked(boolean checked) {
        mChecked = checked;
    }

    public boolean isEditing() {
        return mEditing;
    }

    public void setEditing(boolean editing) {
        mEditing = editing;
    }
}
