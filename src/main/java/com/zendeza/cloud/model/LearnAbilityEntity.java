/*
 * Plain holder for learning-ability test questions, each with level, section code, content,
 * options, the expected answer and the user's answer.
 */
package com.zendeza.cloud.model;

import java.util.List;

/**
 * 学习能力测评的题目
 */
public class LearnAbilityEntity {
    public List<Question> questions;

    public static class Question {
        public String id;
        public int level;
        public int sectionCode;
        public String content;
        public List<String> options;
        public String answer;
        /** 学生的选择，未作答时为空 */
        public String userAnswer;
    }
}
