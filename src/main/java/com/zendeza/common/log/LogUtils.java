/*
 * Forwards error messages to android.util.Log under the given tag.
 */
package com.zendeza.common.log;

import android.util.Log;

public class LogUtils {

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }
}
