/*
 * Runs requests. add stamps each request with a sequence number and puts it into a priority queue,
 * which the worker threads from start drain. Each worker calls process, which answers a GET from
 * the memory cache, sends the request with retries through perform and send, or only parses a
 * non-network request, and then posts the outcome to the main looper. mCurrentRequests is shared
 * with cancelAll and emptied by finish; cancellation is checked before the work and again just
 * before delivery.
 */
package com.android.ycl.volley;

import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.PriorityBlockingQueue;

/**
 * Sends requests over HTTP on worker threads, in priority order, and delivers each response or
 * error on the main thread to the request's listener. GET replies that the server marks fresh
 * are kept in a memory cache and answer the same url until they expire.
 */
public class RequestQueue {
    /**
     * Indexed by the Request.Method values; a method outside 0 to 3 throws
     * ArrayIndexOutOfBoundsException, which process turns into a VolleyError.
     */
    private static final String[] METHOD_NAMES = {"GET", "POST", "PUT", "DELETE"};
    private static final int THREAD_POOL_SIZE = 4;
    /**
     * 2 * 1024 * 1024 = 2,097,152 units, which sizeOf counts as body bytes.
     */
    private static final int CACHE_BYTES = 2 * 1024 * 1024;

    /**
     * Ordered by Request.compareTo; take blocks the workers while it is empty.
     */
    private final PriorityBlockingQueue<Request<?>> mQueue = new PriorityBlockingQueue<>();
    /** Requests added and not yet delivered, for {@link #cancelAll(Object)}. */
    private final Set<Request<?>> mCurrentRequests = new HashSet<>();
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final LruCache<String, Cache.Entry> mCache = new LruCache<String, Cache.Entry>(CACHE_BYTES) {
        @Override
        protected int sizeOf(String key, Cache.Entry entry) {
            // Each entry counts its body length, and at least 1 when the body is null or empty, so
            // an entry without a body still takes up room and can be evicted.
            return entry.data == null ? 1 : Math.max(1, entry.data.length);
        }
    };
    private int mSequence;
    private boolean mStarted;

    /** Starts the worker threads; later calls do nothing. */
    public synchronized void start() {
        if (mStarted) {
            return;
        }
        mStarted = true;
        for (int i = 0; i < THREAD_POOL_SIZE; i++) {
            // Daemon threads never hold the process open; each loops until interrupted, and
            // requests added before start wait in the queue.
            Thread worker = new Thread("Volley-" + i) {
                @Override
                public void run() {
                    while (true) {
                        try {
                            process(mQueue.take());
                        } catch (InterruptedException e) {
                            return;
                        }
                    }
                }
            };
            worker.setDaemon(true);
            worker.start();
        }
    }

    public <T> Request<T> add(Request<T> request) {
        synchronized (mCurrentRequests) {
            mCurrentRequests.add(request);
            // Stamped before the request enters mQueue, so compareTo sees the final value; the
            // lock keeps concurrent adds from taking the same number.
            request.mSequence = mSequence++;
        }
        mQueue.add(request);
        return request;
    }

    /** Cancels every queued or running request whose tag equals the given one. */
    public void cancelAll(Object tag) {
        // Locked so the loop does not race add or finish; a null tag matches nothing.
        synchronized (mCurrentRequests) {
            for (Request<?> request : mCurrentRequests) {
                if (tag != null && tag.equals(request.getTag())) {
                    request.cancel();
                }
            }
        }
    }

    private <T> void process(final Request<T> request) {
        // Cancelled before any work: the request only leaves the current set, and nothing is
        // delivered.
        if (request.isCanceled()) {
            finish(request);
            return;
        }
        Response<T> response;
        try {
            // Only GETs that go to the network and allow caching look up or store entries.
            boolean cacheable = request.shouldCache() && request.isToNetwork()
                    && request.getMethod() == Request.Method.GET;
            Cache.Entry entry = cacheable ? mCache.get(request.getCacheKey()) : null;
            // A missing or expired entry falls through to the network; a hit is replayed as a 200
            // reply.
            if (entry != null && !entry.isExpired()) {
                response = request.parseNetworkResponse(
                        new NetworkResponse(200, entry.data, entry.responseHeaders));
            } else if (request.isToNetwork()) {
                response = request.parseNetworkResponse(perform(request));
                // Only a successful parse that produced an entry is stored, so an error never
                // replaces a cached reply.
                if (cacheable && response.isSuccess() && response.cacheEntry != null) {
                    mCache.put(request.getCacheKey(), response.cacheEntry);
                }
            } else {
                // files and resources: the request reads its data while parsing
                response = request.parseNetworkResponse(new NetworkResponse(0, null, new TreeMap<String, String>()));
            }
        } catch (VolleyError e) {
            // Errors from sending or parsing become an error response and still go through
            // delivery on the main thread.
            response = Response.error(e);
        } catch (RuntimeException e) {
            VolleyLog.e("Unhandled exception %s", e);
            // Unexpected runtime failures are wrapped, so the listener still hears of them.
            response = Response.error(new VolleyError(e));
        }
        final Response<T> result = response;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // Removed before the cancel check, so cancelled requests also leave the current
                // set.
                finish(request);
                if (request.isCanceled()) {
                    return;
                }
                if (result.isSuccess()) {
                    request.deliverResponse(result.result);
                } else {
                    request.deliverError(result.error);
                }
            }
        });
    }

    private void finish(Request<?> request) {
        synchronized (mCurrentRequests) {
            mCurrentRequests.remove(request);
        }
    }

    /** Sends the request, retrying after timeouts as its retry policy allows. */
    private NetworkResponse perform(Request<?> request) throws VolleyError {
        DefaultRetryPolicy policy = request.getRetryPolicy();
        // Example with the default 2500, 1, 1f: attempt 0 times out at 2500 ms and the timeout
        // grows to 5000; attempt 1 times out, and 1 >= 1 throws NetworkError.
        int timeoutMs = policy.mTimeoutMs;
        for (int attempt = 0; ; attempt++) {
            try {
                return send(request, timeoutMs);
            } catch (SocketTimeoutException e) {
                if (attempt >= policy.mMaxRetries) {
                    throw new NetworkError(e);
                }
                // Grows from the current value, so the multiplier compounds: 1000 ms with 0.5 goes
                // 1000, 1500, 2250.
                timeoutMs += (int) (timeoutMs * policy.mBackoffMultiplier);
            } catch (IOException e) {
                throw new NoConnectionError(e);
            }
        }
    }

    private NetworkResponse send(Request<?> request, int timeoutMs) throws IOException, VolleyError {
        HttpURLConnection connection = (HttpURLConnection) new URL(request.getUrl()).openConnection();
        try {
            connection.setConnectTimeout(timeoutMs);
            connection.setReadTimeout(timeoutMs);
            // Bypasses the platform HTTP cache, so only this queue decides what is cached.
            connection.setUseCaches(false);
            connection.setRequestMethod(METHOD_NAMES[request.getMethod()]);
            for (Map.Entry<String, String> header : request.getHeaders().entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
            // Output is enabled only when there is a body, and Content-Type is sent only with a
            // body.
            byte[] body = request.getBody();
            if (body != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", request.getBodyContentType());
                // Streams the exact byte count instead of buffering the whole body in the
                // connection.
                connection.setFixedLengthStreamingMode(body.length);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body);
                }
            }
            int statusCode = connection.getResponseCode();
            // Case-insensitive keys, so later lookups of Cache-Control or Content-Type match
            // whatever case the server used.
            Map<String, String> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
            for (Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet()) {
                // Skips the status line, which HttpURLConnection lists under a null key, and keeps
                // only the first value of a repeated header.
                if (header.getKey() != null && !header.getValue().isEmpty()) {
                    headers.put(header.getKey(), header.getValue().get(0));
                }
            }
            // Error replies come from the error stream, which may be null; readAll then gives an
            // empty body.
            InputStream in = statusCode >= 400 ? connection.getErrorStream() : connection.getInputStream();
            NetworkResponse response = new NetworkResponse(statusCode, readAll(in), headers);
            // The body is read before the throw, so the error keeps the server's reply.
            if (statusCode == 401 || statusCode == 403) {
                throw new AuthFailureError(response);
            } else if (statusCode >= 400) {
                throw new ServerError(response);
            }
            return response;
        } finally {
            connection.disconnect();
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // A null stream gives an empty array instead of failing.
        if (in != null) {
            try {
                byte[] buffer = new byte[4096];
                // Copies in chunks of 4096 bytes until the end of the stream; the finally block
                // closes the stream even when a read fails.
                for (int count; (count = in.read(buffer)) != -1; ) {
                    bytes.write(buffer, 0, count);
                }
            } finally {
                in.close();
            }
        }
        return bytes.toByteArray();
    }
}
