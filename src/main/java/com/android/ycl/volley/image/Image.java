/*
 * Holds one shared image cache and a request queue that starts on first use, both reached through
 * getInstance. Decoding takes two passes: a bounds-only decode fills outWidth and outHeight,
 * prepare picks a power-of-two sample size and the pixel config, and a second decode of the same
 * source gives the scaled bitmap. Format detection reads the leading signature bytes of the data
 * or of a file.
 */
package com.android.ycl.volley.image;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.android.ycl.volley.RequestQueue;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * The image side of the library: its own request queue and cache, and the helpers that decode
 * images scaled down to a maximum size.
 */
public class Image {
    /** Source format, told from the first bytes. */
    public enum Format {
        NONE,
        JPEG,
        PNG,
        GIF
    }

    private static Image sInstance;
    private final ImageCache mImageCache;
    private RequestQueue mRequestQueue;

    private Image() {
        // an eighth of the heap for decoded images; extra files under the app's temp folder
        mImageCache = new ImageCache((int) Math.min(Integer.MAX_VALUE, Runtime.getRuntime().maxMemory() / 8),
                new File(System.getProperty("java.io.tmpdir"), "volley-images"));
    }

    public static synchronized Image getInstance() {
        // Synchronized so two first callers cannot create two instances, and with them two caches.
        if (sInstance == null) {
            sInstance = new Image();
        }
        return sInstance;
    }

    /** The started queue that image requests go through. */
    public synchronized RequestQueue getRequestQueue() {
        // Created and started on first use, so image requests never wait for an explicit start.
        if (mRequestQueue == null) {
            mRequestQueue = new RequestQueue();
            mRequestQueue.start();
        }
        return mRequestQueue;
    }

    public ImageCache getImageCache() {
        return mImageCache;
    }

    /** One key per source and size bounds: the same source at other bounds is decoded again. */
    public static String getCacheKey(Object data, int maxWidth, int maxHeight) {
        // Example: source a.png at bounds 100 x 200 gives #W100#H200#a.png, with data turned into
        // text by string concatenation.
        return "#W" + maxWidth + "#H" + maxHeight + "#" + data;
    }

    public static Bitmap decodeSampleBitmapFromData(byte[] data, Bitmap.Config config,
            int maxWidth, int maxHeight, ImageCache cache) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // This first pass only reads the dimensions and allocates no pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(data, 0, data.length, options);
        prepare(options, config, maxWidth, maxHeight);
        // The second pass reuses the same options, now holding the sample size and config set by
        // prepare.
        return BitmapFactory.decodeByteArray(data, 0, data.length, options);
    }

    public static Bitmap decodeSampledBitmapFromFile(String path, Bitmap.Config config,
            int maxWidth, int maxHeight, ImageCache cache) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        prepare(options, config, maxWidth, maxHeight);
        return BitmapFactory.decodeFile(path, options);
    }

    /**
     * @param res the resources holding resId; null means the system's
     */
    public static Bitmap decodeSampledBitmapFromResource(Resources res, Integer resId,
            Bitmap.Config config, int maxWidth, int maxHeight, ImageCache cache) {
        Resources resources = res != null ? res : Resources.getSystem();
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(resources, resId, options);
        prepare(options, config, maxWidth, maxHeight);
        return BitmapFactory.decodeResource(resources, resId, options);
    }

    /**
     * Turns bounds-only options into decoding ones, with the largest power-of-two step down that
     * keeps the image at least maxWidth x maxHeight (0 = no limit).
     */
    private static void prepare(BitmapFactory.Options options, Bitmap.Config config,
            int maxWidth, int maxHeight) {
        int sampleSize = 1;
        // Both limits 0 means no scaling; without this guard the loop condition would stay true,
        // since every quotient is at least 0.
        if (maxWidth > 0 || maxHeight > 0) {
            // Example: 4000 x 3000 with bounds 1000 x 1000: step 2 leaves 2000 x 1500, both at
            // least 1000, so it is taken; step 4 would leave a height of 750, so the loop stops at
            // 2. With only one limit set, the other side compares against 0 and never ends the
            // loop.
            while (options.outWidth / (sampleSize * 2) >= maxWidth
                    && options.outHeight / (sampleSize * 2) >= maxHeight) {
                sampleSize *= 2;
            }
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sampleSize;
        options.inPreferredConfig = config;
    }

    public static Format decodeImageFormatFromData(byte[] data) {
        // Matches the well-known leading signatures of the three formats; the length checks come
        // first, so short arrays are never indexed past their end.
        if (data.length >= 4 && data[0] == 'G' && data[1] == 'I' && data[2] == 'F' && data[3] == '8') {
            return Format.GIF;
        } else if (data.length >= 4 && (data[0] & 0xff) == 0x89 && data[1] == 'P' && data[2] == 'N' && data[3] == 'G') {
            return Format.PNG;
        } else if (data.length >= 2 && (data[0] & 0xff) == 0xff && (data[1] & 0xff) == 0xd8) {
            return Format.JPEG;
        }
        return Format.NONE;
    }

    public static Format decodeImageFormatFromFile(File file) {
        byte[] head = new byte[4];
        try (InputStream in = new FileInputStream(file)) {
            // A single read may return fewer than four bytes; any short result, an empty file
            // included, is passed on as an empty array and gives NONE.
            int count = in.read(head);
            return decodeImageFormatFromData(count == head.length ? head : new byte[0]);
        } catch (IOException e) {
            // A missing or unreadable file also gives NONE instead of an exception.
            return Format.NONE;
        }
    }
}
