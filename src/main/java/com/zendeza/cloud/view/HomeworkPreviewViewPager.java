/*
 * ViewPager that takes clearly horizontal drags away from its children; setScrollable can switch
 * paging off.
 */
package com.zendeza.cloud.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

public class HomeworkPreviewViewPager extends ViewPager {

	private float startX, startY; // 触摸时的起始位置
	private boolean scrollable = true; // 页面是否可滑动

	public HomeworkPreviewViewPager(Context context) {
		super(context);
	}

	public HomeworkPreviewViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		ViewConfiguration conf = ViewConfiguration.get(getContext());
		int slop = conf.getScaledTouchSlop();
		switch (event.getAction()) {

		case MotionEvent.ACTION_DOWN:

			startX = event.getX();
			startY = event.getY();
			break;

		case MotionEvent.ACTION_MOVE:

			float x = event.getX() - startX;
			float y = event.getY() - startY;

			// A move counts as a horizontal drag when its x distance beats both its y distance and
			// the touch slop, for example dx 20 and dy 5 with slop 8. super still sees the event
			// so it can track the drag, and the pager intercepts even when scrollable is false.
			if (Math.abs(x) > Math.abs(y) && Math.abs(x) > slop) {

				super.onInterceptTouchEvent(event);
				return true;
			}
			break;

		}
		return scrollable && super.onInterceptTouchEvent(event);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		try {
			// When paging is off, the event is consumed without reaching ViewPager. Exceptions
			// thrown by ViewPager are logged, and the event is reported as unhandled.
			return !scrollable || super.onTouchEvent(ev);

		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	// ////////////////////////////////////////////////////
	// GETTER/SETTER ///
	// ////////////////////////////////////////////////////

	public boolean isScrollable() {
		return scrollable;
	}

	public void setScrollable(boolean scrollable) {
		this.scrollable = scrollable;
	}
}
