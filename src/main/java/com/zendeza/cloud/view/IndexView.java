/*
 * Vertical A–Z index bar with a final '*' entry, drawn only when section data has been set.
 * Touches inside the bar map their y position to one of the 27 cells. The cell, its character and
 * the section index stored for it go to an IndexViewCallback. mIsIndexing ties a drag together: it
 * starts on a down inside the view and ends on up.
 */
package com.zendeza.cloud.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.SparseIntArray;
import android.view.MotionEvent;
import android.view.View;

import com.zendeza.cloud.R;
import com.zendeza.common.util.SparseArrays;

public class IndexView extends View {
    /**
     * 27 entries: 'A' to 'Z', then '*'.
     */
    public static final char[] CHS;

    Paint mIndexPaint;
    private float mIndexBarMargin;
    /**
     * Maps a character code to a section index; characters missing from it report -1.
     */
    private SparseIntArray mSections;
    private boolean mIsIndexing;

    IndexViewCallback mCallback;

    static {
        CHS = new char[27];
        for (int i = 0; i < CHS.length - 1; ++i)
            CHS[i] = (char)('A' + i);
        CHS[CHS.length - 1] = '*';
    }

    public IndexView(Context context) {
        super(context);
    }

    public IndexView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public IndexView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setSections(SparseIntArray sections) {
        mSections = sections;
    }

    public void setCallback(IndexViewCallback callback) {
        mCallback = callback;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Paint and margin are loaded on the first draw. filterListItem also reads
        // mIndexBarMargin, which stays 0 until then.
        if (null == mIndexPaint) {
            mIndexPaint = new Paint();
            mIndexPaint.setColor(getResources().getColor(R.color.background_tertiary));
            mIndexPaint.setAntiAlias(true);
            mIndexPaint.setTextSize(getResources().getDimension(R.dimen.index_bar_view_text_size));
            mIndexBarMargin = getResources().getDimension(R.dimen.index_bar_view_margin);
        }

        if (!SparseArrays.isEmpty(mSections)) {
            // Cells split the height left after the top and bottom margins: height 570 with margin
            // 15 gives 540 / 27 = 20 per cell.
            float cellHeight = (getMeasuredHeight() - mIndexBarMargin * 2) / CHS.length;
            float padding = ((cellHeight - (mIndexPaint.descent() - mIndexPaint.ascent())) / 2);

            for (int i = 0; i <CHS.length; ++i) {
                final String text = Character.toString(CHS[i]);
                // Centres each letter horizontally by its measured width.
                final float paddingLeft = (getMeasuredWidth() - mIndexPaint.measureText(text)) / 2;
                final float paddingTop = i * cellHeight + padding;
                canvas.drawText(text, paddingLeft, mIndexBarMargin + paddingTop + mIndexPaint.descent(), mIndexPaint);
            }
        }

        super.onDraw(canvas);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        boolean consumed = false;
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (contains(ev.getX(), ev.getY())) {
                    mIsIndexing = true;
                    filterListItem(ev.getY());
                    consumed = true;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (mIsIndexing && contains(ev.getX(), ev.getY())){
                    filterListItem(ev.getY());
                    consumed = true;
                }
                break;
            case MotionEvent.ACTION_UP:
                mIsIndexing = false;
                break;
            default:
                break;
        }
        return consumed || super.onTouchEvent(ev);
    }

    boolean contains(float x, float y) {
        // Takes touch coordinates and compares them with the view's own bounds, starting at
        // zero; the right edge is not checked.
        return x >= 0 && y >= 0 && y <= getMeasuredHeight();
    }

    void filterListItem(float sideIndexY) {
        if (!SparseArrays.isEmpty(mSections)) {
            // Reverses the cell layout of onDraw: with margin 15 and 20 px cells, y 75 gives (75 -
            // 15) / 20 = 3, which is 'D'. The int cast truncates toward zero, so y 10 gives -0.25
            // and still picks 'A'.
            int location = (int) ((sideIndexY
				- mIndexBarMargin) / ((getMeasuredHeight() - 2 * mIndexBarMargin) / CHS.length));
            if (location >= 0 && location < CHS.length) {
                final char c = CHS[location];
                final int index = mSections.get(c, -1);
                // mCallback must be set by now; index is -1 when the letter has no section.
                mCallback.onFilter(location, index, c);
            }
        }
    }

    public static interface IndexViewCallback {
        void onFilter(int position, int index, char c);
    }
}
