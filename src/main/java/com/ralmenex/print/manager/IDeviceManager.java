/*
 * Contract for a device manager: connect with an untyped parameter object, disconnect, read the
 * status synchronously before long work, register a listener for connection updates, and release
 * resources through closeDevice.
 */
package com.ralmenex.print.manager;

public interface  IDeviceManager {
    String ACTION_DEVICE_FOUND = "com.zhiyi.cxm.caixm.base.deivce.found";
    String BUNDLE_DEVICE_NAME = "device_name";

    /**
     * 连接设备
     * @param params
     */
    void connectDevice(Object params);

    /**
     * 断开设备
     */
    void disconnectDevice();

    /**
     * 获取设备状态
     * 同步，用于耗时任务之前执行校验
     * @return
     */
    int getDeviceStatus(boolean forceActiveCheck);

    /**
     * 外部设置listener用于更新连接设备状态
     *
     * @param deviceListener
     */
    void setDeviceListener(IDeviceListener deviceListener);

    /**
     * 关闭设备相关资源
     */
    void closeDevice();
}
