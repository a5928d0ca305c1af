/*
 * Caches a correction list for one exercise and student pair. getCorrectionList hands the list
 * back only to a caller asking for that same pair, so data saved for one student is not returned
 * for another.
 */
package com.zendeza.cloud.model;

import android.text.TextUtils;

import com.zendeza.cloud.ui.PaperCorrectionFragment;

import java.io.Serializable;
import java.util.List;

public class PaperCorrectionInfo implements Serializable {

    public String exerciseId = "";
    public String studentId = "";
    /**
     * Package-private; other classes reach it through the getter and setter.
     */
    List<PaperCorrectionFragment.CorrectionInfo> correctionInfoList;

    public PaperCorrectionInfo(String exerciseId, String studentId, List<PaperCorrectionFragment.CorrectionInfo> correctionInfoList) {
        this.exerciseId = exerciseId;
        this.studentId = studentId;
        this.correctionInfoList = correctionInfoList;

    }

    public String getExerciseId() {
        return exerciseId;
    }

    public void setExerciseId(String exerciseId) {
        this.exerciseId = exerciseId;
    }

    public String getStudentId() {
        return studentId;
    }

    public void setStudentId(String studentId) {
        this.studentId = studentId;
    }

    public List<PaperCorrectionFragment.CorrectionInfo> getCorrectionInfoList() {
        return correctionInfoList;
    }

    public void setCorrectionInfoList(List<PaperCorrectionFragment.CorrectionInfo> correctionInfoList) {
        this.correctionInfoList = correctionInfoList;
    }

    /**
     * Empty or null arguments return null before any comparison. For example, with "e1" and "s1"
     * stored, ("e1", "s1") returns the list, while ("e1", "s2") returns null.
     */
    public List<PaperCorrectionFragment.CorrectionInfo> getCorrectionList(String eid, String stuId) {
        if (TextUtils.isEmpty(eid) || TextUtils.isEmpty(stuId)) {
            return null;
        }

        if (eid.equals(exerciseId) && stuId.equals(studentId)) {
            return correctionInfoList;
        } else {
            return null;
        }
    }
}
