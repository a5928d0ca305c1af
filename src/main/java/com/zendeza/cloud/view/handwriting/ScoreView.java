/*
 * Draws a red mark sized to the view. A tick is a three-point path scaled to the view's width and
 * height, and a number is bold text centred at 60% of the height. setScore stores the value and
 * invalidates, so the next onDraw picks the shape. Any negative score other than -1 draws nothing.
 */
package com.zendeza.cloud.view.handwriting;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

/**
 * The mark given to an answer, in red: a tick for full marks (score -1), the number of points
 * otherwise, and nothing while not marked (score -2).
 */
public class ScoreView extends View {

    public static final int SCORE_FULL = -1;
    public static final int SCORE_NONE = -2;

    private int mScore = SCORE_NONE;
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path mPath = new Path();

    public ScoreView(Context context) {
        this(context, null);
    }

    public ScoreView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint.setColor(Color.RED);
        mPaint.setTypeface(Typeface.DEFAULT_BOLD);
        mPaint.setTextAlign(Paint.Align.CENTER);
        mPaint.setStrokeCap(Paint.Cap.ROUND);
        mPaint.setStrokeJoin(Paint.Join.ROUND);
    }

    public int getScore() {
        return mScore;
    }

    public void setScore(int score) {
        mScore = score;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Asks for a 64 dp square, and resolveSize lets a tighter parent spec win. For example, 64
        // dp at density 2 is 128 px, cut to 100 if the parent allows at most 100.
        int size = (int) (64 * getResources().getDisplayMetrics().density);
        setMeasuredDimension(resolveSize(size, widthMeasureSpec), resolveSize(size, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float w = getWidth();
        float h = getHeight();
        if (mScore == SCORE_FULL) {
            mPaint.setStyle(Paint.Style.STROKE);
            // The stroke is a tenth of the shorter side, so the tick stays in proportion on a
            // non-square view.
            mPaint.setStrokeWidth(Math.min(w, h) / 10);
            mPath.reset();
            mPath.moveTo(w * 0.2f, h * 0.5f);
            mPath.lineTo(w * 0.42f, h * 0.75f);
            mPath.lineTo(w * 0.82f, h * 0.25f);
            canvas.drawPath(mPath, mPaint);
        } else if (mScore >= 0) {
            mPaint.setStyle(Paint.Style.FILL);
            mPaint.setTextSize(h * 0.6f);
            // The baseline centres the glyph box vertically. Ascent is negative, so the text spans
            // from baseline+ascent to baseline+descent, and its midpoint works out to exactly h/2.
            canvas.drawText(String.valueOf(mScore), w / 2, (h - mPaint.ascent() - mPaint.descent()) / 2, mPaint);
        }
    }
}
