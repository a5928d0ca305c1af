/*
 * Pairs a decoded bitmap with the format it came from, so a cache hit can tell, for example, a GIF
 * from a JPEG without reading the source again.
 */
package com.android.ycl.volley.image;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

/**
 * A decoded image as kept in the {@link ImageCache}, with the format of its source.
 */
public class CacheDrawable extends BitmapDrawable {
    public final Image.Format format;

    public CacheDrawable(Resources res, Bitmap bitmap, Image.Format format) {
        super(res, bitmap);
        this.format = format;
    }

    /** False once the bitmap is gone or recycled: the image must be decoded again. */
    public boolean hasValidBitmap() {
        Bitmap bitmap = getBitmap();
        return bitmap != null && !bitmap.isRecycled();
    }
}
