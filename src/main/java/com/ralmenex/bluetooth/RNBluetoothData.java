package com.ralmenex.bluetooth;

import java.util.List;

/**
 * The device list sent to JS as {"data": [...]}.
 */
public class RNBluetoothData {

    private List<BluetoothBean> data;

    public List<BluetoothBean> getData() {
        return data;
    }

    public void setData(List<BluetoothBean> data) {
        this.data = data;
    }
}
