/*
 * Status codes that LocalBluetoothManager passes to changeStatus for adapter, scan, bonding and
 * disconnect events.
 */
package com.ralmenex.bluetooth;

public interface IBTStatus {
    int BLUETOOTH_ON = 2001;
    int BLUETOOTH_OFF = 2002;
    int BLUETOOTH_BOUNDING = 2003;
    int BLUETOOTH_BOUNDED = 2004;
    int BLUETOOTH_SCAN_ERROR = 2005;
    int BLUETOOTH_STOP_SCAN = 2006;
    int BLUETOOTH_DISCONNECTED = 2007;
    int BLUETOOTH_BOUNDED_FAILED = 2008;
}
