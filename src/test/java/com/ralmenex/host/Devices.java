/*
 * Gives tests a remote device from the adapter whose shadow reports the chosen name and class
 * value, so code that picks devices by class can be exercised.
 */
package com.ralmenex.host;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.os.Parcel;

/** Test helper: a device of Robolectric's Bluetooth, with the name and class it reports. */
public class Devices {

    public static BluetoothDevice device(BluetoothAdapter adapter, String address, String name, int deviceClass) {
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        Parcel parcel = Parcel.obtain();
        parcel.writeInt(deviceClass);
        // Rewinding to 0 makes CREATOR read back the int just written.
        parcel.setDataPosition(0);
        shadowOf(device).setBluetoothClass(BluetoothClass.CREATOR.createFromParcel(parcel));
        return device;
    }
}
