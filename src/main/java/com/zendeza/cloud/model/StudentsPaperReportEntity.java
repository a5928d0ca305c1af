/*
 * Holds a student homework report with typed fields: the subject, due and start times, done,
 * finished and not-done lists, the questions, and a message and code. It has no constructor or
 * parsing logic, so it is filled by whatever assigns its public fields. Question and Done are
 * non-static inner classes, so each instance keeps a reference to the enclosing object, and
 * serializing one serializes that enclosing object too.
 */
package com.zendeza.cloud.model;

import java.io.Serializable;
import java.util.List;

/**
 * 学生作业报告
 */
public class StudentsPaperReportEntity implements Serializable {

    public String subjectCode; // 科目id
    public String name;
    public long dueDate; // 到期时间
    public List<Done> done; // 已完成作业
    public List<Done> finished; // 已完成作业
    public List<Done> notDone; // 未完成作业
    public List<Question> questions;
    public String msg;
    public int code;
    /**
     * Defaults to 0 when never assigned.
     */
    public long startDate = 0; //开始时间

    public class Question implements Serializable{
        public String sectionName;
        public int sectionCode;
        public String exerciseID;
        public String questionID;
        public int score;
        public int seconds;
        public String subjectCode;
        public String fromDocDB;
        public String id;
    }

    public class Done implements Serializable, Comparable<Done>{
        public String id;
        public AnswerJson answerJson;
        public String assessment;
        public long assignTime;
        public String classID;
        public String completeCount;
        public boolean deleted;
        public long duration;
        public String exercise;
        public String exerciseID;
        public String lastUpdateTime;
        public int objectiveScore;
        public resultJson resultJson;
        public String rightCount;
        public ScoreJson scoreJson;
        public int status;
        public int subjectiveScore;
        public int totalScore;
        public String userID;
        public String studentName;
        public String wrongCount;
        public boolean reminded;
        public String subjectName;

        /**
         * Items that are not reminded sort before reminded ones, and items in the same group
         * compare equal. For example, this.reminded false and another.reminded true gives -1, so
         * this comes first. A stable sort such as Collections.sort keeps the original order within
         * each group.
         */
        @Override
        public int compareTo(Done another) {
            if(another.reminded && !this.reminded){
                return -1;
            }
            else if(!another.reminded && this.reminded){
                return 1;
            }
            else return 0;
        }

        /**
         * Declares no fields, so it carries nothing beyond its presence.
         */
        public class resultJson implements Serializable{

        }

        public class AnswerJson implements Serializable{
            public int count;
            public List<Answer> answers;

            public class Answer implements Serializable{
                public String answer;
                public String qid;
                public String eqid;
            }
        }

        public class ScoreJson implements Serializable{
            public int count;
            public List<Correct> corrects;

            public class Correct implements Serializable{
                public int score;
                public String comment;
                public String qid;
                public String eqid;
            }
        }

    }




}
