package com.ralmenex.utils;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.ActivityCompat;

import com.ralmenex.MainApplication;
import com.ralmenex.bluetooth.BluetoothBean;

import java.util.ArrayList;
import java.util.List;

/**
 * Bluetooth look-ups shared by the printer and scale modules.
 */
@SuppressLint("MissingPermission")
public class PrinterUtil {

    /**
     * Same request code PrintModule.getBTDeviceList uses for its Bluetooth permission.
     */
    private static final int BLUETOOTH_PERMISSION_CODE = 98;

    public static BluetoothAdapter getBlueToothAdapter() {
        BluetoothManager bluetoothManager = (BluetoothManager) MainApplication.getInstance().getSystemService(Context.BLUETOOTH_SERVICE);
        return bluetoothManager.getAdapter();
    }

    /**
     * Null without an adapter or for an address that is not a valid Bluetooth address.
     */
    public static BluetoothDevice getDeviceById(String address) {
        BluetoothAdapter adapter = getBlueToothAdapter();
        if (adapter == null || !BluetoothAdapter.checkBluetoothAddress(address)) {
            return null;
        }
        return adapter.getRemoteDevice(address);
    }

    public static String getDeviceName(BluetoothDevice device) {
        if (device == null) {
            return null;
        }
        return device.getName();
    }

    /**
     * The bonded devices: with printers true those of major class imaging, else all the others.
     * On API 31 and up without BLUETOOTH_CONNECT it asks for it and lists nothing.
     */
    public static List<BluetoothBean> getBTDeviceList(boolean printers, Activity activity) {
        List<BluetoothBean> list = new ArrayList<>();
        BluetoothAdapter adapter = getBlueToothAdapter();
        if (adapter == null || !adapter.isEnabled()) {
            return list;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                && ActivityCompat.checkSelfPermission(activity, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.BLUETOOTH_CONNECT}, BLUETOOTH_PERMISSION_CODE);
            return list;
        }
        for (BluetoothDevice device : adapter.getBondedDevices()) {
            BluetoothClass deviceClass = device.getBluetoothClass();
            boolean imaging = deviceClass != null && BluetoothClass.Device.Major.IMAGING == deviceClass.getMajorDeviceClass();
            if (imaging == printers) {
                list.add(new BluetoothBean(device.getName(), 0, device.getAddress()));
            }
        }
        return list;
    }
}
