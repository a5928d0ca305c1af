/*
 * Delivered once every timed-out attempt is used up, with the last SocketTimeoutException as
 * cause.
 */
package com.android.ycl.volley;

/**
 * The request could not be carried out over the network.
 */
public class NetworkError extends VolleyError {
    public NetworkError() {
        super();
    }

    public NetworkError(Throwable cause) {
        super(cause);
    }
}
