/*
 * Holds the timeout settings that RequestQueue.perform reads when it resends a timed-out request.
 */
package com.android.ycl.volley;

/**
 * Timeout and retries of a request: after a timeout the request is sent again, up to maxRetries
 * times, each time with the timeout grown by timeout * backoffMultiplier.
 */
public class DefaultRetryPolicy {
    /**
     * Package-private, read only by perform in this package; for example 2500, 1, 1f gives one try
     * at 2500 ms, then one at 5000 ms.
     */
    final int mTimeoutMs;
    final int mMaxRetries;
    final float mBackoffMultiplier;

    public DefaultRetryPolicy(int initialTimeoutMs, int maxRetries, float backoffMultiplier) {
        mTimeoutMs = initialTimeoutMs;
        mMaxRetries = maxRetries;
        mBackoffMultiplier = backoffMultiplier;
    }
}
