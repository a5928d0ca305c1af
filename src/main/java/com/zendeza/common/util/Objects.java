/*
 * Null-safe equals and hashCode helpers; two nulls are equal and null hashes to 0.
 */
package com.zendeza.common.util;

/**
 * Null-safe equals and hashCode.
 */
public class Objects {

    public static boolean equals(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }

    public static int hashCode(Object o) {
        return o == null ? 0 : o.hashCode();
    }
}
