/*
 * Base64-encodes bytes with Android's DEFAULT flags, then strips the line breaks that mode
 * inserts, giving a single-line string.
 */
package com.zendeza.cloud.util;

public class CloudBase64
{
    public static String encodeToString(byte[] input)
    {
        return android.util.Base64.encodeToString(input, android.util.Base64.DEFAULT).replaceAll("\n", "");
    }
}
