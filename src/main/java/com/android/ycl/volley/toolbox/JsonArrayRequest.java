/*
 * Builds a GET request with no body and parses the response bytes into a JSONArray. The bytes are
 * decoded with the charset taken from the response headers, and the result is paired with cache
 * metadata from the same response. Decoding or JSON failures return an error Response wrapping a
 * ParseError instead of throwing.
 */
package com.android.ycl.volley.toolbox;

import com.android.ycl.volley.NetworkResponse;
import com.android.ycl.volley.ParseError;
import com.android.ycl.volley.Response;

import java.io.UnsupportedEncodingException;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * A request for retrieving a {@link JSONArray} response body at a given URL.
 */
public class JsonArrayRequest extends JsonRequest<JSONArray> {

    /**
     * 绕过JsonRequest方法创建一个JsonArrayRequest实例。
     *
     * @param url 请求的URL
     */
    public JsonArrayRequest(String url, Response.Listener<JSONArray> listener, Response.ErrorListener errorListener) {
        // The body is null because a GET sends no payload.
        super(Method.GET, url, null, listener, errorListener);
    }

    @Override
    protected Response<JSONArray> parseNetworkResponse(NetworkResponse response) {
        Response<JSONArray> result;
        try {
            String je = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
            result = Response.success(new JSONArray(je)
                                    , HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException e) {
            result = Response.error(new ParseError(e));
        } catch (JSONException jse) {
            // A JSON object body such as "{}" also ends here, because it is not an array.
            result = Response.error(new ParseError(jse));
        }
        return result;
    }
}
