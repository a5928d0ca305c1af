/*
 * Implemented by callers; CommentView's nested HandWritingCallback extends it, so either one
 * receives the same counts.
 */
package com.zendeza.cloud.view.handwriting;

/**
 * Told when the doodle over a {@link HandWritingView} or {@link CommentView} changes: how many
 * strokes are drawn (can be undone) and how many undone ones can be redone.
 */
public interface HandWritingCallback {
    void onPathChanged(int drawPathCount, int undonePathCount);
}
