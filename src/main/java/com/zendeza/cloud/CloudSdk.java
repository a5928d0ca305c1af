/*
 * Entry point through which a host app opens the login screen. Each start method checks its
 * arguments, makes sure a CloudApplication exists, then launches LoginActivity with extras
 * describing the request. Every start method except startLogin sets isSDK and userId. The instance
 * also holds a share handler that the host registers, and setIsDebug switches the request server
 * and debug flag stored in Requests.
 */
package com.zendeza.cloud;

import android.app.Activity;
import android.content.Intent;

import com.zendeza.cloud.request.Requests;
import com.zendeza.cloud.ui.LoginActivity;
import com.zendeza.cloud.util.ShareRequestHandler;

public class CloudSdk {
    /**
     * Created lazily on the first getInstance call and reused afterwards.
     */
    private static CloudSdk sInstance = null;
    private ShareRequestHandler mShareHandler;

    public static CloudSdk getInstance(){
        if (sInstance == null) {
            sInstance = new CloudSdk();
        }
        return sInstance;
    }

    public void startLogin(Activity host) throws IllegalArgumentException{
        if (host == null) {
            throw new IllegalArgumentException("Host is null!");
        }

        prepareAppContext(host);
        // startLogin passes no extras, unlike the SDK start methods.
        Intent intent = new Intent(host.getBaseContext(), LoginActivity.class);
        host.startActivity(intent);
    }

    /**
     * 校验用户
     * @param host 宿主
     * @param userId 用户ID
     */
    public boolean checkUser(Activity host, String userId) throws IllegalArgumentException{
        if (host == null) {
            throw new IllegalArgumentException("Host is null!");
        }
        // Only null and "" count as empty, so a whitespace-only id passes.
        if (this.isEmpty(userId)) {
            throw new IllegalArgumentException("User id is empty!");
        }

        // The host is only null-checked here. The answer comes entirely from LoginActivity's
        // static check.
        return LoginActivity.checkUser(userId);
    }

    public void startWithUserIdAndCityId(Activity host, String userId, String role, String cityId) throws IllegalArgumentException {
        if (host == null) {
            throw new IllegalArgumentException("Host is null!");
        }
        if (this.isEmpty(userId)) {
            throw new IllegalArgumentException("User id is empty!");
        }
        if (this.isEmpty(cityId)) {
            throw new IllegalArgumentException("Calling 'startWithUserIdAndCityId' while cityId is empty!");
        }

        prepareAppContext(host);
        Intent intent = new Intent(host.getBaseContext(), LoginActivity.class);
        intent.putExtra("isSDK", true);
        intent.putExtra("userId", userId);
        // The role is not validated and may be passed through as null.
        intent.putExtra("role", role);
        intent.putExtra("cityId", cityId);
        host.startActivity(intent);
    }

    public void startWithUserId(Activity host, String userId) throws IllegalArgumentException{
        if (host == null) {
            throw new IllegalArgumentException("Host is null!");
        }
        if (this.isEmpty(userId)) {
            throw new IllegalArgumentException("User id is empty!");
        }

        prepareAppContext(host);
        Intent intent = new Intent(host.getBaseContext(), LoginActivity.class);
        intent.putExtra("isSDK", true);
        intent.putExtra("userId", userId);
        host.startActivity(intent);
    }

    public void startWithUserIdAndMessage(Activity host, String userId, String msgId, int msgType) throws IllegalArgumentException {
        if (host == null) {
            throw new IllegalArgumentException("Host is null!");
        }
        if (this.isEmpty(userId)) {
            throw new IllegalArgumentException("User id is empty!");
        }
        // With no message id, this falls back to a plain user-id start, and msgType is dropped.
        if (this.isEmpty(msgId)) {
            startWithUserId(host, userId);
        } else {
            prepareAppContext(host);
            Intent intent = new Intent(host.getBaseContext(), LoginActivity.class);
            intent.putExtra("isSDK", true);
            intent.putExtra("userId", userId);
            intent.putExtra("msgId", msgId);
            intent.putExtra("msgType", msgType);
            host.startActivity(intent);
        }
    }

    public void setShareRequestHandler(ShareRequestHandler shareHandler){
        mShareHandler = shareHandler;
    }

    public ShareRequestHandler getShareRequestHandler(){
        return mShareHandler;
    }

    private void prepareAppContext(Activity host) {
        // When no CloudApplication instance exists, one is constructed and onCreate is called by
        // hand so preferences, the image loader and crash handling are set up before LoginActivity
        // runs.
        if (CloudApplication.getInstance() == null) {
            CloudApplication app = new CloudApplication();
            app.onCreate();
        }
    }

    private boolean isEmpty(String str) {
        return str == null || "".equals(str);
    }
    public void setIsDebug(boolean isDebug) {
        // Sets the debug flag and the base server together. Because CloudApplication.onCreate
        // reads the flag, it only affects crash-handler setup for an application created after
        // this call.
        if(isDebug) {
            Requests.DEBUG_ENABLED = true;
            Requests.mServer = "https://test.exam-cloud.example";
        } else {
            Requests.DEBUG_ENABLED = false;
            Requests.mServer = "https://www.exam-cloud.example";
        }
    }
}
