/*
 * Adds nothing to RelativeLayout; each constructor hands its arguments unchanged to the matching
 * RelativeLayout constructor.
 */
package com.zendeza.cloud.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class TabHeadView extends RelativeLayout {
    public TabHeadView(Context context) {
        super(context);
    }

    public TabHeadView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TabHeadView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * The four-argument RelativeLayout constructor exists only from Lollipop on, so earlier
     * versions must not call this one.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public TabHeadView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }
}
