/*
 * Bean for one subject in an evaluation report, holding the subject, its name and its code as
 * strings that stay null until their setters run.
 */
package com.zendeza.cloud.model;

/**
 * 测评报告中的一个科目
 */
public class SubjectReportEntity {
    private String subject;
    private String subjectName;
    private String subjectCode;

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public String getSubjectName() {
        return subjectName;
    }

    public void setSubjectName(String subjectName) {
        this.subjectName = subjectName;
    }

    public String getSubjectCode() {
        return subjectCode;
    }

    public void setSubjectCode(String subjectCode) {
        this.subjectCode = subjectCode;
    }
}
