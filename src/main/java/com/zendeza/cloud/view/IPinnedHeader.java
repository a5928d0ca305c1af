package com.zendeza.cloud.view;

import android.view.View;

public interface IPinnedHeader {
	/**
	 * Possible values returned by getPinnedHeaderState.
	 */
	int PINNED_HEADER_GONE = 0;
	int PINNED_HEADER_VISIBLE = 1;
	int PINNED_HEADER_PUSHED_UP = 2;
	
	/**
	 * 配置固定header的样式
	 * @param header
	 * @param position 当前位置
	 */
	void configurePinnedHeader(View header, int position);
	
	/**
	 * 返回头部的状态
	 * @param position 当前位置
	 */
	int getPinnedHeaderState(int position);
}
