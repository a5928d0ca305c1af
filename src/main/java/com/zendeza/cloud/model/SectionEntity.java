/*
 * Plain holder for one section's type, score and subject code.
 */
package com.zendeza.cloud.model;

/**
 * 测评中一部分的得分
 */
public class SectionEntity {
    public int type;
    public int score;
    public String subjectCode;
}
