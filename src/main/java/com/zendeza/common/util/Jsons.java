/*
 * Treats a null JSONArray the same as an empty one.
 */
package com.zendeza.common.util;

import org.json.JSONArray;

public class Jsons {

    /** True for null or an array with no elements. */
    public static boolean isEmpty(JSONArray array) {
        return array == null || array.length() == 0;
    }
}
