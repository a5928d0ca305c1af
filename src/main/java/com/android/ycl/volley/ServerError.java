/*
 * A VolleyError subtype, built with or without a NetworkResponse.
 */
package com.android.ycl.volley;

public class ServerError extends VolleyError {
    public ServerError(NetworkResponse response) {
        super(response);
    }

    public ServerError() {
        super();
    }
}
