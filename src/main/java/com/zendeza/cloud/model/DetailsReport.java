/*
 * Plain holder for a single-question report: a result code, subject code, the question's id,
 * answer and analysis, and each student's answer with its correctness.
 */
package com.zendeza.cloud.model;

import java.util.List;

/**
 * 单题报告：题目详情和每个学生的作答
 */
public class DetailsReport {
    public int code;
    public String subjectCode;
    public Detail detail;
    public List<Answer> answers;

    public static class Detail {
        public String id;
        public String answerChar;
        public String analysis;
    }

    public static class Answer {
        public String answer;
        /** "true" or "false" */
        public String correct;
        public String studentName;
    }
}
