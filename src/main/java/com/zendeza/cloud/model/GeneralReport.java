/*
 * Plain holder for a homework's overall report: a result code and each question's id, index and
 * wrong count, all as strings.
 */
package com.zendeza.cloud.model;

import java.util.List;

/**
 * 作业总体报告：每道题的题号和错误人数。index 为 "-1" 的行不是题目。
 */
public class GeneralReport {
    public int code;
    public List<Questions> questions;

    public static class Questions {
        public String id;
        public String index;
        public String wrong;
    }
}
