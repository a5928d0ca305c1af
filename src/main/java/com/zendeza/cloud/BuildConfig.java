package com.zendeza.cloud;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.zendeza.cloud";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "offcial";
    public static final int VERSION_CODE = 20;
    public static final String VERSION_NAME = "2.0.0";
}
