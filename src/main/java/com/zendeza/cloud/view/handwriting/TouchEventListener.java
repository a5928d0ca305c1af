/*
 * Single-method callback that receives the MotionEvent itself, so the implementer can read the
 * tap's coordinates.
 */
package com.zendeza.cloud.view.handwriting;

import android.view.MotionEvent;

/**
 * Gets the tap (a short touch that drew almost nothing) made on a {@link HandWritingFingerPaintView}.
 */
public interface TouchEventListener {
    void onTouchEvent(MotionEvent event);
}
