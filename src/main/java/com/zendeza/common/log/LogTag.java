/*
 * Shortens strings to the 23-character maximum for log tags.
 */
package com.zendeza.common.log;

/**
 * Log tags of at most 23 characters, the longest that android.util.Log accepts on old releases.
 */
public class LogTag {

    private static final int MAX_LOG_TAG_LENGTH = 23;

    public static String makeLogTag(String str) {
        // A 26-character string keeps its first 23 characters; shorter ones are returned
        // unchanged.
        return str.length() > MAX_LOG_TAG_LENGTH ? str.substring(0, MAX_LOG_TAG_LENGTH) : str;
    }
}
