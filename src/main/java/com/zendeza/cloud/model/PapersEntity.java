/*
 * Plain holder for a list of papers, each with an id and title.
 */
package com.zendeza.cloud.model;

import java.util.List;

/**
 * 试卷列表
 */
public class PapersEntity {
    public List<Exams> exams;

    public static class Exams {
        public String id;
        public String title;
    }
}
