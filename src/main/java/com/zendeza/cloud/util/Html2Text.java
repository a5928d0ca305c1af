/*
 * An instance method with no state: callers create an object and call getText, which relies on the
 * platform's Html parser, and trim then drops whitespace left at the edges.
 */
package com.zendeza.cloud.util;

import android.text.Html;

/**
 * HTML to plain text: tags are dropped, entities decoded and images left out.
 */
public class Html2Text {

    /** Null or empty HTML gives "". */
    public String getText(String html) {
        if (html == null || html.length() == 0) {
            return "";
        }
        // fromHtml stands an object-replacement character in for each image.
        return Html.fromHtml(html).toString().replace("\uFFFC", "").trim();
    }
}
