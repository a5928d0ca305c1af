/*
 * One eager instance, created when the class loads, forwards to CloudToast's static cancel method,
 * so callers can cancel toasts through an instance.
 */
package com.zendeza.cloud.util;

import com.zendeza.cloud.view.CloudToast;

/**
 * Access point for the toasts that CloudToast keeps track of.
 */
public class CloudToastManager {
    private static final CloudToastManager sInstance = new CloudToastManager();

    public static CloudToastManager getInstance() {
        return sInstance;
    }

    /** Hides every CloudToast still showing or waiting to show. */
    public void cancelAllCloudToasts() {
        CloudToast.cancelAllCloudToasts();
    }
}
