/*
 * Flags exercise IDs for deletion by exact match against two fixed ID strings.
 */
package com.zendeza.cloud.util;

public class PaperErrUtils
{
    public final static String TAG = "PaperErrUtils";

    /**
     * Any other value gives false; a null argument throws NullPointerException because equals is
     * called on it.
     */
    public static boolean isNeedDel(String exerciseIds)
    {
        boolean isNeedDel = false;

        if (exerciseIds.equals("9d67e4b7-5303-445c-9bcb-b8fdb3466017")
              || exerciseIds.equals("cdfbcec3-a708-422a-8b52-7b51d47528ac"))
        {
            isNeedDel = true;
        }

        return isNeedDel;
    }
}
