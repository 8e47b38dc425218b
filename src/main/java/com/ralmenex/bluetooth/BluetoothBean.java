package com.ralmenex.bluetooth;

/**
 * One Bluetooth device as JS reads it; uuid holds the device address.
 */
public class BluetoothBean {

    private String name;
    private int connect;
    private String uuid;

    public BluetoothBean(String name, int connect, String uuid) {
        this.name = name;
        this.connect = connect;
        this.uuid = uuid;
    }

    public String getName() {
        return name;
    }

    public int getConnect() {
        return connect;
    }

    public void setConnect(int connect) {
        this.connect = connect;
    }

    public String getUuid() {
        return uuid;
    }
}
