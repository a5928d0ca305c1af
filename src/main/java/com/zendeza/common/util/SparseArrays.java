/*
 * SparseArray factory plus an emptiness check for SparseIntArray that treats null as empty.
 */
package com.zendeza.common.util;

import android.util.SparseArray;
import android.util.SparseIntArray;

public class SparseArrays {

    public static <E> SparseArray<E> newSparseArray() {
        return new SparseArray<E>();
    }

    /** True for null or an array with no entries. */
    public static boolean isEmpty(SparseIntArray array) {
        return array == null || array.size() == 0;
    }
}
