/*
 * Factory shortcuts for lists plus a null-tolerant emptiness check.
 */
package com.zendeza.common.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;

public class Lists {

    public static <E> ArrayList<E> newArrayList() {
        return new ArrayList<E>();
    }

    /**
     * Reserves room for initialCapacity elements; the list still starts empty.
     */
    public static <E> ArrayList<E> newArrayList(int initialCapacity) {
        return new ArrayList<E>(initialCapacity);
    }

    public static <E> LinkedList<E> newLinkedList() {
        return new LinkedList<E>();
    }

    /** True for null or an empty collection. */
    public static boolean isEmpty(Collection<?> collection) {
        // Lets callers skip a separate null check before looking at the size.
        return collection == null || collection.isEmpty();
    }
}
