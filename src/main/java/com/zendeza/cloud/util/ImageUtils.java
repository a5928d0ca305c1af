/*
 * One static helper. Each scale factor is the target size over the source size, so 200x100 to
 * 100x100 scales by 0.5 and 1.0; filtering is on.
 */
package com.zendeza.cloud.util;

import android.graphics.Bitmap;
import android.graphics.Matrix;

/**
 * Bitmap scaling.
 */
public class ImageUtils {

    /** A copy of the bitmap scaled to the given width and height in pixels. */
    public static Bitmap zoomImage(Bitmap bitmap, float newWidth, float newHeight) {
        Matrix matrix = new Matrix();
        matrix.postScale(newWidth / bitmap.getWidth(), newHeight / bitmap.getHeight());
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }
}
