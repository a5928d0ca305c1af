/*
 * A plain holder for a list of tests. Only the entry class is Serializable, so a single test can
 * go into an Intent extra while the outer holder cannot.
 */
package com.zendeza.cloud.ui.prepare.model;

import java.io.Serializable;
import java.util.List;

/**
 * 老师布置的预习列表。createTime 是毫秒数文本，quesCount 是题数文本，status "0" 表示未发布。
 */
public class PrepareFilter {
    public List<PrepareFilter_> tests;

    public static class PrepareFilter_ implements Serializable {
        public String id;
        public String name;
        public String subjectName;
        public String status;
        public String createTime;
        public String quesCount;
        public boolean isChecked;
    }
}
