/*
 * Sets a single line, marquee ellipsizing and an endless repeat limit in the constructor.
 * isFocused is overridden so that the marquee runs without real focus.
 */
package com.zendeza.cloud.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * One-line TextView whose text, when too long, scrolls on without end (marquee), focused or not.
 */
public class ScrollForeverTextView extends TextView {

    public ScrollForeverTextView(Context context) {
        this(context, null);
    }

    public ScrollForeverTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setSingleLine(true);
        setEllipsize(TextUtils.TruncateAt.MARQUEE);
        // -1 means the marquee repeats forever.
        setMarqueeRepeatLimit(-1);
    }

    /**
     * A marquee runs only in a focused view; this one always says it is.
     */
    @Override
    public boolean isFocused() {
        return true;
    }
}
