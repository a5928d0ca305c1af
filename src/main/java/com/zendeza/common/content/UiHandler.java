/*
 * Handler bound to the main looper, so a handler built on any thread, even one with no looper,
 * posts to the UI thread.
 */
package com.zendeza.common.content;

import android.os.Handler;
import android.os.Looper;

/**
 * Handler bound to the main (UI) thread, whatever thread creates it.
 */
public class UiHandler extends Handler {

    public UiHandler() {
        super(Looper.getMainLooper());
    }
}
