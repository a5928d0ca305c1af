/*
 * Holds one section of a paper being corrected: its title, its question type and a
 * QuestionGridAdapter whose item list serves as the section's reports. A counter of uncorrected
 * questions and the index of the first one feed isAllCorrected.
 */
package com.zendeza.cloud.model;

import com.zendeza.cloud.ui.adapters.QuestionGridAdapter;

import java.io.Serializable;
import java.util.List;

public class PaperCorrectPart implements Serializable {

    public String title;
    public int type; // 1客观题,2主观题,3.填空题
    /**
     * -1 means no uncorrected question index has been set.
     */
    public int firstUnCorrectIndex = -1;
    public int unCorrectedCount = 0;
    public QuestionGridAdapter adapter;

    public QuestionGridAdapter getAdapter() {
        return adapter;
    }

    public void setAdapter(QuestionGridAdapter adapter) {
        this.adapter = adapter;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getFirstUnCorrectIndex() {
        return firstUnCorrectIndex;
    }

    public void setFirstUnCorrectIndex(int firstUnCorrectIndex) {
        this.firstUnCorrectIndex = firstUnCorrectIndex;
    }

    public int getUnCorrectedCount() {
        return unCorrectedCount;
    }

    public void setUnCorrectedCount(int unCorrectedCount) {
        this.unCorrectedCount = unCorrectedCount;
    }

    /**
     * Returns null when no adapter is attached, which isAllCorrected treats as fully corrected.
     */
    public List<QuestionGridAdapter.QuestionGridItem> getReports() {
        return adapter == null ? null : adapter.getItemList();
    }


    public boolean isAllCorrected() {
        List<QuestionGridAdapter.QuestionGridItem> mReports = getReports();
        // Types 1 and 3 always count as corrected. Otherwise the section counts as corrected when
        // it has no reports or no uncorrected questions; for example, type 2 with 5 reports and
        // unCorrectedCount 2 returns false.
        return type == 1 || type == 3 || mReports == null || mReports.size() == 0 || unCorrectedCount <= 0;
    }
}
