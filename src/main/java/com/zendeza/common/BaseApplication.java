/*
 * Application base that remembers the running instance in a static field for code without a
 * Context, and serves the app's preferences file, the manifest's "CHANNEL" meta-data and a
 * connectivity check. onCreate must have run before getInstance returns anything. When the object
 * is created with "new" rather than by the system, onCreate attaches it to the process's current
 * application first, so the Context-based helpers still work.
 */
package com.zendeza.common;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Application base: keeps the running instance and the shared preferences of the app.
 */
public class BaseApplication extends Application {

    /**
     * Set at the end of onCreate; a later onCreate on another instance replaces it.
     */
    private static BaseApplication sInstance;

    /**
     * The last application whose onCreate ran, or null before that.
     */
    public static BaseApplication getInstance() {
        return sInstance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // attachBaseContext may only be called once, so it is skipped when the system has already
        // attached a base.
        if (getBaseContext() == null) {
            // Built with "new" instead of by the system (the host declares another application
            // class): run on top of the process's application so Context calls work.
            Context app = currentApplication();
            // When the current application can't be found, the instance stays without a base and
            // Context calls on it will fail.
            if (app != null) {
                attachBaseContext(app);
            }
        }
        // Published only after the base is attached, so getInstance never returns an instance
        // whose Context methods can't be used yet.
        sInstance = this;
    }

    private static Context currentApplication() {
        // ActivityThread is not public API, so it is reached by reflection; any failure (class,
        // method or invoke) gives null.
        try {
            return (Context) Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The app's preferences file, named after the package of the application class (the same
     * file the screens open with getSharedPreferences(that name, MODE_PRIVATE)).
     */
    public SharedPreferences getPreferences() {
        // getClass() is the runtime class, so a subclass in another package reads a different file
        // than this class's package would name.
        return getSharedPreferences(getClass().getPackage().getName(), Context.MODE_PRIVATE);
    }

    /**
     * The distribution channel: the "CHANNEL" meta-data of the application in the manifest, or
     * null when there is none.
     */
    public String getChannelName() {
        try {
            ApplicationInfo info = getPackageManager().getApplicationInfo(getPackageName(),
                    PackageManager.GET_META_DATA);
            // metaData is null when the manifest declares no meta-data at all; the value may be a
            // number as well as a string, hence toString.
            Object channel = info.metaData == null ? null : info.metaData.get("CHANNEL");
            return channel == null ? null : channel.toString();
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    public boolean hasNetwork() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        // False when the service is missing or there is no active network.
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
