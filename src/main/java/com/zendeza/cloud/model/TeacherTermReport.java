/*
 * Holds one class's term summary for a teacher, with thirteen string fields read from a JSON
 * object and passed as a Parcelable. Missing JSON keys become "". The parcel constructor reads the
 * fields in exactly the order writeToParcel writes them.
 */
package com.zendeza.cloud.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

public class TeacherTermReport implements Parcelable {

    public String mAssignStuCount;
    public String mAssignTotal;
    public String mAvgComplete;
    public String mAvgCompletePercent;
    public String mAvgScore;
    public String mClassID;
    public String mClassName;
    public String mCompleteStuCount;
    public String mSubjectID;
    public String mSubjectName;
    public String mTerm;
    public String mTermName;
    public String mAvgDuration;

    /**
     * Counts, averages and the completion percentage all stay as text from optString.
     * mAvgCompletePercent is kept separate from mAvgComplete and is not derived from it here.
     */
    public TeacherTermReport(JSONObject json) {
        mAssignStuCount = json.optString("assignStuCount");
        mAssignTotal = json.optString("assignTotal");
        mAvgComplete = json.optString("avgComplete");
        mAvgCompletePercent = json.optString("avgCompletePercent");
        mAvgScore = json.optString("avgScore");
        mClassID = json.optString("classID");
        mClassName = json.optString("className");
        mCompleteStuCount = json.optString("completeStuCount");
        mSubjectID = json.optString("subjectID");
        mSubjectName = json.optString("subjectName");
        mTerm = json.optString("term");
        mTermName = json.optString("termName");
        mAvgDuration = json.optString("avgDuration");
    }

    /**
     * Reads thirteen strings in writeToParcel's order, ending with mAvgDuration. A field added to
     * only one side would shift every later value into the wrong field.
     */
    protected TeacherTermReport(Parcel in) {
        mAssignStuCount = in.readString();
        mAssignTotal = in.readString();
        mAvgComplete = in.readString();
        mAvgCompletePercent = in.readString();
        mAvgScore = in.readString();
        mClassID = in.readString();
        mClassName = in.readString();
        mCompleteStuCount = in.readString();
        mSubjectID = in.readString();
        mSubjectName = in.readString();
        mTerm = in.readString();
        mTermName = in.readString();
        mAvgDuration = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes the fields in declaration order; the parcel constructor must follow the same
     * sequence.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mAssignStuCount);
        dest.writeString(mAssignTotal);
        dest.writeString(mAvgComplete);
        dest.writeString(mAvgCompletePercent);
        dest.writeString(mAvgScore);
        dest.writeString(mClassID);
        dest.writeString(mClassName);
        dest.writeString(mCompleteStuCount);
        dest.writeString(mSubjectID);
        dest.writeString(mSubjectName);
        dest.writeString(mTerm);
        dest.writeString(mTermName);
        dest.writeString(mAvgDuration);
    }

    /**
     * Delegates to the protected parcel constructor; newArray only allocates an empty array of the
     * requested size.
     */
    public static final Creator<TeacherTermReport> CREATOR = new Creator<TeacherTermReport>() {
        @Override
        public TeacherTermReport createFromParcel(Parcel in) {
            return new TeacherTermReport(in);
        }

        @Override
        public TeacherTermReport[] newArray(int size) {
            return new TeacherTermReport[size];
        }
    };

}
