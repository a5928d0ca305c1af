/*
 * HashMap factories, including a builder that fills one map through chained put calls.
 */
package com.zendeza.common.util;

import java.util.HashMap;

public class Maps {

    public static <K, V> HashMap<K, V> newHashMap() {
        return new HashMap<K, V>();
    }

    public static <K, V> HashMapBuilder<K, V> hashMapBuilder() {
        return new HashMapBuilder<K, V>();
    }

    /** Fills a HashMap by chained put calls. */
    public static class HashMapBuilder<K, V> {

        private final HashMap<K, V> mMap = new HashMap<K, V>();

        /**
         * A repeated key replaces the earlier value, as in HashMap.
         */
        public HashMapBuilder<K, V> put(K key, V value) {
            mMap.put(key, value);
            return this;
        }

        /**
         * Returns the builder's own map rather than a copy, so later put calls still change it.
         */
        public HashMap<K, V> build() {
            return mMap;
        }
    }
}
