/*
 * Turns a horizontal ViewPager into a vertical one and leaves its paging logic as it is. The page
 * transformer cancels each page's horizontal offset and applies the same fraction of the height
 * vertically. Touch events are rescaled with x and y swapped, so the ViewPager reads a vertical
 * drag as its own horizontal swipe.
 */
package com.zendeza.cloud.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * ViewPager that pages up and down: each page is moved from the horizontal slot the ViewPager
 * gives it to the vertical one, and touches are handed to the ViewPager with x and y swapped.
 */
public class VerticalViewPager extends ViewPager {

    public VerticalViewPager(Context context) {
        this(context, null);
    }

    public VerticalViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        // No overscroll edge effect is drawn at either end.
        setOverScrollMode(OVER_SCROLL_NEVER);
        setPageTransformer(true, new PageTransformer() {
            @Override
            public void transformPage(View page, float position) {
                // Undo the horizontal offset and move the page by the same fraction of the height.
                page.setTranslationX(page.getWidth() * -position);
                // Example: at position 0.5 on a 1080×1920 page, X is −540 and Y is 960, which puts
                // the page half a page below.
                page.setTranslationY(page.getHeight() * position);
            }
        });
    }

    private MotionEvent swapXY(MotionEvent event) {
        float width = getWidth();
        float height = getHeight();
        // Scales y across the width and x across the height, and changes the event in place; on a
        // 1000×2000 view a touch at (250, 1000) becomes (500, 500).
        event.setLocation(event.getY() / height * width, event.getX() / width * height);
        return event;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        boolean intercepted = super.onInterceptTouchEvent(swapXY(event));
        // The event goes on to the children with its own coordinates.
        swapXY(event);
        return intercepted;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The event is left swapped here, because the ViewPager consumes it.
        return super.onTouchEvent(swapXY(event));
    }
}
