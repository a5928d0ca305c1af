/*
 * Holds class-wide report figures, with averages kept as strings and counts as ints, plus a list
 * of ClassReport entries; toString joins every field into one line for logging.
 */
package com.zendeza.cloud.ui.prepare.model;

import java.util.List;

public class ClassReportResult
{
    public int avgWrongCount;
    public String avgRightPercent;
    public String avgTimeLong;
    public int answerStuCount;
    public int stuCount;

    public List<ClassReport> reports;

    @Override
    public String toString()
    {
        return "ClassReportResult{" + "avgWrongCount=" + avgWrongCount + ", avgRightPercent='" + avgRightPercent
                + '\'' + ", avgTimeLong='" + avgTimeLong + '\'' + ", answerStuCount=" + answerStuCount
                + ", stuCount=" + stuCount + ", reports=" + reports + '}';
    }
}
