/*
 * Plain holder for the teacher's homework feed. Each entry describes one exercise with its
 * question, video, attachment and correction counts, its dates, and how many assigned students
 * completed it. Entries and Date are Serializable, so an entry can be serialised whole with its
 * dates.
 */
package com.zendeza.cloud.model;

import java.io.Serializable;
import java.util.List;

/**
 * 老师首页的作业动态
 */
public class HomeTrack_Teacher {
    public List<HomeTrack_Teacher_> list;

    /**
     * A date as the server sends it: time in milliseconds as text, year counted from 1900,
     * month from 0.
     */
    public static class Date implements Serializable {
        public String time;
        public int year;
        public int month;
    }

    public static class HomeTrack_Teacher_ implements Serializable {
        public String id;
        public String name;
        public int type;
        public int status;
        public boolean usePen;
        public String msgAbstract;
        public String assignClasses;
        public int quesCount;
        public int videoCount;
        public int attachmentCount;
        public int correctionCount;
        public int assignStuCount;
        public int completeStuCount;
        public List<String> images;
        public Date createTime;
        public Date startDate;
        public Date dueDate;
        public boolean isChecked;
    }
}
