/*
 * Converts paper metadata into display text. Subject names or subject codes become Chinese subject
 * names, and numeric term and grade strings become entries of string-array resources. Each method
 * returns an empty string when the input is empty or nothing matches.
 */
package com.zendeza.cloud.util;

import android.content.Context;
import android.text.TextUtils;

import com.zendeza.cloud.R;

public class PaperUtils
{
    //科目转换：英文科目名称转换成中文
    public static String parseSubject(String subject)
    {
        String sub = "";

        if (!TextUtils.isEmpty(subject))
        {
            // Substring tests run in order and the first match wins, so "biology" maps through
            // "bio", and an unmatched subject gives "".
            if (subject.contains("math"))
            {
                sub = "数学";
            }
            else if (subject.contains("physics"))
            {
                sub = "物理";
            }
            else if (subject.contains("chemistry"))
            {
                sub = "化学";
            }
            else if (subject.contains("bio"))
            {
                sub = "生物";
            }
            else if (subject.contains("geography"))
            {
                sub = "地理";
            }
        }

        return sub;
    }

    //科目转换：整数科目Code转换成中文
    public static String parseSubjectCode(String subjectCode)
    {
        String sub = "";

        if (!TextUtils.isEmpty(subjectCode))
        {
            // Codes are tested as substrings, not whole numbers, so "120" matches "20" as math,
            // and "2021" also yields math because "20" is checked first.
            if (subjectCode.contains("20"))
            {
                sub = "数学";
            }
            else if (subjectCode.contains("21"))
            {
                sub = "物理";
            }
            else if (subjectCode.contains("22"))
            {
                sub = "化学";
            }
            else if (subjectCode.contains("23"))
            {
                sub = "生物";
            }
            else if (subjectCode.contains("24"))
            {
                sub = "地理";
            }
        }

        return sub;
    }


    public static String parseTerm(Context context, String term)
    {
        String strTerm = "";

        if (!TextUtils.isEmpty(term))
        {
            String[] terms = context.getResources().getStringArray(R.array.paper_term);
            // The term is a zero-based index into paper_term, so "1" picks the second entry; a
            // non-numeric string throws NumberFormatException.
            int nTerm = Integer.valueOf(term);
            if (nTerm < terms.length)
            {
                strTerm = terms[nTerm];
            }
        }

        return strTerm;
    }

    public static String parseGrade(Context context, String grade)
    {
        String strGrade = "";

        if (!TextUtils.isEmpty(grade))
        {
            String[] grades = context.getResources().getStringArray(R.array.paper_grade);
            // Grades are one-based, so "1" maps to the first paper_grade entry, while "0" or any
            // value past the array's length gives "".
            int nGrade = Integer.valueOf(grade) - 1;
            if (nGrade >= 0 && nGrade < grades.length)
            {
                strGrade = grades[nGrade];
            }
        }

        return strGrade;
    }


}
