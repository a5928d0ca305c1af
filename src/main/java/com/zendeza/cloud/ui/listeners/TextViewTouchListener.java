/*
 * Consumes a press that lands inside the view and performs a click on any release inside it. Other
 * actions, and touches outside the bounds, return false and are left to the view's own handling.
 */
package com.zendeza.cloud.ui.listeners;

import android.view.MotionEvent;
import android.view.View;

public class TextViewTouchListener implements View.OnTouchListener {

    /**
     * The last touch position in screen coordinates, overwritten by each isTouchIn call.
     */
    private float touchX = 0f;
    private float touchY = 0f;

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // A press inside is consumed so that the rest of the gesture, including the release, is
        // delivered to this listener.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            if (isTouchIn(v, event)) {
                return true;
            }
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            if (isTouchIn(v, event)) {
                v.performClick();
                return true;
            }
        }
        return false;
    }

    /**
     * 触摸事件点是否在View区域内
     *
     * @param view  目标View
     * @param event 触摸事件
     * @return true在触摸区域内
     */
    public boolean isTouchIn(View view, MotionEvent event) {
        // Compares raw screen coordinates with getLocationOnScreen, so parent offsets and
        // scrolling do not matter. The bounds are exclusive: for a view at x 100 with width 50, x
        // 100 and x 150 are outside and 101 to 149 are inside. A null or hidden view, or a null
        // event, gives false.
        boolean isClickView = false;
        if (view != null
                && view.getVisibility() == View.VISIBLE
                && event != null) {
            touchX = event.getRawX();
            touchY = event.getRawY();

            int[] leftTop = {0, 0};

            //获取View的坐标
            view.getLocationOnScreen(leftTop);

            //判断是否在View的区域
            if (touchX > leftTop[0] && touchX < leftTop[0] + view.getWidth()
                    && touchY > leftTop[1] && touchY < leftTop[1] + view.getHeight()) {
                isClickView = true;
            }
        }
        return isClickView;
    }

}
