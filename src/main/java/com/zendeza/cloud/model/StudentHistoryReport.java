/*
 * Holds one student's history report as flat strings read from a JSON object, and passes it
 * between components as a Parcelable. Every JSON key is read with optString, so a missing key
 * becomes an empty string. Numeric and nested values arrive as their text, and callers must parse
 * counts, scores and times themselves. The parcel constructor reads the eighteen fields in exactly
 * the order writeToParcel writes them.
 */
package com.zendeza.cloud.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

public class StudentHistoryReport implements Parcelable {
    /**
     * When the JSON value is a nested object or array, optString returns its JSON text, so
     * mAnswerJson, mResultJson and mScoreJson can hold raw JSON that still needs parsing.
     */
    public String mAnswerJson;
    public String mAassessment;
    public String mAssignTime;
    public String mClassID;
    public String mCompleteCount;
    public String mExercise;
    public String mExerciseID;
    public String mLastUpdateTime;
    public String mResultJson;
    public String mScoreJson;
    public String mStatus;
    public String mRightCount;
    public String mWrongCount;
    public String mDuration;
    public String mStudentName;
    public String mTotalScore;
    public String mUserID;
    public String mSubjectName;

    /**
     * Never throws on missing keys. A key absent from json yields "", not null, so the fields are
     * non-null after this constructor.
     */
    public StudentHistoryReport(JSONObject json) {
        mAnswerJson = json.optString("answerJson");
        mAassessment = json.optString("assessment");
        mAssignTime = json.optString("assignTime");
        mClassID = json.optString("classID");
        mCompleteCount = json.optString("completeCount");
        mExercise = json.optString("exercise");
        mExerciseID = json.optString("exerciseID");
        mLastUpdateTime = json.optString("lastUpdateTime");
        mResultJson = json.optString("resultJson");
        mScoreJson = json.optString("scoreJson");
        mStatus = json.optString("status");
        mRightCount = json.optString("rightCount");
        mWrongCount = json.optString("wrongCount");
        mDuration = json.optString("duration");
        mStudentName = json.optString("studentName");
        mTotalScore = json.optString("totalScore");
        mUserID = json.optString("userID");
        mSubjectName = json.optString("subjectName");
    }

    /**
     * The field order must match writeToParcel exactly. Inserting or moving one field on only one
     * side shifts every later value into the wrong field.
     */
    protected StudentHistoryReport(Parcel in) {
        mAnswerJson = in.readString();
        mAassessment = in.readString();
        mAssignTime = in.readString();
        mClassID = in.readString();
        mCompleteCount = in.readString();
        mExercise = in.readString();
        mExerciseID = in.readString();
        mLastUpdateTime = in.readString();
        mResultJson = in.readString();
        mScoreJson = in.readString();
        mStatus = in.readString();
        mRightCount = in.readString();
        mWrongCount = in.readString();
        mDuration = in.readString();
        mStudentName = in.readString();
        mTotalScore = in.readString();
        mUserID = in.readString();
        mSubjectName = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes all eighteen fields as strings in declaration order, which the parcel constructor
     * mirrors.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mAnswerJson);
        dest.writeString(mAassessment);
        dest.writeString(mAssignTime);
        dest.writeString(mClassID);
        dest.writeString(mCompleteCount);
        dest.writeString(mExercise);
        dest.writeString(mExerciseID);
        dest.writeString(mLastUpdateTime);
        dest.writeString(mResultJson);
        dest.writeString(mScoreJson);
        dest.writeString(mStatus);
        dest.writeString(mRightCount);
        dest.writeString(mWrongCount);
        dest.writeString(mDuration);
        dest.writeString(mStudentName);
        dest.writeString(mTotalScore);
        dest.writeString(mUserID);
        dest.writeString(mSubjectName);
    }

    /**
     * Rebuilds a report through the protected parcel constructor; newArray only allocates an empty
     * array of the given size.
     */
    public static final Creator<StudentHistoryReport> CREATOR = new Creator<StudentHistoryReport>() {
        @Override
        public StudentHistoryReport createFromParcel(Parcel in) {
            return new StudentHistoryReport(in);
        }

        @Override
        public StudentHistoryReport[] newArray(int size) {
            return new StudentHistoryReport[size];
        }
    };

}
