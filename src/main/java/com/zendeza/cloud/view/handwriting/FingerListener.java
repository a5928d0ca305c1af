/*
 * A pair of callbacks around each stroke; FingerListenerImpl uses them to time word insertion.
 */
package com.zendeza.cloud.view.handwriting;

/**
 * Told when a finger stroke on a {@link PaintView} starts and ends.
 */
public interface FingerListener {
    void onStrokeStart();

    void onStrokeFinish();
}
