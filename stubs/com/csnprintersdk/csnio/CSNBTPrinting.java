package com.csnprintersdk.csnio;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.content.Context;

import com.csnprintersdk.csnio.csnbase.CSNIOCallBack;

import java.io.IOException;
import java.io.OutputStream;
import java.util.UUID;

/**
 * Stand-in for the Bluetooth connection of the second Bluetooth printer SDK: an RFCOMM (serial
 * port profile) socket to the device with the given address.
 */
public class CSNBTPrinting {

    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    private CSNIOCallBack callBack;
    private BluetoothSocket socket;
    private OutputStream out;

    public void SetCallBack(CSNIOCallBack callBack) {
        this.callBack = callBack;
    }

    public synchronized boolean Open(String address, Context context) {
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothDevice device = manager.getAdapter().getRemoteDevice(address);
        try {
            socket = device.createRfcommSocketToServiceRecord(SPP_UUID);
            socket.connect();
            out = socket.getOutputStream();
        } catch (IOException e) {
            closeSocket();
            if (callBack != null) callBack.OnOpenFailed();
            return false;
        }
        if (callBack != null) callBack.OnOpen();
        return true;
    }

    public synchronized void Close() {
        if (socket == null) {
            return;
        }
        closeSocket();
        if (callBack != null) callBack.OnClose();
    }

    private void closeSocket() {
        try {
            if (socket != null) socket.close();
        } catch (IOException ignored) {
            // already gone
        }
        socket = null;
        out = null;
    }

    synchronized boolean isOpened() {
        return socket != null && socket.isConnected();
    }

    /** Returns the count written, or -1 when the connection is closed or breaks. */
    public synchronized int Write(byte[] buffer, int offset, int count) {
        if (out == null) {
            return -1;
        }
        try {
            out.write(buffer, offset, count);
            out.flush();
            return count;
        } catch (IOException e) {
            Close();
            return -1;
        }
    }
}
