/*
 * Time left is worked out from the clock while counting. reStart sets the Chronometer base to now,
 * and getUseTime takes the whole seconds since then from mTime. stop freezes that result in mLeft,
 * which getUseTime returns while not counting, so reStart always begins again at mTime and never
 * at mLeft. Call initTime before reStart: with mTime still 0, the first tick ends the countdown.
 */
package com.zendeza.cloud.view;

import android.content.Context;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.widget.Chronometer;

import java.util.Locale;

/**
 * Countdown on a Chronometer: initTime sets the seconds, reStart counts them down from the top,
 * showing the time left as mm:ss in the format given to setTimeFormat (a %s in it takes the
 * time). At zero it stops and tells the OnTimeCompleteListener. The time left is read from the
 * clock, not counted from ticks, so extra ticks (the view shown again) change nothing.
 */
public class Anticlockwise extends Chronometer {

    public interface OnTimeCompleteListener {
        void onTimeComplete();
    }

    private long mTime;
    private long mLeft;
    private boolean mCounting;
    private String mTimeFormat;
    private OnTimeCompleteListener mListener;

    public Anticlockwise(Context context) {
        this(context, null);
    }

    public Anticlockwise(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnChronometerTickListener(new OnChronometerTickListener() {
            @Override
            public void onChronometerTick(Chronometer chronometer) {
                // A plain start() without reStart leaves mCounting false, so its ticks leave the
                // text alone.
                if (!mCounting) {
                    return;
                }
                updateTimeText();
                // stop runs first, freezing mLeft at 0 before the listener hears of it.
                if (getUseTime() == 0) {
                    stop();
                    if (mListener != null) {
                        mListener.onTimeComplete();
                    }
                }
            }
        });
    }

    /**
     * Sets the countdown length in seconds; it runs from reStart.
     */
    public void initTime(long seconds) {
        mTime = seconds;
        mLeft = seconds;
    }

    /**
     * Starts counting down from the full time again.
     */
    public void reStart() {
        setBase(SystemClock.elapsedRealtime());
        mCounting = true;
        start();
    }

    @Override
    public void stop() {
        // A second stop keeps the value frozen by the first.
        if (mCounting) {
            mLeft = getUseTime();
            mCounting = false;
        }
        super.stop();
    }

    public void setTimeFormat(String format) {
        mTimeFormat = format;
        updateTimeText();
    }

    public void setOnTimeCompleteListener(OnTimeCompleteListener listener) {
        mListener = listener;
    }

    /**
     * Seconds left.
     */
    public int getUseTime() {
        if (!mCounting) {
            return (int) mLeft;
        }
        // Elapsed seconds round down: with mTime 90 and 61.5 s passed, passed is 61 and 29 remain.
        long passed = (SystemClock.elapsedRealtime() - getBase()) / 1000;
        // The floor at 0 holds once the full time has passed, even when ticks were missed.
        return (int) Math.max(0, mTime - passed);
    }

    /**
     * Seconds counted down so far.
     */
    public int getProgress() {
        return (int) (mTime - getUseTime());
    }

    private void updateTimeText() {
        int left = getUseTime();
        // Minutes are not capped at 59, so 6000 seconds shows 100:00.
        String time = String.format(Locale.US, "%02d:%02d", left / 60, left % 60);
        setText(mTimeFormat == null ? time : String.format(mTimeFormat, time));
    }
}
