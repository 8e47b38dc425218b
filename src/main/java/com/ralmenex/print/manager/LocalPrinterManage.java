/*
 * Contract for a local printer backend: it exposes the current printer, reports status as a code
 * compared against DeviceConnectStatus, and connects by printer address, with the outcome
 * delivered later through DeviceConnectionListener rather than returned.
 */
package com.ralmenex.print.manager;

import androidx.annotation.IntDef;
import androidx.annotation.NonNull;

import com.ralmenex.print.entity.LocalPrinter;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public interface LocalPrinterManage {
    /**
     * 获取当前打印机
     *
     * @return
     */
    LocalPrinter getDefaultPrinter();

    /**
     * 查看打印机状态
     *
     * @param forceActiveCheck 是否强制校验
     * @return SPRTBtDeviceManage: 当校验打印机在线、就绪时，会变更为connect状态
     */
    int getStatus(boolean forceActiveCheck);

    /**
     * 取消连接
     */
    void disconnect();

    /**
     * 连接当前打印机
     *
     * @param printerAddress 打印机地址
     * @param listener
     */
    void connect(String printerAddress, @NonNull DeviceConnectionListener listener);

    /**
     * Receives the outcome of connect, where code is one of the four RESULT_ constants and msg is
     * text describing the outcome.
     */
    interface DeviceConnectionListener {
        @DeviceConnectionResult int RESULT_SUCCESS = 0;
        @DeviceConnectionResult int RESULT_REQUESTING = 1;
        @DeviceConnectionResult int RESULT_STOP_DISCOVERY = 2;
        @DeviceConnectionResult int RESULT_FAIL = 3;

        /**
         * A source-retained IntDef, so lint checks that result codes come from these constants, at
         * no runtime cost.
         */
        @IntDef(value = {RESULT_SUCCESS, RESULT_REQUESTING, RESULT_STOP_DISCOVERY, RESULT_FAIL})
        @Retention(RetentionPolicy.SOURCE)
        @interface DeviceConnectionResult {
        }

        void onConnectResult(@DeviceConnectionResult int code, String msg);
    }

    /**
     * Codes that getStatus results are compared against; zero is ready and each negative value
     * names a condition.
     */
    interface DeviceConnectStatus {
        int SUCCESS = 0;
        int UN_CONNECT = -1;
        /**
         * 缺纸
         */
        int OUT_PAPER = -2;
        /**
         * 撕纸提示
         */
        int TIP_OUT_PAGER = -3;
        int CAP_OPEN = -4;
    }
}
