/*
 * Plain holder for a per-question class homework report: a question total, then for each question
 * its ids, type, content, assignment time, student counts and a check flag.
 */
package com.zendeza.cloud.model;

import java.util.List;

/**
 * 班级作业报告：按题目统计
 */
public class ClassQuesReport {
    public int questionTotal;
    public List<QuestionDetailReport> qusReports;

    public static class QuestionDetailReport {
        public String questionId;
        public String exerciseId;
        public String exerciseType;
        public String content;
        /** 布置时间（毫秒） */
        public long assignTime;
        public int completeStuCount;
        public int correctStuCount;
        public boolean isChecked;
    }
}
