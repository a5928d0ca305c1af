/*
 * Writes formatted error messages under one log tag.
 */
package com.android.ycl.volley;

import android.util.Log;

import java.util.Locale;

/**
 * Error log of the request library.
 */
public class VolleyLog {
    private static final String TAG = "Volley";

    public static void e(String format, Object... args) {
        // Without arguments the text is logged as it is, so a stray percent sign is never parsed
        // as a format.
        Log.e(TAG, args.length == 0 ? format : String.format(Locale.US, format, args));
    }
}
