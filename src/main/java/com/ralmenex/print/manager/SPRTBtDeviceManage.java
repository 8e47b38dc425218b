/*
 * Manages one Bluetooth printer through the PrinterInstance SDK. connect looks up a bonded device
 * by address and builds a printer instance, then on a worker thread probes its status, reopens the
 * connection once if it is not ready, and reports a result to the listener. Callers, the worker
 * thread and a main-looper handler share device, printer, isConnected and isRequestConnecting;
 * that last flag makes a second connect fail until the first has reported. getStatus answers from
 * the cached isConnected flag unless told to query the printer, and getDefaultPrinter wraps the
 * current instance in a LocalPrinter.
 */
package com.ralmenex.print.manager;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import androidx.core.app.ActivityCompat;

import com.ralmenex.MainApplication;
import com.ralmenex.print.entity.LocalPrinter;
import com.printer.sdk.PrinterConstants;
import com.printer.sdk.PrinterInstance;
import com.zhiyi.cxm.util.LogUtil;
import com.zhiyi.cxm.util.ThreadUtil;

import java.util.Set;

public class SPRTBtDeviceManage implements LocalPrinterManage {

    private static final String TAG = "SPRTBtDeviceManage";

    private static final String BLUETOOTH_CONNECT = "android.permission.BLUETOOTH_CONNECT";

    /**
     * Sentinel from getRealPrinterStatus when the SDK query throws; it is kept apart from -1 so a
     * failed query does not overwrite isConnected.
     */
    private static final int PRINTER_STATUS_EXCEPTION = -999;

    private BluetoothDevice device;
    private PrinterInstance printer;
    private LocalPrinter myPrinter;
    /**
     * Cached connection flag, written by getStatus(true), by connect and by the handler's connect
     * messages; getStatus(false) returns 0 straight from it.
     */
    private boolean isConnected;
    /**
     * Set at the start of connect and cleared when a result is delivered; while it is true,
     * further connect calls fail at once.
     */
    private boolean isRequestConnecting = false;

    @Override
    public LocalPrinter getDefaultPrinter() {
        // Null when nothing has been connected yet, or after disconnect or a failed device lookup
        // cleared the instance.
        if (null == printer) return null;
        // Double-checked lazy creation. The wrapper is built again whenever connect has replaced
        // the printer instance.
        if (null == myPrinter || printer != myPrinter.getPrinter()) {
            synchronized (this) {
                if (null == myPrinter || printer != myPrinter.getPrinter()) {
                    myPrinter = new LocalPrinter(printer);
                    // Falls back to a default display name when the wrapper reports none.
                    if (TextUtils.isEmpty(myPrinter.getName())) myPrinter.setName("蓝牙打印机");
                }
            }
        }
        return myPrinter;
    }

    @Override
    public synchronized int getStatus(boolean forceActiveCheck) {
        // Forced check: the printer is queried and the cache follows the answer (true only for 0),
        // except when the query threw; then the cache is left alone and -999 goes back to the
        // caller.
        if (forceActiveCheck) {
            //强制更新缓存状态
            int connectStatus = getRealPrinterStatus();
            if (PRINTER_STATUS_EXCEPTION != connectStatus) {
                //强制更新
                isConnected = connectStatus == 0;
            }
            return connectStatus;
        }
        // Unforced check: a cached true returns 0 without touching the printer; otherwise the
        // printer is queried and a thrown query is reported as -1. Example: with isConnected false
        // and the SDK returning -2, the caller gets -2.
        if (!isConnected) {
            //尝试获取缓存状态
            int connectStatus = getRealPrinterStatus();
            if (PRINTER_STATUS_EXCEPTION == connectStatus) connectStatus = -1;
            return connectStatus;
        } else {
            return 0;
        }
    }

    /**
     * Returns -1 when there is no printer, the SDK's status code when the query succeeds, and -999
     * when it throws.
     */
    private int getRealPrinterStatus() {
        int connectStatus = -1;
        try {
            if (null != printer) connectStatus = printer.getCurrentStatus();//获取当前打印机状态
        } catch (Exception e) {
            LogUtil.e(TAG, "getCurrentStatus error.", e);
            connectStatus = PRINTER_STATUS_EXCEPTION;
        }
        return connectStatus;
    }

    @Override
    public void disconnect() {
        // Closes the SDK connection before dropping the references, so the next connect starts
        // with a fresh device lookup.
        if (null != printer) printer.closeConnection();
        printer = null;
        device = null;
        isConnected = false;
    }

    @Override
    public synchronized void connect(String printerAddress, DeviceConnectionListener listener) {
        // Guard against overlapping connects; the caller is told on the UI thread and the attempt
        // already running is left untouched.
        if (isRequestConnecting) {
            runOnUiThread(() -> listener.onConnectResult(DeviceConnectionListener.RESULT_FAIL, "正在连接设备！"));
            return;
        }
        isRequestConnecting = true;
        // The device is looked up only while none is cached; later connects reuse it, whatever
        // printerAddress they pass, until disconnect or a NODEVICE message clears it.
        if (null == device) {
            device = doDiscovery(printerAddress);
            if (null != device)
                printer = PrinterInstance.getPrinterInstance(device, mHandler);
        }
        // Reached when Bluetooth was unavailable or no bonded device matched; the flag is cleared
        // on the UI thread together with the callback.
        if (null == printer) {
            //未找到连接设备
            runOnUiThread(() -> {
                        listener.onConnectResult(DeviceConnectionListener.RESULT_FAIL, "未找到蓝牙打印设备，请重试！");
                        isRequestConnecting = false;
                    }
            );
            return;
        }
        //已找到连接设备，先刷新状态，不可用时重新连接一次
        runOnAsyncThread(() -> {
            // Runs on a worker thread; getStatus is synchronized, so this waits for any other
            // holder of the lock, and the forced check refreshes isConnected.
            int connectStatus = getStatus(true);
            // Any non-zero status, including -999, triggers one reconnect: the old instance is
            // closed, a new one is built for the same device and opened, a thrown open is only
            // logged, and a second forced read decides the result.
            if (0 != connectStatus) {
                LogUtil.d(TAG, "Connect status cache reset, connectStatus: " + connectStatus);
                //出现不可用情况，重置缓存设备为打印机
                if (null != printer) printer.closeConnection();
                printer = PrinterInstance.getPrinterInstance(device, mHandler);
                try {
                    isConnected = printer.openConnection();
                } catch (Exception e) {
                    LogUtil.e(TAG, "openConnection fail.", e);
                }
                LogUtil.d(TAG, "Connect result: " + isConnected);
                connectStatus = getStatus(true);
                LogUtil.d(TAG, "Connect connectStatus: " + connectStatus);
            }
            // Maps the final status to a result: out of paper and lid open fail, low paper still
            // counts as success, 0 initialises the printer and succeeds, and anything else, such
            // as -1 or -999, fails. Each branch clears isRequestConnecting, and these callbacks
            // run on the worker thread, unlike the early failures above.
            if (DeviceConnectStatus.OUT_PAPER == connectStatus) {
                listener.onConnectResult(DeviceConnectionListener.RESULT_FAIL, "纸张不足或找不到设备！");
                isRequestConnecting = false;
            } else if (DeviceConnectStatus.CAP_OPEN == connectStatus) {
                listener.onConnectResult(DeviceConnectionListener.RESULT_FAIL, "盖子未盖好！");
                isRequestConnecting = false;
            } else if (DeviceConnectStatus.TIP_OUT_PAGER == connectStatus) {
                listener.onConnectResult(DeviceConnectionListener.RESULT_SUCCESS, "纸快用完了，请注意加纸！");
                isRequestConnecting = false;
            } else if (connectStatus == DeviceConnectStatus.SUCCESS) {
                LogUtil.d(TAG, "connect success.");
                printer.initPrinter();
                listener.onConnectResult(DeviceConnectionListener.RESULT_SUCCESS, "已连接到蓝牙设备！");
                isRequestConnecting = false;
            } else {
                LogUtil.e(TAG, "connect fail, unknown error..");
                listener.onConnectResult(DeviceConnectionListener.RESULT_FAIL, "未连接蓝牙设备，请重试！");
                isRequestConnecting = false;
            }
        });
    }

    //蓝牙打印机adapter
    BluetoothAdapter getBlueToothAdapter() {
        //initial bluetoothAdapter
        BluetoothManager bluetoothManager = (BluetoothManager) MainApplication.getInstance().getSystemService(Context.BLUETOOTH_SERVICE);
        return bluetoothManager.getAdapter();
    }

    /**
     * Searches bonded devices only, with no scan, and returns null when there is no adapter, when
     * BLUETOOTH_CONNECT is not granted on API levels above R, when Bluetooth is off, or when no
     * bonded address matches.
     */
    private BluetoothDevice doDiscovery(String printerAddress) {
        BluetoothAdapter blueToothAdapter = getBlueToothAdapter();
        if (blueToothAdapter == null) return null;
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.R) {
            if (ActivityCompat.checkSelfPermission(MainApplication.getInstance(), BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED)
                return null;
        }
        if (!blueToothAdapter.isEnabled()) return null;
        Set<BluetoothDevice> pairedDevices = blueToothAdapter.getBondedDevices();
        boolean hasGetDevice = false;
        BluetoothDevice mDevice = null;
        if (pairedDevices != null && pairedDevices.size() > 0) {
            for (BluetoothDevice device : pairedDevices) {
                // Exact string equality, so the letter case of printerAddress must match what
                // getAddress returns.
                if (printerAddress.equals(device.getAddress())) {
                    hasGetDevice = true;
                    mDevice = device;
                    break;
                }
            }
        }
        // A miss also drops any previous printer and clears the cache, so connect goes on to
        // report that no device was found.
        if (!hasGetDevice) {
            isConnected = false;
            printer = null;
        }
        return mDevice;
    }

    @SuppressLint({"MissingPermission"})
    private Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            LogUtil.d(TAG, "msg.state: " + msg.what);
            switch (msg.what) {
                case PrinterConstants.Connect.SUCCESS:
                    isConnected = true;
                    LogUtil.d(TAG, "连接打印机成功");
                    break;
                case PrinterConstants.Connect.FAILED:
                    isConnected = false;
                    break;
                case PrinterConstants.Connect.CLOSED:
                    isConnected = false;
                    break;
                case PrinterConstants.Connect.NODEVICE:
                    // NODEVICE also forgets the device, so the next connect looks it up again by
                    // address.
                    device = null;
                    isConnected = false;
                    LogUtil.d(TAG, "没找到打打印机");
                    break;
            }

        }
    };

    private void runOnUiThread(Runnable runnable) {
        ThreadUtil.getInstance().runOnUiThread(runnable);
    }

    private void runOnAsyncThread(Runnable runnable) {
        ThreadUtil.getInstance().execute(runnable);
    }
}
