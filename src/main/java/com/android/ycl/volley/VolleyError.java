/*
 * Root of the library's errors; a listener reads networkResponse to tell a server reply from a
 * failure with no reply.
 */
package com.android.ycl.volley;

/**
 * Base of every error a request delivers; keeps the server's reply when there was one.
 */
public class VolleyError extends Exception {
    /** Status code, headers and body of the reply, or null when no reply arrived. */
    public final NetworkResponse networkResponse;

    public VolleyError() {
        networkResponse = null;
    }

    public VolleyError(NetworkResponse response) {
        networkResponse = response;
    }

    /**
     * Wraps an exception; no reply is attached.
     */
    public VolleyError(Throwable cause) {
        super(cause);
        networkResponse = null;
    }
}
