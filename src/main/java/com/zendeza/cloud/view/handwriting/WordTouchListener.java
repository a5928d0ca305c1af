/*
 * Single-method callback that receives the raw MotionEvent, so the implementer can read where the
 * tap landed.
 */
package com.zendeza.cloud.view.handwriting;

import android.view.MotionEvent;

/**
 * Gets the tap (a short touch that drew almost nothing) made on the word-writing pad.
 */
public interface WordTouchListener {
    void onTouchEvent(MotionEvent event);
}
