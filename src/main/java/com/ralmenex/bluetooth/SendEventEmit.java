/*
 * Single-method callback that takes a list of BluetoothBean objects.
 */
package com.ralmenex.bluetooth;

import java.util.List;

public interface SendEventEmit {
    void sendEvent(List<BluetoothBean> list);
}
