/*
 * Draws a circular progress ring sized to the smaller content side and centred in the padding box.
 * setMax and setProgress update state under the object's lock and post a redraw. onDraw reads both
 * values under the same lock, so one draw never mixes an old maximum with a new progress.
 */
package com.zendeza.cloud.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Round progress bar: a grey ring with the progress drawn over it as a blue arc from the top,
 * clockwise. The maximum is 100 unless the layout gives android:max. setProgress may be called
 * from any thread.
 */
public class YclRoundProgressBar extends View {
    private static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mOval = new RectF();
    private final float mRingWidth;
    private int mMax;
    private int mProgress;

    public YclRoundProgressBar(Context context) {
        this(context, null);
    }

    public YclRoundProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        // With no attributes, or with no android:max among them, the maximum is 100.
        mMax = attrs == null ? 100 : attrs.getAttributeIntValue(ANDROID_NS, "max", 100);
        // The ring is 3 dp thick, for example 6 px at density 2.
        mRingWidth = 3 * getResources().getDisplayMetrics().density;
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(mRingWidth);
        mPaint.setStrokeCap(Paint.Cap.ROUND);
    }

    public synchronized void setMax(int max) {
        mMax = max;
        postInvalidate();
    }

    public synchronized void setProgress(int progress) {
        // Clamped to 0..mMax, so 150 with a maximum of 100 is stored as 100.
        mProgress = Math.max(0, Math.min(progress, mMax));
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float width = getWidth() - getPaddingLeft() - getPaddingRight();
        float height = getHeight() - getPaddingTop() - getPaddingBottom();
        // The stroke is centred on the oval, so taking the ring width off the diameter keeps the
        // outer edge inside the view: a 100 px side with a 6 px ring gives radius 47 and an outer
        // edge at 50.
        float radius = (Math.min(width, height) - mRingWidth) / 2;
        float cx = getPaddingLeft() + width / 2;
        float cy = getPaddingTop() + height / 2;
        mOval.set(cx - radius, cy - radius, cx + radius, cy + radius);
        mPaint.setColor(Color.parseColor("#dddddd"));
        canvas.drawOval(mOval, mPaint);
        int max;
        int progress;
        synchronized (this) {
            max = mMax;
            progress = mProgress;
        }
        if (max > 0 && progress > 0) {
            mPaint.setColor(Color.parseColor("#3a9bfc"));
            // Starts at −90°, the top; for example, 25 of 100 sweeps 90°, and a zero maximum or
            // zero progress draws only the grey ring.
            canvas.drawArc(mOval, -90, 360f * progress / max, false, mPaint);
        }
    }
}
