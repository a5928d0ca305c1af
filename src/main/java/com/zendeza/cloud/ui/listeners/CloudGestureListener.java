/*
 * Subclasses override onSwipeLeft or onSwipeRight, which do nothing here, and attach the listener
 * to a GestureDetector. onFling filters each fling and calls at most one of them.
 */
package com.zendeza.cloud.ui.listeners;

import android.view.GestureDetector;
import android.view.MotionEvent;

/**
 * Turns a mainly horizontal fling into a page turn: a fling to the right (finger moving right)
 * brings in the page on the left, {@link #onSwipeLeft()}; a fling to the left brings in the page
 * on the right, {@link #onSwipeRight()}.
 */
public class CloudGestureListener extends GestureDetector.SimpleOnGestureListener {

    /**
     * Minimum horizontal travel, in pixels, between the down event and the up event.
     */
    private static final int SWIPE_MIN_DISTANCE = 120;
    /**
     * Minimum horizontal fling speed, in pixels per second, as GestureDetector reports velocityX.
     */
    private static final int SWIPE_MIN_VELOCITY = 200;

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        // e1 can be null when the detector did not see the down event; such a fling is ignored.
        if (e1 == null || e2 == null) {
            return false;
        }
        float dx = e2.getX() - e1.getX();
        float dy = e2.getY() - e1.getY();
        // Example: dx 150, dy 40 and velocityX 300 pass. dx 150 with dy 160 is rejected as mainly
        // vertical.
        if (Math.abs(dx) < SWIPE_MIN_DISTANCE || Math.abs(dx) < Math.abs(dy)
                || Math.abs(velocityX) < SWIPE_MIN_VELOCITY) {
            return false;
        }
        if (dx > 0) {
            onSwipeLeft();
        } else {
            onSwipeRight();
        }
        return true;
    }

    /**
     * Swiped towards the page on the left.
     */
    public void onSwipeLeft() {
    }

    /**
     * Swiped towards the page on the right.
     */
    public void onSwipeRight() {
    }
}
