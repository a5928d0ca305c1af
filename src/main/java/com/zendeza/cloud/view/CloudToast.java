/*
 * Builds one styled Toast per CloudToast and keeps a shared, lock-guarded list of the toasts
 * shown. show stamps each toast with an estimated hide time of now plus 2000 or 3500 ms and drops
 * listed entries whose time has passed. cancelAllCloudToasts cancels everything still listed and
 * empties the list.
 */
package com.zendeza.cloud.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.SystemClock;
import android.util.TypedValue;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Toast with the app's own look (white text on a dark rounded box). The duration is
 * Toast.LENGTH_SHORT / LENGTH_LONG or a time in milliseconds: up to 2000 ms shows short, longer
 * shows long. Every toast shown is remembered until it has run out, so cancelAllCloudToasts can
 * take them all off the screen (on leaving a screen or the app).
 */
public class CloudToast {
    private static final int SHORT_MILLIS = 2000;
    private static final int LONG_MILLIS = 3500;

    /**
     * Shared by all instances and guarded by its own lock; entries past their hide time leave only
     * on the next show or on cancelAllCloudToasts.
     */
    private static final List<CloudToast> sShownToasts = new ArrayList<>();

    private final Toast mToast;
    private final int mMillis;
    /**
     * Uptime in ms at which the toast is taken to be gone; set again on every show.
     */
    private long mHideTime;

    private CloudToast(Context context, String text, int duration) {
        // LENGTH_SHORT or 1500 stay short and count as 2000 ms; LENGTH_LONG or 3000 become the
        // platform's long duration and count as 3500 ms.
        boolean isLong = duration == Toast.LENGTH_LONG || duration > SHORT_MILLIS;
        mMillis = isLong ? LONG_MILLIS : SHORT_MILLIS;

        float density = context.getResources().getDisplayMetrics().density;
        GradientDrawable background = new GradientDrawable();
        background.setColor(Color.parseColor("#cc333333"));
        background.setCornerRadius(6 * density);
        TextView textView = new TextView(context);
        textView.setBackground(background);
        textView.setTextColor(Color.WHITE);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        textView.setPadding((int) (16 * density), (int) (10 * density), (int) (16 * density), (int) (10 * density));
        textView.setText(text);

        mToast = new Toast(context);
        mToast.setView(textView);
        mToast.setDuration(isLong ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT);
    }

    public static CloudToast create(Context context, String text, int duration) {
        // The application context keeps a remembered toast from holding on to a closed activity.
        return new CloudToast(context.getApplicationContext(), text, duration);
    }

    public void show() {
        // uptimeMillis does not jump with wall-clock changes, so the hide times stay comparable.
        long now = SystemClock.uptimeMillis();
        synchronized (sShownToasts) {
            for (Iterator<CloudToast> it = sShownToasts.iterator(); it.hasNext(); ) {
                if (it.next().mHideTime <= now) {
                    it.remove();
                }
            }
            // Showing the same toast again re-stamps it and adds it a second time, so
            // cancelAllCloudToasts then cancels it twice.
            mHideTime = now + mMillis;
            sShownToasts.add(this);
        }
        mToast.show();
    }

    public static void cancelAllCloudToasts() {
        synchronized (sShownToasts) {
            for (CloudToast toast : sShownToasts) {
                toast.mToast.cancel();
            }
            sShownToasts.clear();
        }
    }
}
