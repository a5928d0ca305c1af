/*
 * Runs a RequestQueue against a local HTTP server whose replies depend on the path: a JSON array
 * by default, a 403 with a JSON body on /forbidden, an echo of the upload on /upload, and a
 * held-back reply on /slow. Each request's success and error listeners write into mResult, and
 * awaitResult drives the main looper until one of them has fired. The tests cover delivery on the
 * main thread, errors that carry the response, multipart uploads and cancellation.
 */
package com.android.ycl.volley;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.android.ycl.volley.toolbox.HttpHeaderParser;
import com.android.ycl.volley.toolbox.JsonArrayRequest;
import com.android.ycl.volley.toolbox.MultipartRequest;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RequestQueueTest {
    private HttpServer mServer;
    private String mBase;
    /**
     * Started in setUp only after the server is listening.
     */
    private final RequestQueue mQueue = new RequestQueue();
    private final AtomicReference<Object> mResult = new AtomicReference<>();
    /**
     * The /slow handler counts this down once the request reaches the server, so the test can
     * cancel it mid-flight.
     */
    private final CountDownLatch mHit = new CountDownLatch(1);
    /**
     * Holds the /slow reply back until the test releases it, or for at most 5 seconds.
     */
    private final CountDownLatch mRelease = new CountDownLatch(1);
    /**
     * Written on the server's thread and read by the test, hence volatile.
     */
    private volatile String mUploadType;
    private volatile String mUploadBody;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system choose a free port; the real port is read back below.
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mServer.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            int status = 200;
            String body = "[\"a\",1]";
            if (path.equals("/forbidden")) {
                status = 403;
                body = "{\"detail\":\"token\"}";
            } else if (path.equals("/upload")) {
                mUploadType = exchange.getRequestHeaders().getFirst("Content-Type");
                try (InputStream in = exchange.getRequestBody()) {
                    mUploadBody = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                }
                body = "{\"ok\":1}";
            } else if (path.equals("/slow")) {
                mHit.countDown();
                try {
                    mRelease.await(5, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            // The charset in the header is what HttpHeaderParser.parseCharset picks up to decode
            // the error body.
            exchange.getResponseHeaders().add("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(status, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        mServer.start();
        mBase = "http://127.0.0.1:" + mServer.getAddress().getPort();
        mQueue.start();
    }

    @After
    public void tearDown() {
        // Stops at once, without waiting for open exchanges.
        mServer.stop(0);
    }

    private JsonArrayRequest jsonRequest(String path) {
        return new JsonArrayRequest(mBase + path, response -> {
            // Fails unless the listener runs on the main looper; the failure surfaces from idle()
            // in awaitResult.
            assertTrue(Looper.myLooper() == getMainLooper());
            mResult.set(response);
        }, mResult::set);
    }

    /** Runs the main looper until something is delivered or the time is up. */
    private Object awaitResult(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        // Delivery is posted to the paused main looper, which runs only when idle() is called, so
        // the loop idles it and sleeps until a result arrives or the time is up.
        while (mResult.get() == null && System.currentTimeMillis() < end) {
            shadowOf(getMainLooper()).idle();
            Thread.sleep(10);
        }
        return mResult.get();
    }

    @Test
    public void jsonResponseIsDeliveredOnMainThread() throws Exception {
        mQueue.add(jsonRequest("/json"));
        JSONArray array = (JSONArray) awaitResult(5000);
        assertEquals("a", array.getString(0));
        assertEquals(1, array.getInt(1));
    }

    @Test
    public void status403IsDeliveredAsErrorWithResponse() throws Exception {
        mQueue.add(jsonRequest("/forbidden"));
        VolleyError error = (VolleyError) awaitResult(5000);
        // The error keeps the network response, so the status and body of a 403 are still
        // readable.
        assertEquals(403, error.networkResponse.statusCode);
        assertEquals("{\"detail\":\"token\"}", new String(error.networkResponse.data,
                HttpHeaderParser.parseCharset(error.networkResponse.headers)));
    }

    @Test
    public void multipartRequestSendsFileAndFields() throws Exception {
        File file = File.createTempFile("upload", ".txt");
        Files.write(file.toPath(), "pen strokes".getBytes(StandardCharsets.UTF_8));
        // One file and one form field are sent; both listeners write to mResult.
        mQueue.add(new MultipartRequest(Request.Method.POST, mBase + "/upload", file,
                Collections.singletonMap("token", "t-1"), mResult::set, mResult::set, null));
        assertEquals(1, ((JSONObject) awaitResult(5000)).getInt("ok"));
        // The message argument shows the actual header when the check fails.
        assertTrue(mUploadType, mUploadType.startsWith("multipart/form-data; boundary="));
        assertTrue(mUploadBody.contains("name=\"file\"; filename=\"" + file.getName() + "\""));
        assertTrue(mUploadBody.contains("pen strokes"));
        // The CRLF right after the name checks that the field's part header ends there.
        assertTrue(mUploadBody.contains("name=\"token\"\r\n"));
        assertTrue(mUploadBody.contains("t-1"));
    }

    @Test
    public void cancelledRequestDeliversNothing() throws Exception {
        // add returns the request it queued, so the test can cancel it later.
        Request<JSONArray> request = mQueue.add(jsonRequest("/slow"));
        // Waits until the server has the request, so the cancel happens while a reply is still
        // pending.
        assertTrue(mHit.await(5, TimeUnit.SECONDS));
        request.cancel();
        // Lets the server answer only after the cancel.
        mRelease.countDown();
        // Half a second with nothing delivered counts as success.
        assertNull(awaitResult(500));
    }
}
