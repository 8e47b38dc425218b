/*
 * Owns the binding to the printer AIDL service and the last known status. The constructor starts
 * an asynchronous bind through the application instance and then pauses 300 ms. printService stays
 * null until onServiceConnected runs; that callback stores the proxy, initialises the printer,
 * reads its state and notifies any listener. deviceStatus holds either a DeviceManagerStatus
 * connection code or a printer state code from updatePrinterState, and getDeviceStatus can refresh
 * it on demand.
 */
package com.ralmenex.print.sunmi;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.SystemClock;
import android.util.Log;

import com.ralmenex.MainApplication;
import com.ralmenex.print.manager.DeviceManagerStatus;
import com.ralmenex.print.manager.IDeviceListener;
import com.ralmenex.print.manager.IDeviceManager;

import woyou.aidlservice.jiuiv5.IWoyouService;

public class SunmiDeviceManager implements IDeviceManager {

    private static final String TAG = SunmiDeviceManager.class.getSimpleName();

    private IWoyouService printService;

    private IDeviceListener deviceListener;

    private int deviceStatus = DeviceManagerStatus.CONNECT_FAILED;

    public SunmiDeviceManager() {
        setDeviceListener(deviceListener);
        Intent intent = new Intent();
        intent.setPackage("woyou.aidlservice.jiuiv5");
        intent.setAction("woyou.aidlservice.jiuiv5.IWoyouService");
        MainApplication.getInstance().bindService(intent, connection, Context.BIND_AUTO_CREATE);
        SystemClock.sleep(300);
    }

    private ServiceConnection connection = new ServiceConnection() {

        /**
         * Initializes the printer once the service is bound.
         */
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Set first, so if printerInit throws, updatePrinterState is skipped and the stored
            // status stays CONNECT_SUCCESS. The listener is still told that the connection
            // succeeded.
            deviceStatus = DeviceManagerStatus.CONNECT_SUCCESS;
            printService = IWoyouService.Stub.asInterface(service);
            try {
                printService.printerInit(null);
                deviceStatus = printService.updatePrinterState();
            } catch (RemoteException e) {
                Log.e(TAG, "printerInit fail. ", e);
            }
            if (deviceListener != null)
                deviceListener.onConnect(DeviceManagerStatus.CONNECT_SUCCESS);
        }

        /**
         * Called when the connection with the service has been unexpectedly lost.
         */
        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Clearing the proxy stops getDeviceStatus from querying the service, so it returns
            // CONNECT_FAILED until the service connects again.
            printService = null;
            deviceStatus = DeviceManagerStatus.CONNECT_FAILED;
            if (deviceListener != null)
                deviceListener.onConnect(DeviceManagerStatus.CONNECT_FAILED);
        }
    };

    public IWoyouService getPrintService() {
        return printService;
    }


    @Override
    public void connectDevice(Object device) {

    }

    @Override
    public void disconnectDevice() {

    }

    /**
     * With isRefresh false the cached value is returned. On a RemoteException the previous value
     * is kept.
     */
    @Override
    public int getDeviceStatus(boolean isRefresh) {

        // the service may not be bound yet
        if (isRefresh && printService != null) {
            try {
                deviceStatus = printService.updatePrinterState();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

        return deviceStatus;
    }


    @Override
    public void setDeviceListener(IDeviceListener deviceListener) {
        this.deviceListener = deviceListener;
    }

    @Override
    public void closeDevice() {
        // Unbinds through the same application instance that was used to bind.
        MainApplication.getInstance().unbindService(connection);
        connection = null;
    }
}
