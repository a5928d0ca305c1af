/*
 * Lets fragments observe every touch that reaches the activity. While mGestureEnable is true,
 * registered listeners receive each MotionEvent before normal dispatch.
 */
package com.zendeza.cloud.ui;

import android.os.Bundle;
import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.List;

public class CloudSwipeActivity extends CloudActivity {
    public static final String TAG = "CloudSwipeActivity";
    /**
     * Set it to false to stop forwarding touches without unregistering the listeners.
     */
    protected boolean mGestureEnable = true;
    protected List<FragmentTouchListener> mFragmentTouchListeners;

    public interface FragmentTouchListener {
        void onTouch(MotionEvent event);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The list exists only after onCreate, so registering a listener earlier would fail.
        if (mFragmentTouchListeners == null) {
            mFragmentTouchListeners = new ArrayList<>();
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (mGestureEnable) {
            for (FragmentTouchListener listener : mFragmentTouchListeners) {
                listener.onTouch(ev);
            }
        }
        // Listeners only observe. Whether the event is consumed is still decided by the normal
        // dispatch.
        return super.dispatchTouchEvent(ev);
    }

    public void registerFragmentTouchListener(FragmentTouchListener listener){

        mFragmentTouchListeners.add(listener);
    }

    public void unRegisterFragmentTouchListener(FragmentTouchListener listener){

        mFragmentTouchListeners.remove(listener);
    }

}
