/*
 * Plain holder for a class's term summary, listing each student's id and name.
 */
package com.zendeza.cloud.model;

import java.util.List;

/**
 * 班级学期汇总报告
 */
public class ClassSummaryTermReport {
    public List<StudentSummaryTermReport> studentReports;

    public static class StudentSummaryTermReport {
        public String id;
        public String studentName;
    }
}
