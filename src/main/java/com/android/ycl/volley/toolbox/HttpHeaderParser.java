/*
 * Turns reply headers into a cache lifetime and a text charset for request parsers.
 */
package com.android.ycl.volley.toolbox;

import com.android.ycl.volley.Cache;
import com.android.ycl.volley.NetworkResponse;

import java.util.Map;

/**
 * Reads the charset and the cache lifetime from response headers.
 */
public class HttpHeaderParser {
    /** The charset of JSON, which every reply of this app is. */
    private static final String DEFAULT_CHARSET = "UTF-8";

    /**
     * Builds the cache entry of a reply: fresh for Cache-Control's max-age, else already stale.
     *
     * @return the entry, or null when the server forbids caching (no-cache, no-store)
     */
    public static Cache.Entry parseCacheHeaders(NetworkResponse response) {
        long maxAgeMs = 0;
        // Whether the name matches in any case depends on the map; replies from RequestQueue.send
        // carry a case-insensitive one.
        String cacheControl = response.headers.get("Cache-Control");
        if (cacheControl != null) {
            // Example: public, max-age=60 gives 60,000 ms. A no-cache or no-store token anywhere
            // returns null, even after a max-age, and tokens compare case-sensitively.
            for (String token : cacheControl.split(",")) {
                token = token.trim();
                if (token.equals("no-cache") || token.equals("no-store")) {
                    return null;
                } else if (token.startsWith("max-age=")) {
                    try {
                        maxAgeMs = Long.parseLong(token.substring(8)) * 1000;
                    } catch (NumberFormatException e) {
                        // A malformed value such as max-age=abc leaves the entry stale.
                        maxAgeMs = 0;
                    }
                }
            }
        }
        Cache.Entry entry = new Cache.Entry();
        entry.data = response.data;
        // No positive max-age gives ttl 0, which Cache.Entry.isExpired reports as expired at once.
        entry.ttl = maxAgeMs > 0 ? System.currentTimeMillis() + maxAgeMs : 0;
        entry.responseHeaders = response.headers;
        return entry;
    }

    /** The charset named in Content-Type, or UTF-8. */
    public static String parseCharset(Map<String, String> headers) {
        String contentType = headers == null ? null : headers.get("Content-Type");
        if (contentType != null) {
            for (String param : contentType.split(";")) {
                // Example: application/json; charset="utf-8" gives utf-8; the limit of 2 keeps any
                // later equals sign inside the value.
                String[] pair = param.trim().split("=", 2);
                if (pair.length == 2 && pair[0].equalsIgnoreCase("charset")) {
                    return pair[1].trim().replace("\"", "");
                }
            }
        }
        return DEFAULT_CHARSET;
    }
}
