/*
 * Plain holder for the homework feed shown to students and parents. Each entry ties one student's
 * result on an exercise (status, right count, score text, images) to that exercise's details.
 * Exercise dates reuse HomeTrack_Teacher.Date, so their times arrive as text.
 */
package com.zendeza.cloud.model;

import java.util.List;

/**
 * 学生和家长首页的作业动态
 */
public class HomeTrack_StudentParent {
    public List<HomeTrack_StudentParent_> list;

    public static class HomeTrack_StudentParent_ {
        public String id;
        public String userID;
        public String exerciseID;
        public String studentName;
        public String subjectName;
        public int status;
        public int rightCount;
        public String totalScore;
        public List<String> images;
        public Exercise exercise;
    }

    public static class Exercise {
        public String name;
        public int type;
        public boolean usePen;
        public String msgAbstract;
        public int quesCount;
        public int attachmentCount;
        public HomeTrack_Teacher.Date startDate;
        public HomeTrack_Teacher.Date dueDate;
        public boolean isChecked;
    }
}
