/*
 * Keeps one lazily created instance for the whole process, wrapping one private SharedPreferences
 * file. The put methods write through an editor with apply, so the value is readable at once and
 * reaches disk in the background. The get methods return the caller's default when the key is
 * absent.
 */
package com.zendeza.cloud.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.zendeza.cloud.CloudApplication;

/**
 * Key-value settings kept in the app's "cloud_sp" preferences file.
 */
public class SPUtils {
    private static SPUtils sInstance;
    private final SharedPreferences mPreferences;

    private SPUtils(Context context) {
        mPreferences = context.getSharedPreferences("cloud_sp", Context.MODE_PRIVATE);
    }

    /** Needs the CloudApplication instance, so call it after the application was created. */
    public static synchronized SPUtils getInstance() {
        // The check runs under the class lock, so two threads asking at once still get the same
        // instance.
        if (sInstance == null) {
            sInstance = new SPUtils(CloudApplication.getInstance());
        }
        return sInstance;
    }

    public void putString(String key, String value) {
        mPreferences.edit().putString(key, value).apply();
    }

    public String getString(String key, String defValue) {
        return mPreferences.getString(key, defValue);
    }

    public void putBoolean(String key, boolean value) {
        mPreferences.edit().putBoolean(key, value).apply();
    }

    public boolean getBoolean(String key, boolean defValue) {
        return mPreferences.getBoolean(key, defValue);
    }
}
