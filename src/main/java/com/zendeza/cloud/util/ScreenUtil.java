/*
 * Copies the application's display metrics into static fields when init runs, so any read before
 * init sees 0. Also looks up the status bar height from the platform's dimension resource.
 */
package com.zendeza.cloud.util;

import android.support.v4.app.FragmentActivity;
import android.util.DisplayMetrics;

import com.zendeza.cloud.CloudApplication;

/**
 * Screen size in pixels and density, read once when the application starts.
 */
public class ScreenUtil {
    public static int screenWidth;
    public static int screenHeigh;
    public static float scale;

    public static void init(CloudApplication application) {
        DisplayMetrics metrics = application.getResources().getDisplayMetrics();
        screenWidth = metrics.widthPixels;
        screenHeigh = metrics.heightPixels;
        scale = metrics.density;
    }

    /** Height of the status bar in pixels; 0 where the system names none. */
    public static int getStatusHeight(FragmentActivity activity) {
        // getIdentifier gives 0 when the android package defines no such dimension, and the check
        // below turns that into a 0 height.
        int id = activity.getResources().getIdentifier("status_bar_height", "dimen", "android");
        return id > 0 ? activity.getResources().getDimensionPixelSize(id) : 0;
    }
}
