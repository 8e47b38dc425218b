package com.ralmenex.print.manager;

/**
 * Receives connection changes; onConnect is overloaded, with and without a message.
 */
public interface  IDeviceListener {

    /**
     * 连接状态
     *
     * @param status
     * @param msg
     */
    void onConnect(int status, String msg);

    /**
     * 连接更新
     *
     * @param status
     */
    void onConnectUpdate(int status);

    /**
     * 连接状态更新
     *
     * @param status
     */
    void onConnect(int status);
}
