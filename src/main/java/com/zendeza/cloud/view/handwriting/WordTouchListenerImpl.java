/*
 * Handles a tap on the pad of one HandWritingView, working directly on that view's editText field.
 */
package com.zendeza.cloud.view.handwriting;

import android.view.MotionEvent;

/**
 * A tap on the word pad of a {@link HandWritingView}: the word written so far goes into the text,
 * then the cursor moves to the tapped place in the text.
 */
class WordTouchListenerImpl implements WordTouchListener {

    private final HandWritingView mView;

    WordTouchListenerImpl(HandWritingView view) {
        mView = view;
    }

    @Override
    public void onTouchEvent(MotionEvent event) {
        MyEditText editText = mView.editText;
        if (editText == null) {
            return;
        }
        mView.insertWordImage();
        // Subtracts the edit text's left and top to express the tap in the edit text's own
        // coordinates before asking for a character offset.
        int offset = editText.getOffsetAt(event.getX() - editText.getLeft(), event.getY() - editText.getTop());
        // Out-of-range offsets are skipped, because setSelection throws for a position outside the
        // text.
        if (offset >= 0 && offset <= editText.length()) {
            editText.setSelection(offset);
        }
    }
}
