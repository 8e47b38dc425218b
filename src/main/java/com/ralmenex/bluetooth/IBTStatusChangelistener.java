/*
 * Receives IBTStatus codes and the current filtered device list from LocalBluetoothManager.
 */
package com.ralmenex.bluetooth;

import java.util.List;

public interface IBTStatusChangelistener {
    void changeStatus(int type);
    void refreshBTDevicesList(List<BluetoothBean> list);
}
