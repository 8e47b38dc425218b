/*
 * Declares the operations a caller drives on a scale: connect by device id, switch data receiving,
 * query connection and reading status, disconnect and release.
 */
package com.ralmenex.scale;

public interface IScaleService {
    void connectToDevice(String deviceId);

    /*
     * 修改数据接收开启状态 ,0 关闭,1 开启
     */
    void updateReceiveData(int open);

    /**
     * 获取连接状态
     */
    boolean getConnectStatus();

    /**
     * 获取数据接收状态
     */
    boolean getReadDataStatus();

    /**
     * 断开连接
     */
    void disconnect();

    /**
     * 释放资源
     */
    void release();


}
