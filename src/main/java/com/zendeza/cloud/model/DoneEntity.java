/*
 * Plain holder for one student's homework completion, sortable by whether the student was
 * reminded.
 */
package com.zendeza.cloud.model;

/**
 * 一个学生的作业完成情况。status 是数字字符串，answerJson 是 JSON 文本。
 */
public class DoneEntity implements Comparable<DoneEntity> {
    public String id;
    public String userID;
    public String studentName;
    public String status;
    public String answerJson;
    public int rightCount;
    public boolean reminded;
    public HomeTrack_Teacher.Date lastUpdateTime;

    /** Students not yet reminded come first. */
    @Override
    public int compareTo(DoneEntity another) {
        // Boolean.compare ranks false below true and equal flags as 0, so a stable sort keeps
        // students with the same flag in their prior order.
        return Boolean.compare(reminded, another.reminded);
    }
}
