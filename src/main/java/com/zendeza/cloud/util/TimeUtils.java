/*
 * Turns a six-character term code into the last millisecond of that term, in the default calendar
 * and time zone.
 */
package com.zendeza.cloud.util;

import java.util.Calendar;
import java.util.Date;

/**
 * Term dates. A term code is the year followed by the term number, e.g. "201601": term 01 is the
 * spring term, which ends with July of that year, and term 02 the autumn term, which ends with
 * January of the next year.
 */
public class TimeUtils {

    /**
     * The last millisecond of the given term; a code that is not six digits throws
     * NumberFormatException or StringIndexOutOfBoundsException.
     */
    public static Date getTermEnd(String term) {
        int year = Integer.parseInt(term.substring(0, 4));
        int number = Integer.parseInt(term.substring(4, 6));
        Calendar cal = Calendar.getInstance();
        // clear drops the current time of day that getInstance filled in, so the date set below is
        // exactly midnight.
        cal.clear();
        // The first moment after the term: August 1 for the spring term, February 1 of the next
        // year for the autumn term.
        if (number == 2) {
            cal.set(year + 1, Calendar.FEBRUARY, 1);
        } else {
            // Every term number other than 2, 00 and 03 included, takes this spring branch.
            cal.set(year, Calendar.AUGUST, 1);
        }
        // Stepping back one millisecond from that midnight gives, e.g. for 201602, January 31 2017
        // 23:59:59.999.
        cal.add(Calendar.MILLISECOND, -1);
        return cal.getTime();
    }
}
