/*
 * Holds a school's id and name; User builds one from two flat values in every form it reads.
 */
package com.zendeza.cloud.model;

/**
 * 用户所在的学校
 */
public class School {
    public String mId;
    public String mName;

    public School(String id, String name) {
        mId = id;
        mName = name;
    }
}
