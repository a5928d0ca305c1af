/*
 * A plain holder with public fields. The counts and the time length are strings, so callers parse
 * them before doing arithmetic.
 */
package com.zendeza.cloud.ui.prepare.model;

/**
 * 一个学生的预习报告；各项都是服务器发来的文本。
 */
public class ClassReport {
    public String studentId;
    public String studentName;
    public String rightCount;
    public String wrongCount;
    public String unfinishCount;
    public String timeLong;
}
