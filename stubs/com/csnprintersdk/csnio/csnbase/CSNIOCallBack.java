package com.csnprintersdk.csnio.csnbase;

/**
 * Stand-in for the connection callback of the second Bluetooth printer SDK.
 */
public interface CSNIOCallBack {

    void OnOpen();

    void OnOpenFailed();

    void OnClose();
}
