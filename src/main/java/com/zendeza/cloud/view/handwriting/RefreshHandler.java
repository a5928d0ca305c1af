/*
 * Handles message 2 on the main looper for one HandWritingView. The view is held only weakly, so a
 * pending message never keeps it alive. Other message codes, a collected view, or a view without a
 * finger pad are all ignored.
 */
package com.zendeza.cloud.view.handwriting;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.lang.ref.WeakReference;

/**
 * Runs the delayed word insertion of a {@link HandWritingView} (message 2): the written word goes
 * into the text and the pad is wiped, unless a stroke is still being drawn.
 */
class RefreshHandler extends Handler {

    static final int MSG_INSERT_WORD = 2;

    private final WeakReference<HandWritingView> mView;

    RefreshHandler(HandWritingView view) {
        super(Looper.getMainLooper());
        mView = new WeakReference<HandWritingView>(view);
    }

    @Override
    public void handleMessage(Message msg) {
        HandWritingView view = mView.get();
        if (view == null || msg.what != MSG_INSERT_WORD || view.fingerPaintView == null) {
            return;
        }
        // While a stroke is open, the insertion is handed back to scheduleUpdate instead of taking
        // a half-drawn word.
        if (view.fingerPaintView.isDrawing()) {
            view.scheduleUpdate();
        } else {
            view.insertWordImage();
            view.clearFingerPaint();
        }
    }
}
