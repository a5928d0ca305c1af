/*
 * A NetworkError subtype, optionally wrapping the Throwable behind it.
 */
package com.android.ycl.volley;

public class NoConnectionError extends NetworkError {
    public NoConnectionError() {
        super();
    }

    public NoConnectionError(Throwable reason) {
        super(reason);
    }
}
