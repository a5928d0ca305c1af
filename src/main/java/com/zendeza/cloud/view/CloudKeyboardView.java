/*
 * onDraw and onTouchEvent share one grid: key i sits at column i % 3 and row i / 3, so a touch
 * maps back to the index it was drawn at. Each finished touch goes to pressKey. pressKey finds the
 * focused view anywhere in the window and edits its text directly, so the pad needs no focus
 * itself.
 */
package com.zendeza.cloud.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.Editable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

/**
 * Number pad (1-9, 0 and delete in a 3 x 4 grid) that types into the focused EditText of its
 * window, at the cursor.
 */
public class CloudKeyboardView extends View {
    /**
     * Index 9 is a blank key; the last index deletes.
     */
    private static final String[] KEYS = {"1", "2", "3", "4", "5", "6", "7", "8", "9", "", "0", "删除"};
    private static final int COLUMNS = 3;
    private static final int ROWS = 4;

    private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mLinePaint = new Paint();

    public CloudKeyboardView(Context context) {
        this(context, null);
    }

    public CloudKeyboardView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTextPaint.setColor(Color.parseColor("#333333"));
        mTextPaint.setTextSize(20 * getResources().getDisplayMetrics().scaledDensity);
        mTextPaint.setTextAlign(Paint.Align.CENTER);
        mLinePaint.setColor(Color.parseColor("#cccccc"));
        setBackgroundColor(Color.WHITE);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float keyWidth = getWidth() / (float) COLUMNS;
        float keyHeight = getHeight() / (float) ROWS;
        for (int row = 1; row < ROWS; row++) {
            canvas.drawLine(0, row * keyHeight, getWidth(), row * keyHeight, mLinePaint);
        }
        for (int column = 1; column < COLUMNS; column++) {
            canvas.drawLine(column * keyWidth, 0, column * keyWidth, getHeight(), mLinePaint);
        }
        // ascent is negative, so taking away half of descent plus ascent moves the baseline down
        // until the text sits in the middle of its key.
        float textOffset = (mTextPaint.descent() + mTextPaint.ascent()) / 2;
        for (int i = 0; i < KEYS.length; i++) {
            float x = (i % COLUMNS + 0.5f) * keyWidth;
            float y = (i / COLUMNS + 0.5f) * keyHeight - textOffset;
            canvas.drawText(KEYS[i], x, y, mTextPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) {
            // A touch can end outside the view. Clamping keeps the index in range: x equal to the
            // width gives column 3, clamped to 2.
            int column = Math.max(Math.min((int) (event.getX() * COLUMNS / getWidth()), COLUMNS - 1), 0);
            int row = Math.max(Math.min((int) (event.getY() * ROWS / getHeight()), ROWS - 1), 0);
            pressKey(row * COLUMNS + column);
        }
        // Consuming every event, ACTION_DOWN included, is what lets ACTION_UP arrive.
        return true;
    }

    private void pressKey(int index) {
        View focused = getRootView().findFocus();
        if (!(focused instanceof EditText) || KEYS[index].isEmpty()) {
            return;
        }
        EditText editText = (EditText) focused;
        Editable text = editText.getText();
        // A selection of -1 (none) is read as position 0.
        int start = Math.max(editText.getSelectionStart(), 0);
        int end = Math.max(editText.getSelectionEnd(), 0);
        if (index == KEYS.length - 1) {
            // Deletes the selected range, or else one character before the cursor; at position 0
            // nothing happens.
            if (start != end) {
                text.delete(Math.min(start, end), Math.max(start, end));
            } else if (start > 0) {
                text.delete(start - 1, start);
            }
        } else {
            // min and max handle a selection dragged backwards. A key replaces any selection:
            // "123" with "2" selected and key 5 gives "153".
            text.replace(Math.min(start, end), Math.max(start, end), KEYS[index]);
        }
    }
}
