/*
 * Adapts BluetoothWeightScaleService to IScaleService and forwards its results to React Native
 * JavaScript. The Bluetooth service posts BluetoothMessage objects to a main-looper Handler
 * defined here. That Handler turns state changes and errors into onScaleStatusNotify events and
 * parsed weights into onScaleValueNotify events, using the static ScaleModule context. Calls from
 * ScaleModule are passed straight through, except that starting to read is moved to a worker
 * thread.
 */
package com.ralmenex.scale.impl;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.ralmenex.MainApplication;
import com.ralmenex.entity.BluetoothMessage;
import com.ralmenex.scale.IScaleService;
import com.ralmenex.scale.ScaleModule;
import com.zhiyi.cxm.util.ThreadUtil;

public class DefaultScaleService implements IScaleService {
    private static final String TAG = "DefaultScaleService";

    private final BluetoothWeightScaleService btService;
    /**
     * Runs on the main thread; messages whose obj is not a BluetoothMessage are ignored.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.obj instanceof BluetoothMessage) {
                BluetoothMessage bluetoothMsg = (BluetoothMessage) msg.obj;

                switch (bluetoothMsg.type) {
                    case BluetoothWeightScaleService.MessageType.STATE_CHANGE:
                        // 处理状态变化
                        switch (bluetoothMsg.state) {
                            // Each connection state maps to a fixed status text; any other state
                            // emits nothing.
                            case BluetoothWeightScaleService.STATE_NONE:
                                updateUI("未连接");
                                break;
                            case BluetoothWeightScaleService.STATE_CONNECTING:
                                updateUI("正在连接...");
                                break;
                            case BluetoothWeightScaleService.STATE_CONNECTED:
                                updateUI("已连接");
                                break;
                        }
                        break;

                    case BluetoothWeightScaleService.MessageType.DATA_RECEIVED:
                        // An empty string from an unmatched chunk is still emitted; only null data
                        // is skipped.
                        if (bluetoothMsg.data != null) {
                            if (ScaleModule.reactContext != null) {
                                ScaleModule.reactContext
                                        .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                                        .emit("onScaleValueNotify", bluetoothMsg.data);
                            }
                        }
                        break;

                    case BluetoothWeightScaleService.MessageType.ERROR:
                        // Errors share the status event with the state texts, so JavaScript
                        // receives the error text as the new status.
                        updateUI(bluetoothMsg.message);
                        break;
                }
            }
        }
    };
    public DefaultScaleService( ) {
        // The Bluetooth service is built with this class's handler, so all of its notifications
        // arrive here.
        this.btService = new BluetoothWeightScaleService(MainApplication.getInstance(), mHandler);
    }

    @Override
    public void connectToDevice(String address) {

        // getRemoteDevice throws IllegalArgumentException for a malformed address; a missing
        // adapter only logs and emits no event.
        BluetoothAdapter btAdapter = ( (BluetoothManager)  MainApplication.getInstance().getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        if (btAdapter == null) {
            Log.e("BT", "蓝牙设备未找到");
            return;
        }
        btService.connectToDevice( btAdapter.getRemoteDevice(address));

    }

    /**
     * 更新接收数据开启状态，0 关闭，1 开启
     */
    @Override
    public void updateReceiveData(int receiveData) {
        // Values other than 0 and 1 are ignored.
        if (receiveData == 0) {
            btService.stopReading();
        } else if (receiveData == 1) {
            // startReading's connection check writes to the socket, so it runs off the caller's
            // thread; stopReading only clears fields and runs directly.
            ThreadUtil.getInstance().execute(new Runnable() {
                @Override
                public void run() {
                    btService.startReading();
                }
            });

        }
    }

    /**
     * 获取连接状态
     */
    @Override
    public boolean getConnectStatus() {
        return btService.isConnected();
    }

    /**
     * 获取数据接收状态
     */
    @Override
    public boolean getReadDataStatus() {
        return btService.isReading();
    }

    @Override
    public void disconnect() {
        btService.disconnect();
    }

    /**
     * 发送数据
     */

    public void sendData(byte[] data) {
        btService.sendData(data);
    }

    @Override
    public void release() {
        // 清理资源
        mHandler.removeCallbacksAndMessages(null);
        // Pending handler messages are dropped before disconnect, but the STATE_NONE message that
        // disconnect posts comes afterwards and is still delivered.
        disconnect();
    }

    private void updateUI(String message) {
        // Events are dropped while no React context has been stored.
        if (ScaleModule.reactContext != null) {
            ScaleModule.reactContext
                    .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                    .emit("onScaleStatusNotify", message);
        }
    }
}
