package com.android.ycl.volley;

/**
 * Encapsulates a parsed response for delivery.
 * 
 * @param <T> Parsed type of this response
 */
public class Response<T> {

    /** Callback interface for delivering parsed responses. */
    public interface Listener<T> {
        /** Called when a response is received. */
        public void onResponse(T response);
    }

    /** Callback interface for delivering error responses. */
    public interface ErrorListener {
        /**
         * Callback method that an error has been occurred with the provided error.
         */
        public void onErrorResponse(VolleyError error);
    }
    
    /** Callback interface for delivering response and error responses. */
    public interface ResponseListener<T> extends Listener<T>, ErrorListener {
    }

    /** No-op implementation of ResponseListener. */
    public static class SimpleResponseListener<T> implements ResponseListener<T> {
        /**
         * Both callbacks are empty, so a subclass overrides only the one it needs.
         */
        @Override
        public void onErrorResponse(VolleyError e) {
        }

        @Override
        public void onResponse(T d) {
        }
    }

    /** Returns a successful response containing the parsed result. */
    public static <T> Response<T> success(T result, Cache.Entry cacheEntry) {
        return new Response<T>(result, cacheEntry);
    }

    /**
     * Returns a failed response containing the given error.
     */
    public static <T> Response<T> error(VolleyError error) {
        return new Response<T>(error);
    }

    /** Parsed response, or null in the case of error. */
    public final T result;

    /** Cache metadata for this response, or null in the case of error. */
    public final Cache.Entry cacheEntry;

    /** Detailed error information, or null in the case of success. */
    public final VolleyError error;

    /** True if this response was a soft-expired one and a second one MAY be coming. */
    public boolean intermediate = false;

    /**
     * Returns whether this response is considered successful.
     */
    public boolean isSuccess() {
        // Success depends on error alone: a success built with a null result still reports true.
        return error == null;
    }

    /**
     * Success form: error is always null, so isSuccess() holds even when result is null.
     */
    private Response(T result, Cache.Entry cacheEntry) {
        this.result = result;
        this.cacheEntry = cacheEntry;
        this.error = null;
    }

    /**
     * Error form: result and cacheEntry are always null, so callers must check isSuccess() first.
     */
    private Response(VolleyError error) {
        this.result = null;
        this.cacheEntry = null;
        this.error = error;
    }
}
