/*
 * Draws the 27 index labels evenly down the view's height and turns touches into letter choices.
 * dispatchTouchEvent maps the touch's y to a label index, reports each new index to the listener
 * once and mirrors it in the optional dialog text view. Lifting or cancelling the touch clears the
 * choice and hides the dialog and the grey backdrop. onDraw highlights the chosen label, so
 * mChoose is what ties the drawing to the touch handling.
 */
package com.zendeza.cloud.widgets.sortlistview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

/**
 * The letters A to Z and "#" in a column; touching or sliding over one reports it, and shows it
 * large in the given text view until the finger lifts.
 */
public class SideBar extends View {

    /**
     * The order matches the rows from top to bottom. Index i covers heights i/27 to (i+1)/27 of
     * the view.
     */
    public static final String[] LETTERS = {"A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K",
            "L", "M", "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z", "#"};

    public interface OnTouchingLetterChangedListener {
        void onTouchingLetterChanged(String s);
    }

    private OnTouchingLetterChangedListener mListener;
    private TextView mTextDialog;
    /**
     * Index of the highlighted label, or -1 when no finger is down.
     */
    private int mChoose = -1;
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public SideBar(Context context) {
        super(context);
    }

    public SideBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SideBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setTextView(TextView textDialog) {
        mTextDialog = textDialog;
    }

    public void setOnTouchingLetterChangedListener(OnTouchingLetterChangedListener listener) {
        mListener = listener;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int width = getWidth();
        float letterHeight = (float) getHeight() / LETTERS.length;
        float density = getResources().getDisplayMetrics().scaledDensity;
        // The text is 80% of a row's height but at most 14 sp, so a tall bar does not get
        // oversized letters.
        mPaint.setTextSize(Math.min(letterHeight * 0.8f, 14 * density));
        mPaint.setTextAlign(Paint.Align.CENTER);
        for (int i = 0; i < LETTERS.length; i++) {
            boolean chosen = i == mChoose;
            mPaint.setColor(chosen ? Color.rgb(0x33, 0x99, 0xff) : Color.rgb(0x66, 0x66, 0x66));
            mPaint.setTypeface(chosen ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
            // Centres the glyph in its row. ascent is negative, so for a row height of 30, ascent
            // -11 and descent 3, the baseline lands at 30i + 19.
            float y = letterHeight * i + (letterHeight - mPaint.ascent() - mPaint.descent()) / 2;
            canvas.drawText(LETTERS[i], width / 2f, y, mPaint);
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        int action = event.getAction();
        // Example: height 540 and y 100 give (int)(100 / 540 * 27) = 5, the label F. A y at or
        // past the bottom gives 27 or more, which the range check below ignores.
        int index = getHeight() <= 0 ? -1 : (int) (event.getY() / getHeight() * LETTERS.length);
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            setBackgroundColor(Color.TRANSPARENT);
            mChoose = -1;
            if (mTextDialog != null) {
                mTextDialog.setVisibility(View.INVISIBLE);
            }
            invalidate();
            return true;
        }
        setBackgroundColor(0x22000000);
        // Only a change of label fires the listener, so sliding within one row reports it once.
        if (index != mChoose && index >= 0 && index < LETTERS.length) {
            mChoose = index;
            if (mListener != null) {
                mListener.onTouchingLetterChanged(LETTERS[index]);
            }
            if (mTextDialog != null) {
                mTextDialog.setText(LETTERS[index]);
                mTextDialog.setVisibility(View.VISIBLE);
            }
            invalidate();
        }
        // Every event is consumed, so the bar keeps receiving the moves and the final up of the
        // gesture.
        return true;
    }
}
