/*
 * Checked text view that always counts as focused, so a single-line marquee keeps scrolling even
 * when another view holds real focus. Each constructor simply forwards to the matching
 * CheckedTextView constructor.
 */
package com.zendeza.cloud.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;

/**
 * 自动滚动的{@link android.widget.CheckedTextView}.
 * <p>
 * {@link #isFocused()} 始终返回 true, 使单行长文本可以自动滚动.
 * </p>
 * 
 */
public class AutoScrollCheckedTextView extends android.widget.CheckedTextView {

    public AutoScrollCheckedTextView(Context context) {
        super(context);
    }

    public AutoScrollCheckedTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AutoScrollCheckedTextView(Context context, AttributeSet attrs,
            int defStyle) {
        super(context, attrs, defStyle);
    }
    
    /**
     * The four-argument parent constructor exists only from API 21, so this one must not be used
     * on older devices.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public AutoScrollCheckedTextView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * Marquee still needs single-line text and marquee ellipsizing set on the view; this override
     * only supplies the focus condition.
     */
    @Override
    public boolean isFocused() {
        return true;
    }
}
