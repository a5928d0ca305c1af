/*
 * A static helper that takes the density as a number, so it needs no Context.
 */
package com.zendeza.cloud.util;

/**
 * dp to px with a given display density (ScreenUtil.scale).
 */
public class DensityUtils {

    /** Rounded to the nearest pixel, e.g. 45 dp at density 2.0 gives 90. */
    public static int dp2px(float dp, float scale) {
        return (int) (dp * scale + 0.5f);
    }
}
