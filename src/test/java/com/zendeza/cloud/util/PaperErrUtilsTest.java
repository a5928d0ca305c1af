/*
 * Checks that isNeedDel flags exactly two listed ids; an id that differs only in its last
 * character is not flagged, so the match is exact.
 */
package com.zendeza.cloud.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PaperErrUtilsTest {
    @Test
    public void flagsOnlyTheTwoBrokenExercises() {
        assertTrue(PaperErrUtils.isNeedDel("9d67e4b7-5303-445c-9bcb-b8fdb3466017"));
        assertTrue(PaperErrUtils.isNeedDel("cdfbcec3-a708-422a-8b52-7b51d47528ac"));
        assertFalse(PaperErrUtils.isNeedDel("9d67e4b7-5303-445c-9bcb-b8fdb3466018"));
    }
}
