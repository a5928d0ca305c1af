/*
 * Describes one request and the hooks RequestQueue calls on it: getHeaders and getBody while
 * sending, parseNetworkResponse on a worker, then deliverResponse or deliverError on the main
 * thread. Subclasses supply parsing and delivery. Workers read the settings when they take the
 * request, so settings belong before add. The cancel flag and the sequence number are the state
 * shared with the queue, and compareTo orders the queue by priority, then by arrival.
 */
package com.android.ycl.volley;

import com.android.ycl.volley.image.Image;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.Map;

/**
 * Base of all requests: what to send (method, url, headers, body) and how the reply is parsed and
 * delivered. A {@link RequestQueue} sends it on a worker thread and delivers on the main thread.
 *
 * @param <T> the parsed result type
 */
public abstract class Request<T> implements Comparable<Request<T>> {
    /**
     * Used both for encoding the form and in the Content-Type, so the two always agree.
     */
    private static final String PARAMS_ENCODING = "UTF-8";

    /** HTTP methods; the values index {@link RequestQueue}'s method names. */
    public interface Method {
        int GET = 0;
        int POST = 1;
        int PUT = 2;
        int DELETE = 3;
    }

    /** Requests of a higher priority leave the queue first. */
    public enum Priority {
        LOW,
        NORMAL
    }

    private final int mMethod;
    private final String mUrl;
    private final Response.ErrorListener mErrorListener;
    /**
     * Defaults are 2500 ms, one retry and multiplier 1, so a slow server gets a 2500 ms try and
     * then a 5000 ms try.
     */
    private DefaultRetryPolicy mRetryPolicy = new DefaultRetryPolicy(2500, 1, 1f);
    private boolean mShouldCache = true;
    private boolean mToNetwork = true;
    private boolean mInMemory = true;
    private Object mTag;
    /**
     * Volatile because cancel may run on any thread while workers and the main thread read the
     * flag.
     */
    private volatile boolean mCanceled;
    /** Order of arrival in the queue; keeps requests of one priority first in, first out. */
    int mSequence;

    /**
     * @param method one of {@link Method}
     * @param url the address; also the cache key
     * @param listener receives errors (a {@link Response.ResponseListener} receives both)
     */
    public Request(int method, String url, Response.ErrorListener listener) {
        mMethod = method;
        mUrl = url;
        mErrorListener = listener;
    }

    int getMethod() {
        return mMethod;
    }

    public String getUrl() {
        return mUrl;
    }

    /**
     * The url alone, so requests to one url share a cache slot whatever their headers or body; the
     * queue caches only GETs.
     */
    public String getCacheKey() {
        return mUrl;
    }

    public Map<String, String> getHeaders() throws AuthFailureError {
        return Collections.emptyMap();
    }

    /** Form fields of a POST or PUT; null sends no body. */
    protected Map<String, String> getParams() throws AuthFailureError {
        return null;
    }

    public String getBodyContentType() {
        return "application/x-www-form-urlencoded; charset=" + PARAMS_ENCODING;
    }

    /** The body to send: the params, form-encoded, or null when there are none. */
    public byte[] getBody() throws AuthFailureError {
        Map<String, String> params = getParams();
        // An empty map counts as no params, so no empty body and no Content-Type are sent.
        if (params == null || params.isEmpty()) {
            return null;
        }
        StringBuilder encoded = new StringBuilder();
        try {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                if (encoded.length() > 0) {
                    encoded.append('&');
                }
                // Example: {a: "x y", b: "1"} becomes a=x+y&b=1; pairs follow the map's iteration
                // order, and URLEncoder writes spaces as plus signs.
                encoded.append(URLEncoder.encode(entry.getKey(), PARAMS_ENCODING)).append('=')
                        .append(URLEncoder.encode(entry.getValue(), PARAMS_ENCODING));
            }
            return encoded.toString().getBytes(PARAMS_ENCODING);
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is a standard charset on every Java platform, so the checked exception is only
            // rethrown unchecked.
            throw new RuntimeException(e);
        }
    }

    public Request<?> setRetryPolicy(DefaultRetryPolicy retryPolicy) {
        mRetryPolicy = retryPolicy;
        return this;
    }

    DefaultRetryPolicy getRetryPolicy() {
        return mRetryPolicy;
    }

    /** Whether a fresh cached reply may answer this request and its reply be kept. */
    public Request<?> setShouldCache(boolean shouldCache) {
        mShouldCache = shouldCache;
        return this;
    }

    boolean shouldCache() {
        return mShouldCache;
    }

    /** False for requests that read no network (files, resources): the queue only parses them. */
    public void setToNetwork(boolean toNetwork) {
        mToNetwork = toNetwork;
    }

    public boolean isToNetwork() {
        return mToNetwork;
    }

    /** False keeps a cached reply's body in its extra file instead of memory. */
    public void setInMemory(boolean inMemory) {
        mInMemory = inMemory;
    }

    /**
     * Called on the cache entry of a network reply before it is kept: a request that is not to
     * stay in memory moves the body into the extra file of its cache key, and a later hit, which
     * then has no data, is read from that file.
     */
    protected Cache.Entry adjustCacheEntry(Cache.Entry entry) {
        // Only a non-empty body is moved; an empty body stays in the entry as it is.
        if (!mInMemory && entry.data != null && entry.data.length > 0) {
            File file = Image.getInstance().getImageCache().getExtraFileForKey(getCacheKey());
            try (OutputStream out = new FileOutputStream(file)) {
                out.write(entry.data);
                // Cleared only after the write succeeds, so when the write fails the body stays in
                // memory and the entry can still be used.
                entry.data = null;
            } catch (IOException e) {
                VolleyLog.e("Cannot write %s: %s", file, e);
            }
        }
        return entry;
    }

    /** Tag used by {@link RequestQueue#cancelAll(Object)}. */
    public Request<?> setTag(Object tag) {
        mTag = tag;
        return this;
    }

    Object getTag() {
        return mTag;
    }

    /** Once cancelled, neither the response nor an error is delivered. */
    public void cancel() {
        // Only sets the flag: a request already on the network still finishes, and the queue drops
        // its result before delivery.
        mCanceled = true;
    }

    public boolean isCanceled() {
        return mCanceled;
    }

    public Priority getPriority() {
        // Always NORMAL here; a subclass overrides this to be queued as LOW.
        return Priority.NORMAL;
    }

    /** Parses the raw reply on a worker thread. */
    protected abstract Response<T> parseNetworkResponse(NetworkResponse response);

    /** Hands the parsed result to the listener, on the main thread. */
    protected abstract void deliverResponse(T response);

    /** Hands an error to the listener, on the main thread. */
    public void deliverError(VolleyError error) {
        // With a null listener the error is dropped.
        if (mErrorListener != null) {
            mErrorListener.onErrorResponse(error);
        }
    }

    @Override
    public int compareTo(Request<T> other) {
        Priority left = getPriority();
        Priority right = other.getPriority();
        // The higher ordinal sorts first: NORMAL (1) against LOW (0) gives 0 - 1 = -1. Equal
        // priorities fall back to the sequence, so earlier adds come out first.
        return left == right ? mSequence - other.mSequence : right.ordinal() - left.ordinal();
    }
}
