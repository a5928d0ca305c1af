/*
 * Checks that a TrackAsyncTask started with executeParallel runs doInBackground off the main
 * thread and hands its result to onSuccess on the main looper's thread.
 */
package com.zendeza.common.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TrackAsyncTaskTest {

    private Thread mWorker;
    private Thread mDelivery;
    private String mResult;

    @Test
    public void deliversOnSuccessOnTheMainThread() throws Exception {
        new TrackAsyncTask<String, Void, String>() {
            @Override
            protected String doInBackground(String... params) {
                mWorker = Thread.currentThread();
                return params[0] + params[1];
            }

            @Override
            protected void onSuccess(String result) {
                mDelivery = Thread.currentThread();
                mResult = result;
            }
        }.executeParallel("a", "b");
        // Polls for about five seconds at most. Each round sleeps 10 ms, then runs whatever is
        // queued on the main looper, where the result is delivered; without idle() onSuccess would
        // never run.
        for (int i = 0; i < 500 && mResult == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("ab", mResult);
        assertSame(Looper.getMainLooper().getThread(), mDelivery);
        assertNotSame(mDelivery, mWorker);
    }
}
