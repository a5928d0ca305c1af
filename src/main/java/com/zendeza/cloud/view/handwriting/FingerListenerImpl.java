/*
 * Both events call scheduleUpdate on the view. On finish, the stroke's paths are first exported
 * into currentWord, so they are in the word before the update is scheduled again.
 */
package com.zendeza.cloud.view.handwriting;

/**
 * Word pad strokes of a {@link HandWritingView}: each finished stroke is added to the word being
 * written, and the word goes into the text once no stroke has followed for a moment.
 */
class FingerListenerImpl implements FingerListener {

    private final HandWritingView mView;

    FingerListenerImpl(HandWritingView view) {
        mView = view;
    }

    @Override
    public void onStrokeStart() {
        // a new stroke puts the word's insertion off again
        mView.scheduleUpdate();
    }

    @Override
    public void onStrokeFinish() {
        mView.fingerPaintView.exportPaths(mView.currentWord);
        mView.scheduleUpdate();
    }
}
