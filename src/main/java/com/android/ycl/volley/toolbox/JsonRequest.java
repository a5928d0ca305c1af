/*
 * Makes a Request send a fixed JSON string and hand its parsed result to one listener; subclasses
 * still supply parseNetworkResponse.
 */
package com.android.ycl.volley.toolbox;

import com.android.ycl.volley.Request;
import com.android.ycl.volley.Response;

import java.nio.charset.StandardCharsets;

/**
 * A request that sends an optional JSON body and hands its parsed reply to a listener.
 *
 * @param <T> the parsed result type
 */
public abstract class JsonRequest<T> extends Request<T> {
    private final Response.Listener<T> mListener;
    private final String mRequestBody;

    /**
     * @param requestBody JSON text to send, or null for none
     */
    public JsonRequest(int method, String url, String requestBody, Response.Listener<T> listener,
            Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        mListener = listener;
        mRequestBody = requestBody;
    }

    @Override
    protected void deliverResponse(T response) {
        // Runs on the main thread, through the handler of RequestQueue.
        mListener.onResponse(response);
    }

    @Override
    public String getBodyContentType() {
        return "application/json; charset=utf-8";
    }

    @Override
    public byte[] getBody() {
        // Replaces the form encoding of Request.getBody, so getParams is never used here; null
        // text sends no body and no Content-Type.
        return mRequestBody == null ? null : mRequestBody.getBytes(StandardCharsets.UTF_8);
    }
}
