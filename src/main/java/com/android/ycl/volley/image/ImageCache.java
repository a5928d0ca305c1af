/*
 * Keeps decoded drawables in an LRU map keyed by strings, and maps any key to a stable file name
 * under the extra folder, where Request.adjustCacheEntry writes bodies.
 */
package com.android.ycl.volley.image;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.util.LruCache;

import java.io.File;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Memory cache of decoded images, sized by bitmap bytes, plus one "extra file" per cache key where
 * the bytes of a downloaded image are kept out of memory.
 */
public class ImageCache {
    private final LruCache<String, CacheDrawable> mMemCache;
    private final File mExtraDir;

    /**
     * Package-private, created by Image; maxBytes is compared against bitmap byte counts.
     */
    ImageCache(int maxBytes, File extraDir) {
        mMemCache = new LruCache<String, CacheDrawable>(maxBytes) {
            @Override
            protected int sizeOf(String key, CacheDrawable drawable) {
                // Measured when the drawable is added; for example a 100 x 100 ARGB_8888 bitmap
                // counts 40,000 bytes.
                return drawable.getBitmap().getByteCount();
            }
        };
        mExtraDir = extraDir;
    }

    public static CacheDrawable newCacheDrawable(Resources res, Bitmap bitmap, Image.Format format) {
        return new CacheDrawable(res, bitmap, format);
    }

    public CacheDrawable getFromMemCache(String key) {
        return mMemCache.get(key);
    }

    public void addToMemCache(String key, CacheDrawable drawable) {
        mMemCache.put(key, drawable);
    }

    /** The file that holds the bytes for this key; its folder is made when missing. */
    public File getExtraFileForKey(String key) {
        // Runs on every call, so the folder is made again if it was deleted.
        mExtraDir.mkdirs();
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(key.getBytes(StandardCharsets.UTF_8));
            // The same key always gives the same name: the MD5 digest as 32 hex digits,
            // zero-padded so a digest with leading zero bytes keeps its full length.
            return new File(mExtraDir, String.format("%032x", new BigInteger(1, digest)));
        } catch (NoSuchAlgorithmException e) {
            // Fallback name from the string's hash; different keys can then share one file.
            return new File(mExtraDir, Integer.toHexString(key.hashCode()));
        }
    }
}
