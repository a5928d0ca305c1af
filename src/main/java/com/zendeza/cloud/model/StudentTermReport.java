/*
 * Holds one student's per-term summary, with all values kept as strings from a JSON object.
 * Missing JSON keys become "". It travels as a Parcelable whose parcel constructor reads the eight
 * fields in the order writeToParcel writes them.
 */
package com.zendeza.cloud.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

/**
 * 学生学期报告
 */
public class StudentTermReport implements Parcelable {
    public String assignComplete;
    public String assignTotal;
    public String avgDuration;
    public String avgScore;
    public String questionTotal;
    public String questionWrong;
    public String term;
    public String termName;

    /**
     * Numbers such as averages and counts arrive as text, so "avgScore" stays a string and callers
     * must parse it before doing arithmetic.
     */
    public StudentTermReport(JSONObject json) {
        this.assignComplete = json.optString("assignComplete");
        this.assignTotal = json.optString("assignTotal");
        this.avgDuration = json.optString("avgDuration");
        this.avgScore = json.optString("avgScore");
        this.questionTotal = json.optString("questionTotal");
        this.questionWrong = json.optString("questionWrong");
        this.term = json.optString("term");
        this.termName = json.optString("termName");
    }

    /**
     * Must mirror the order in writeToParcel: assignComplete first and termName last.
     */
    protected StudentTermReport(Parcel in) {
        assignComplete = in.readString();
        assignTotal = in.readString();
        avgDuration = in.readString();
        avgScore = in.readString();
        questionTotal = in.readString();
        questionWrong = in.readString();
        term = in.readString();
        termName = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes all eight fields in declaration order; any new field must be added here and in the
     * parcel constructor at the same position.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(assignComplete);
        dest.writeString(assignTotal);
        dest.writeString(avgDuration);
        dest.writeString(avgScore);
        dest.writeString(questionTotal);
        dest.writeString(questionWrong);
        dest.writeString(term);
        dest.writeString(termName);
    }

    public static final Creator<StudentTermReport> CREATOR = new Creator<StudentTermReport>() {
        @Override
        public StudentTermReport createFromParcel(Parcel in) {
            return new StudentTermReport(in);
        }

        @Override
        public StudentTermReport[] newArray(int size) {
            return new StudentTermReport[size];
        }
    };
}
