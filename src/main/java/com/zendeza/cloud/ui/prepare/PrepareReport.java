/*
 * A plain holder with public fields: a code and the question rows. A row's index and wrong count
 * are strings, so callers parse them.
 */
package com.zendeza.cloud.ui.prepare;

import java.util.List;

/**
 * 预习报告：每道题的题号和错误人数。index 为 "-1" 的行不是题目。
 */
public class PrepareReport {
    public int code;
    public List<Questions> quests;

    public static class Questions {
        public String id;
        public String index;
        public String wrongCount;
    }
}
