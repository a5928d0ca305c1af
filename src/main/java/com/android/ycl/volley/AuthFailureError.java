/*
 * Thrown by RequestQueue for 401 or 403 replies, keeping the whole reply for the error listener.
 */
package com.android.ycl.volley;

/**
 * The server refused the request's credentials (status 401 or 403), or the headers or body
 * could not be built.
 */
public class AuthFailureError extends VolleyError {
    public AuthFailureError(NetworkResponse response) {
        super(response);
    }
}
