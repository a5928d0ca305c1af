/*
 * Keeps the app's login session and teacher settings in the shared preferences from
 * getPreferences(), and sets up the image loader and crash handling at startup. Each setter writes
 * one key and each getter reads it back, with a default when the key is absent. getHeaders and
 * getCookies read the token type, access token and user id saved by the setters, so those setters
 * must have run first for requests to carry real values.
 */
package com.zendeza.cloud;

import android.text.TextUtils;

import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.zendeza.cloud.request.CustomImageDownloader;
import com.zendeza.cloud.request.Requests;
import com.zendeza.cloud.util.CrashHandler;
import com.zendeza.cloud.util.ScreenUtil;
import com.zendeza.common.BaseApplication;

import java.util.LinkedHashMap;
import java.util.Map;

public class CloudApplication extends BaseApplication {
    /**
     * Preference key for the teacher's multi-subject flag.
     */
    private String isTeacherMoreSubject = "is_teacher_more_subject";

    /**
     * Preference key for the teachings id. Unlike the other keys, it has no empty-check in its
     * setter.
     */
    private String teachingsIdKey = "teachings_id";

    @Override
    public void onCreate() {
        super.onCreate();
        // Crash handling is installed only when Requests.DEBUG_ENABLED is false, so a value
        // changed afterwards does not affect an already created application.
        if(!Requests.DEBUG_ENABLED) {
            CrashHandler.getInstance().init(getApplicationContext());
        }
        ScreenUtil.init(this);
        // Destroying any earlier ImageLoader instance lets the init below apply this
        // configuration. Any failure while destroying is swallowed so startup goes on.
        try {
            ImageLoader.getInstance().destroy();
        } catch (Exception e) {

        }
        // init ImageLoader Configuration for System
        ImageLoader.getInstance().init(new ImageLoaderConfiguration.Builder(getApplicationContext())
                .threadPoolSize(3).threadPriority(Thread.NORM_PRIORITY - 2)
                .denyCacheImageMultipleSizesInMemory()
                .diskCacheFileNameGenerator(new Md5FileNameGenerator())
                .diskCacheFileCount(60).tasksProcessingOrder(QueueProcessingType.LIFO)
                .writeDebugLogs().imageDownloader(new CustomImageDownloader(getApplicationContext())).build());
    }

    /**
     * The auth value is the token type and the token joined by a space. With nothing saved, it is
     * a single space and the user value is empty.
     */
    public Map<String, String> getHeaders() {
        Map<String, String> headers = new LinkedHashMap<>();
        headers.put("X-TECHU-AUTH", getTokenType() + " " + getAuthToken());
        headers.put("X-TECHU-USER", getAuthUserId());
        return headers;
    }
    public Map<String, String> getCookies() {
        Map<String, String> cookies = new LinkedHashMap<>();
        // Same values as getHeaders, but the auth value is wrapped in double quotes for cookie
        // use.
        cookies.put("X-TECHU-AUTH", "\"" + getTokenType() + " " + getAuthToken() + "\"");
        cookies.put("account_center_userid", getAuthUserId());
        return cookies;
    }

    public String getTokenType() {
        return getPreferences().getString("token_type", "");
    }

    public void setTokenType(String type) {
        if (TextUtils.isEmpty(type)) {
            getPreferences().edit().remove("token_type").apply();
        } else {
            getPreferences().edit().putString("token_type", type).apply();
        }
    }

    public String getAuthToken() {
        return getPreferences().getString("access_token", "");
    }

    public void setAuthToken(String auth) {
        // Clearing uses commit, which writes synchronously. Every other write here uses apply,
        // which writes in the background.
        if (TextUtils.isEmpty(auth)) {
            getPreferences().edit().remove("access_token").commit();
        } else {
            getPreferences().edit().putString("access_token", auth).apply();
        }
    }

    /**
     * Returns the expire time of current access token. Once the time is elapsed, user should
     * refresh the access token.
     *
     * @return The expire time of access token, long type
     */
    public long getExpiresIn() {
        // The stored value is an absolute expiry moment in epoch milliseconds, not a lifetime. It
        // is 0 when never set.
        return getPreferences().getLong("expires_in", 0L);
    }

    public void setExpiresIn(long expiresIn) {
        // A negative lifetime removes the key. Zero is stored as the current time, so the token
        // counts as already expired.
        if (expiresIn < 0) {
            getPreferences().edit().remove("expires_in").apply();
        } else {
            // Example: expiresIn = 3600 s gives created = now − 360000 ms and a stored expiry of
            // now + 3240000 ms, about 54 minutes ahead. The integer division means lifetimes under
            // 10 s are not backdated.
            long created = (System.currentTimeMillis() - (expiresIn / 10) * 1000); // backdated by a tenth of the lifetime so the token is refreshed early
            getPreferences().edit().putLong("expires_in",
                    created + expiresIn * 1000).apply();
        }
    }

    public String getRefreshToken() {
        return getPreferences().getString("refresh_token", "");
    }

    public void setRefreshToken(String refreshToken) {
        if (TextUtils.isEmpty(refreshToken)) {
            getPreferences().edit().remove("refresh_token").apply();
        } else {
            getPreferences().edit().putString("refresh_token", refreshToken).apply();
        }
    }

    public String getScope() {
        return getPreferences().getString("scope", "");
    }

    public void setScope(String scope) {
        if (TextUtils.isEmpty(scope)) {
            getPreferences().edit().remove("scope").apply();
        } else {
            getPreferences().edit().putString("scope", scope).apply();
        }
    }

    public String getAuthUserId() {
        return getPreferences().getString("user_id", "");
    }

    public void setAuthUserId(String userId) {
        if (TextUtils.isEmpty(userId)) {
            getPreferences().edit().remove("user_id").apply();
        } else {
            getPreferences().edit().putString("user_id", userId).apply();
        }
    }

    public String getTeachingsId() {
        // Returns null rather than an empty string when no id has been saved.
        return getPreferences().getString(teachingsIdKey, null);
    }

    public void setTeachingsId(String teachingsId) {
        // Passing null to putString removes the key, so getTeachingsId then returns null again.
        getPreferences().edit().putString(teachingsIdKey, teachingsId).apply();
    }

    /**
     * 获取老师是否多学科
     */
    public boolean getIsTeacherMultiSubject() {
        return getPreferences().getBoolean(isTeacherMoreSubject, false);
    }

    /**
     * 改变老师是否多学科属性
     */
    public void setTeacherMultiSubject(boolean value) {
        getPreferences().edit().putBoolean(isTeacherMoreSubject, value).apply();
    }
}
