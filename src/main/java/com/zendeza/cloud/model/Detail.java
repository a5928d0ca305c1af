/*
 * Reads one question's answer from JSON, giving an empty string when the key is absent.
 */
package com.zendeza.cloud.model;

import org.json.JSONObject;

/**
 * 作业中的一道题；mAnswer 是学生已作答的答案，未作答时为空。
 */
public class Detail {
    public int mType;
    public String mAnswer;

    public Detail(JSONObject json) {
        mAnswer = json.optString("answer");
    }
}
