/*
 * Checks the date helpers against fixed local times: two display formats, the countdown text built
 * from a number of seconds, and the last millisecond of a term.
 */
package com.zendeza.cloud.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.Calendar;

public class DateUtilsTest {
    /**
     * Builds a timestamp in the default time zone. clear() drops the current time that getInstance
     * filled in, so seconds and milliseconds are zero. The month is zero-based, as the Calendar
     * constants give it.
     */
    private static long millis(int year, int month, int day, int hour, int minute) {
        Calendar cal = Calendar.getInstance();
        cal.clear();
        cal.set(year, month, day, hour, minute);
        return cal.getTimeInMillis();
    }

    @Test
    public void showsHomeworkTimesAndCountdown() {
        long due = millis(2016, Calendar.SEPTEMBER, 5, 8, 30);
        assertEquals("09月05日 08:30", DateUtils.getDateStr(due, DateUtils.FORMATOR_MDHM_2));
        assertEquals("2016-09-05", DateUtils.getDateStr(due, DateUtils.FORMATOR_YMD_2));
        // 65 seconds is 1 minute 5 seconds. Hours appear only from 3600 seconds on, and a negative
        // count shows as 00:00.
        assertEquals("01:05", DateUtils.getCountDownTime(65));
        assertEquals("01:00:05", DateUtils.getCountDownTime(3605));
        assertEquals("00:00", DateUtils.getCountDownTime(-3));
    }

    @Test
    public void termEndsWithJulyOrJanuary() {
        // Term code 201601 ends just before August 2016; 201602 ends just before February of the
        // following year.
        assertEquals(millis(2016, Calendar.AUGUST, 1, 0, 0) - 1, TimeUtils.getTermEnd("201601").getTime());
        assertEquals(millis(2017, Calendar.FEBRUARY, 1, 0, 0) - 1, TimeUtils.getTermEnd("201602").getTime());
    }
}
