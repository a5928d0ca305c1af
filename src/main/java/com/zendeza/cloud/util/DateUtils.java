/*
 * Stateless static helpers. Each call makes its own SimpleDateFormat or Calendar, so nothing is
 * shared between calls. Formatting and the month comparison use the device's default locale and
 * time zone. The countdown is plain arithmetic formatted with Locale.US, so its digits are always
 * ASCII.
 */
package com.zendeza.cloud.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Date formatting: patterns for getDateStr, the homework countdown and a same-month check.
 */
public class DateUtils {
    /** 例如 09月05日 08:30，布置作业的开始和截止时间 */
    public static final String FORMATOR_MDHM_2 = "MM月dd日 HH:mm";
    /** 例如 2016-09-05 */
    public static final String FORMATOR_YMD_2 = "yyyy-MM-dd";
    /** 例如 2016年09月05日 */
    public static final String FORMATOR_YMD_4 = "yyyy年MM月dd日";
    /** 例如 09-05，报告图表的横轴 */
    public static final String FORMATOR_MD_1 = "MM-dd";
    /** 例如 2016-09-05 08:30 */
    public static final String FORMATOR_YMDHM = "yyyy-MM-dd HH:mm";

    /** Formats epoch milliseconds with the given pattern in the default time zone. */
    public static String getDateStr(long millis, String pattern) {
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date(millis));
    }

    /** Seconds left as mm:ss, or HH:mm:ss from one hour on; a negative count shows as 00:00. */
    public static String getCountDownTime(int seconds) {
        if (seconds < 0) {
            seconds = 0;
        }
        // Example, 3725 seconds: 3725/3600 = 1 hour; 3725%3600 = 125, and 125/60 = 2 minutes;
        // 3725%60 = 5 seconds, giving 01:02:05. 125 seconds gives 02:05.
        int hours = seconds / 3600;
        int minutes = seconds % 3600 / 60;
        int secs = seconds % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%02d:%02d:%02d", hours, minutes, secs);
        }
        return String.format(Locale.US, "%02d:%02d", minutes, secs);
    }

    /**
     * True when both epoch-millisecond strings fall in the same month of the same year. A value
     * that is not a number throws NumberFormatException.
     */
    public static boolean isSameMonth(String millis1, String millis2) {
        Calendar c1 = Calendar.getInstance();
        c1.setTimeInMillis(Long.parseLong(millis1));
        Calendar c2 = Calendar.getInstance();
        c2.setTimeInMillis(Long.parseLong(millis2));
        // The year is compared as well, so the same month in two different years does not match.
        return c1.get(Calendar.YEAR) == c2.get(Calendar.YEAR)
                && c1.get(Calendar.MONTH) == c2.get(Calendar.MONTH);
    }
}
