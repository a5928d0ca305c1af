/*
 * Defines the cached reply kept by RequestQueue's memory cache; an entry answers its url only
 * while isExpired returns false.
 */
package com.android.ycl.volley;

import java.util.Collections;
import java.util.Map;

/**
 * Response cache of the {@link RequestQueue}.
 */
public interface Cache {

    /** A cached reply: its body, headers and the time until which it is fresh. */
    class Entry {
        /** The body, or null when the request keeps it elsewhere (see Request#adjustCacheEntry). */
        public byte[] data;

        /** Fresh until this time (ms since the epoch); 0 means already stale. */
        public long ttl;

        public Map<String, String> responseHeaders = Collections.emptyMap();

        public boolean isExpired() {
            // The comparison is strict, so an entry whose ttl equals the current millisecond still
            // counts as fresh.
            return ttl < System.currentTimeMillis();
        }
    }
}
