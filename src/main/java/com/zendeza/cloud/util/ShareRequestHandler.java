package com.zendeza.cloud.util;

/**
 * Share handler that the host app hands to CloudSdk.setShareRequestHandler; CloudSdk keeps it and
 * returns it from getShareRequestHandler.
 */
public interface ShareRequestHandler {
}
