/*
 * A java.util.Timer fires every interval, and each tick adds the interval to the elapsed count
 * under the object's lock. start, stop and tick share that lock and the one live Timer. tick calls
 * the listener outside the lock, so a slow listener does not hold up start or stop.
 */
package com.zendeza.cloud.util;

import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Counts down a time limit. Every interval the listener gets the milliseconds left (the pass
 * screens show them, and take the limit less them as the time used); when none are left it gets
 * onTimerTimeup and the count stops. Callbacks run on the timer's own thread.
 */
public class TimerCountUtil {

    public interface TimerCallback {
        void onTimerStart();

        void onTimerResume();

        void onTimerStop();

        void onTimerTimeup();

        void onTimerCount(long curTime);
    }

    private final int mInterval;
    private final int mTotal;
    private long mCurTime;
    private Timer mTimer;
    private TimerCallback mListener;

    /**
     * @param interval milliseconds between two counts
     * @param total    milliseconds until time is up
     */
    public TimerCountUtil(int interval, int total) {
        mInterval = interval;
        mTotal = total;
    }

    public void setListener(TimerCallback listener) {
        mListener = listener;
    }

    /** Starts the count from the whole limit; a count already running is dropped first. */
    public synchronized void start() {
        cancelTimer();
        mCurTime = 0;
        mTimer = new Timer();
        // The interval is both the delay and the period, so the first count arrives one interval
        // after start, not at once.
        mTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                tick(this);
            }
        }, mInterval, mInterval);
        if (mListener != null) {
            mListener.onTimerStart();
        }
    }

    public synchronized void stop() {
        cancelTimer();
        if (mListener != null) {
            mListener.onTimerStop();
        }
    }

    private void tick(TimerTask task) {
        boolean timeUp;
        synchronized (this) {
            mCurTime += mInterval;
            // When the total is not a multiple of the interval, the last count overshoots. For
            // example, interval 1000 and total 2500 report 1500, then 500, then -500 together with
            // time up.
            timeUp = mCurTime >= mTotal;
            if (timeUp) {
                // Cancelling here keeps the timer from firing again once time is up.
                task.cancel();
                cancelTimer();
            }
        }
        if (mListener != null) {
            mListener.onTimerCount(mTotal - mCurTime);
            if (timeUp) {
                mListener.onTimerTimeup();
            }
        }
    }

    private void cancelTimer() {
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
    }

    /** Milliseconds as mm:ss, e.g. 95400 gives 01:35. */
    public static String formateMiniteTime(long millis) {
        long seconds = millis / 1000;
        // Minutes are not capped at 59, so an hour shows as 60:00.
        return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
    }
}
