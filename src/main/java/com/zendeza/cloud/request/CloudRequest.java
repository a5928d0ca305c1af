/*
 * Volley request whose body is decoded as a JSON object and handed to a listener. The network
 * layer takes its headers from the application singleton through getHeaders, calls
 * parseNetworkResponse to turn the raw bytes into a JSONObject plus a cache entry, and then
 * deliverResponse passes a successful result to the listener given at construction.
 */
package com.zendeza.cloud.request;

import com.android.ycl.volley.AuthFailureError;
import com.android.ycl.volley.Cache;
import com.android.ycl.volley.NetworkResponse;
import com.android.ycl.volley.ParseError;
import com.android.ycl.volley.Request;
import com.android.ycl.volley.Response;
import com.android.ycl.volley.toolbox.HttpHeaderParser;
import com.zendeza.cloud.CloudApplication;

import java.util.Map;

import org.json.JSONObject;

public class CloudRequest extends Request<JSONObject> {
    private static final String TAG = "CloudRequest";
    private final Response.Listener<JSONObject> mListener;
    private String url;
    private long startTime = 0;

    /**
     * {@link JSONObject} request
     * @param method method
     * @param url url
     * @param listener listener
     */
    public CloudRequest(int method, String url, Response.ResponseListener<JSONObject> listener) {
        // The listener goes both to the base request and to mListener, which deliverResponse uses
        // for successful results.
        super(method, url, listener);
        this.mListener = listener;
        this.url = url;
        startTime = System.currentTimeMillis();
    }

    /**
     * GET {@link JSONObject} request
     * @param url url
     * @param listener listener
     */
    public CloudRequest(String url, Response.ResponseListener<JSONObject> listener) {
        this(Method.GET, url, listener);
    }

    /**
     * headers of request
     * @return headers
     * @throws AuthFailureError AuthFailureError
     */
    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        // Every request built from this class sends whatever headers the application singleton
        // returns when the network layer asks.
        return ((CloudApplication) CloudApplication.getInstance()).getHeaders();
    }

    /**
     * 分发返回的{@link JSONObject}对象
     * @param response response
     */
    @Override
    protected void deliverResponse(JSONObject response) {
        mListener.onResponse(response);
    }

    @Override
    protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
        try {
            // The bytes are decoded with the charset named in the response headers, and Volley's
            // default charset is used when none is given.
            String jsonString = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
            Cache.Entry cacheEntry = HttpHeaderParser.parseCacheHeaders(response);
            JSONObject result = new JSONObject(jsonString);
            return Response.success(result, cacheEntry);
        } catch (Exception je) {
            je.printStackTrace();
            return Response.error(new ParseError(je));
        }
    }

}
