/*
 * Implemented anonymously by CommentView, and by DoodleListenerImpl for HandWritingView.
 */
package com.zendeza.cloud.view.handwriting;

/**
 * Told when the strokes of a {@link TuyaFingerPaintView} change: how many are drawn and how many
 * undone ones can be brought back.
 */
public interface DoodleListener {
    void onPathChanged(int drawPathCount, int undonePathCount);
}
