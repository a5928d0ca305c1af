/*
 * Caches bitmaps in an in-memory LRU keyed by string and mirrors each one to disk through
 * PictureUtil on background tasks. put stores the bitmap in memory, then writes it to disk
 * asynchronously. get checks memory first, then decodes key.jpg from the given directory. delete
 * evicts and recycles the memory copy, then removes the disk copy in the background. A single
 * shared callback field is set by get and fired when a later disk write finishes.
 */
package com.zendeza.cloud.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.support.v4.util.LruCache;

import java.io.File;

public class BitmapListCacheHelper
{
    private final String TAG = "BitmapListCacheHelper";

    private LruCache<String, Bitmap> mMemoryCache;
    private CacheCallback mCallback;

    public interface CacheCallback
    {
        void onCached(String key);
    }

    /**
     * The size is a byte budget because sizeOf returns each bitmap's byte count; a 4 MB budget
     * holds about four 1 MB bitmaps before the least recently used one is evicted.
     */
    public BitmapListCacheHelper(int size)
    {
        mMemoryCache = new LruCache<String, Bitmap>(size)
        {
            @Override
            protected int sizeOf(String key, Bitmap value)
            {
                return value.getByteCount();
            }
        };
    }

    public void put(String key, Bitmap value, File cachedDir)
    {
        if (key == null || value == null) return;

        mMemoryCache.put(key, value);

        CacheBitmapTask task = new CacheBitmapTask();
        task.execute(key, value, cachedDir);
    }

    /**
     * A disk hit is returned but is not put back into the memory cache, so repeated gets for that
     * key decode the file again.
     */
    public Bitmap get(String key, File cachedDir, CacheCallback callback)
    {
        Bitmap bitmap = mMemoryCache.get(key);

        if (bitmap == null)
        {
            File file = new File(cachedDir, key + ".jpg");
            String fileName = file.getAbsolutePath();
            bitmap = BitmapFactory.decodeFile(fileName);
        }


        // The callback is kept only on a full miss; any hit clears the callback registered by an
        // earlier call.
        setCacheCallback(bitmap == null ? callback : null);
        return bitmap;
    }

    /**
     * The memory copy is recycled at once, while the bitmap argument is passed separately to
     * PictureUtil.deleteFile with the directory and key.
     */
    public void delete(String key, Bitmap bitmap, File cachedDir)
    {
        Bitmap value = mMemoryCache.remove(key);
        if(value != null)
        {
            value.recycle();
        }

        CacheDeleteBitmapTask task = new CacheDeleteBitmapTask();
        task.execute(key, bitmap, cachedDir);
    }

    public void setCacheCallback(CacheCallback callback)
    {
        mCallback = callback;
    }

    class CacheDeleteBitmapTask extends AsyncTask<Object, Void, Void>
    {

        @Override
        protected Void doInBackground(Object... objs)
        {
            String key = (String)objs[0];
            Bitmap bitmap = (Bitmap)objs[1];
            File cachedDir = (File)objs[2];
            PictureUtil.deleteFile(bitmap, cachedDir, key);
            return null;
        }
    }

    class CacheBitmapTask extends AsyncTask<Object, Void, String>
    {
        @Override
        protected String doInBackground(Object... objs)
        {
            String key = (String)objs[0];
            Bitmap bitmap = (Bitmap)objs[1];
            File cacheDir = (File)objs[2];
            PictureUtil.cacheBitmap(bitmap, cacheDir, key);

            return key;
        }
        @Override
        protected void onPostExecute(String result)
        {
            super.onPostExecute(result);

            // The callback is read when the write finishes, so it reflects the latest get call
            // rather than the one in place when put started.
            if (mCallback != null)
            {
                mCallback.onCached(result);
            }
        }
    }

}
