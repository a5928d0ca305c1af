/*
 * Holds four custom permission names as string constants, grouped under the nested permission
 * class.
 */
package com.zendeza.cloud;

public final class Manifest {
    public static final class permission {
        public static final String Activity="com.zendeza.cloud.sdk.Activity";
        public static final String Provider="com.zendeza.cloud.sdk.Provider";
        public static final String Receiver="com.zendeza.cloud.sdk.Receiver";
        public static final String Service="com.zendeza.cloud.sdk.Service";
    }
}
