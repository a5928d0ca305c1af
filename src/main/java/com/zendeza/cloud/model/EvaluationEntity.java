/*
 * Serializable holder for one evaluation's student details and whether its competence and subject
 * parts are done. The nested time type is Serializable too, so the whole object serialises.
 */
package com.zendeza.cloud.model;

import java.io.Serializable;

/**
 * 一次测评的学生信息和完成情况
 */
public class EvaluationEntity implements Serializable {
    public String id;
    public String studentName;
    public String gender;
    public String age;
    public String phoneNumber;
    public String school;
    public String gradeNo;
    public String gradeName;
    public boolean competenceDone;
    public boolean subjectDone;
    public EvalueTime evalueTime;

    public static class EvalueTime implements Serializable {
        /** 毫秒 */
        public long time;
    }
}
