/*
 * Receives taps on a category tree point, with its grade and category ids, to show its questions.
 */
package com.zendeza.cloud.ui;

import org.json.JSONObject;

public interface CategoryTreeListener {
    @Deprecated
    void onShowQuesListClick(JSONObject point, String gradeId);
    void onShowQuesListClick02(JSONObject point, String gradeId, String categoryIdstr, boolean isUpdate);
}
