/*
 * Immutable holder handed to Request.parseNetworkResponse; cache hits reuse it with status 200,
 * and non-network requests with status 0 and null data.
 */
package com.android.ycl.volley;

import java.util.Map;

/**
 * A reply as it came from the server: status code, headers and raw body.
 */
public class NetworkResponse {
    public final int statusCode;
    /**
     * Null for non-network requests and for cache hits whose body was moved to an extra file.
     */
    public final byte[] data;
    /** Response headers; names are matched case-insensitively when the queue built the map. */
    public final Map<String, String> headers;

    public NetworkResponse(int statusCode, byte[] data, Map<String, String> headers) {
        this.statusCode = statusCode;
        this.data = data;
        this.headers = headers;
    }
}
