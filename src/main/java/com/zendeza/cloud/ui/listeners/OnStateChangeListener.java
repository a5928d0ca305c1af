/*
 * Callbacks for the pen connection lifecycle: initialization, connection, disconnection,
 * connection failure and failure to start the background communication service.
 */
package com.zendeza.cloud.ui.listeners;

public interface OnStateChangeListener {

    /**
     * 笔初始化完毕
     */
    void onPenInitComplete();

    /**
     * 成功连接上笔
     */
    void onConnected();

    /**
     * 和笔的通信断开
     */
    void onDisconnected();

    /**
     * 无法连接上笔
     */
    void onConnectFail();

    /**
     * 打开通信服务后台服务失败
     */
    void onServiceFail();
}
