package com.android.ycl.volley.image;

import android.graphics.Bitmap;

import com.android.ycl.volley.Cache;
import com.android.ycl.volley.DefaultRetryPolicy;
import com.android.ycl.volley.NetworkResponse;
import com.android.ycl.volley.ParseError;
import com.android.ycl.volley.Request;
import com.android.ycl.volley.Response;
import com.android.ycl.volley.VolleyLog;
import com.android.ycl.volley.toolbox.HttpHeaderParser;

import java.io.File;

/**
 * A canned request for retrieving the bitmap at a given URL, 
 * resource id or file path. The data field can be url, resource id and file path.
 */
public class ImageRequest extends Request<CacheDrawable> {
    /** Socket timeout in milliseconds for image requests */
    private static final int IMAGE_TIMEOUT_MS = 5000;

    /** Default number of retries for image requests */
    private static final int IMAGE_MAX_RETRIES = 2;

    /** Default backoff multiplier for image requests */
    private static final float IMAGE_BACKOFF_MULT = 2f;

    /**
     * doParse picks the decode path by these values; REQUEST_NONE_IMAGE matches no branch, so such
     * a request always ends in a ParseError.
     */
    public static final int REQUEST_NETWORK_IMAGE  = 0;
    public static final int REQUEST_RESOURCE_IMAGE = 1;
    public static final int REQUEST_FILE_IMAGE     = 2;
    public static final int REQUEST_NONE_IMAGE     = 15;

    private final Response.Listener<CacheDrawable> mListener;
    private final Bitmap.Config mDecodeConfig;
    private final Object mData;
    private final int mMaxWidth;
    private final int mMaxHeight;
    private final int mType;

    /** Decoding lock so that we don't decode more than one image at a time. */
    private static final Object sDecodeLock = new Object();

    /**
     * Creates a request that loads and decodes an image.
     *
     * @param type If the type is NETWORK, the data is url; if the type is FILE, 
     *           the data is file path; if the type is RESOURCE, the data is an Integer
     *           resource id.
     * @param data The url, filePath or resource id. No null.
     * @param maxWidth The maximum width to return, 0 means no limit.
     * @param maxHeight The maximum height to return, 0 means no limit.
     * @param decodeConfig Format to decode the bitmap to.
     * @param listener Listener to receive the response callback.
     * @param errorListener Error listener.
     */
    public ImageRequest(int type, Object data, int maxWidth, int maxHeight, 
            Bitmap.Config decodeConfig, Response.Listener<CacheDrawable> listener, 
            Response.ErrorListener errorListener) {
        // data.toString is for key.
        super(0, data.toString(), errorListener);
        setRetryPolicy(new DefaultRetryPolicy(IMAGE_TIMEOUT_MS, IMAGE_MAX_RETRIES,
                IMAGE_BACKOFF_MULT));
        // Only network requests are flagged; isToNetwork later decides whether cache headers are
        // parsed, so file and resource results carry no cache entry.
        setToNetwork(type == REQUEST_NETWORK_IMAGE);
        setInMemory(false);
        mType = type;
        mData = data;
        mListener = listener;
        mDecodeConfig = decodeConfig;
        mMaxWidth = maxWidth;
        mMaxHeight = maxHeight;
    }

    @Override
    public Priority getPriority() {
        // LOW priority lets other requests in the queue go ahead of image loads.
        return Priority.LOW;
    }

    /**
    * Parses a bitmap from a network, file or resource source.
    */
    @Override
    protected Response<CacheDrawable> parseNetworkResponse(NetworkResponse response) {
        // Serialize all decode on a global lock to reduce concurrent heap usage.
        synchronized (sDecodeLock) {
            try {
                return doParse(response);
            } catch (OutOfMemoryError e) {
                // The OOM is logged with the body length (0 when there is none) and returned as a
                // ParseError instead of propagating out of the parse.
                VolleyLog.e("Caught OOM for %d byte image, url=%s", (response.data == null ? 0 : response.data.length), getUrl());
                return Response.<CacheDrawable>error(new ParseError(e));
            }
        }
    }

    private Response<CacheDrawable> doParse(NetworkResponse response) {
        Bitmap bitmap = null;
        Response<CacheDrawable> result = null;
        ImageCache cache = Image.getInstance().getImageCache();
        Image.Format format = Image.Format.NONE;
        if (mType == REQUEST_NETWORK_IMAGE) {
            // A null or empty body falls back to the extra file stored for this cache key.
            if (response.data != null && response.data.length > 0) {
                // Decode using the specified bounds
                bitmap = Image.decodeSampleBitmapFromData(response.data, mDecodeConfig,
                        mMaxWidth, mMaxHeight, cache);
                format = Image.decodeImageFormatFromData(response.data);
            } else {
                // No data in the response; fall back to the extra file stored for this key.
                File file = cache.getExtraFileForKey(getCacheKey());
                if (file != null && file.exists()) {
                    bitmap = Image.decodeSampledBitmapFromFile(file.getAbsolutePath(),
                            mDecodeConfig, mMaxWidth, mMaxHeight, cache);
                    format = Image.decodeImageFormatFromFile(file);
                }
            }
        } else if (mType == REQUEST_FILE_IMAGE) {
            // mData must be a String path for this type; any other type throws ClassCastException.
            File file = new File((String)mData);
            if (file.exists()) {
                bitmap = Image.decodeSampledBitmapFromFile(file.getAbsolutePath(),
                        mDecodeConfig, mMaxWidth, mMaxHeight, cache);
                format = Image.decodeImageFormatFromFile(file);
            }
        } else if (mType == REQUEST_RESOURCE_IMAGE) {
            // No Resources instance is passed here.
            bitmap = Image.decodeSampledBitmapFromResource(null, (Integer) mData, 
                      mDecodeConfig, mMaxWidth, mMaxHeight, cache);
        }

        // A missing file, a missing extra file or a failed decode all end here as a ParseError.
        if (bitmap == null) {
            result = Response.error(new ParseError(response));
        } else {
            Cache.Entry entry = null;
            if (isToNetwork()) {
                entry = HttpHeaderParser.parseCacheHeaders(response);
                // Responses without usable cache headers still get a fresh Entry, so
                // adjustCacheEntry always has one to adjust.
                if (entry == null) {
                    entry = new Cache.Entry();
                }
                entry = adjustCacheEntry(entry);
            }
            // Format stays NONE for resource images, since only network and file sources detect
            // it.
            result = Response.success(ImageCache.newCacheDrawable(
                    null, bitmap, format), entry);
        }
        return result;
    }

    @Override
    protected void deliverResponse(CacheDrawable response) {
        mListener.onResponse(response);
    }
}
