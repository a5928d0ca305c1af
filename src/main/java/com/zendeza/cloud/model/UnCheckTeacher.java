/*
 * Pairs a Clazz with a Teacher waiting on it, plus a selection flag; all three start null or false
 * and change only through setters.
 */
package com.zendeza.cloud.model;

/**
 * 申请加入班级、等待班主任审核的老师
 */
public class UnCheckTeacher {
    private Clazz mClazz;
    private Teacher mTeacher;
    private boolean mChecked;

    public Clazz getClazz() {
        return mClazz;
    }

    public void setClazz(Clazz clazz) {
        mClazz = clazz;
    }

    public Teacher getTeacher() {
        return mTeacher;
    }

    public void setTeacher(Teacher teacher) {
        mTeacher = teacher;
    }

    public boolean isChecked() {
        return mChecked;
    }

    public void setChecked(boolean checked) {
        mChecked = checked;
    }
}
