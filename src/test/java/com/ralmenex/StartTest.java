/*
 * Starts the app under Robolectric, builds the main activity and a JsContext, then feeds one
 * simulated BLE scan result to PrintModule's discovery. It expects the printer to appear both in
 * LocalBluetoothManager's list and in the last refreshBTDevicesList event sent to JS.
 */
package com.ralmenex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanResult;
import android.content.Context;

import com.ralmenex.bluetooth.BluetoothBean;
import com.ralmenex.bluetooth.LocalBluetoothManager;
import com.ralmenex.host.JsContext;
import com.ralmenex.print.reactnative.PrintModule;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void applicationAndActivityStartTheAppAndItsBluetooth() {
        MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();
        assertSame(app, MainApplication.getInstance());
        assertNotNull(app.getPrintInstanceManage());

        BluetoothAdapter adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(true);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        JsContext js = new JsContext(app, activity);
        PrintModule print = js.module("PrintModule");

        BluetoothDevice printer = adapter.getRemoteDevice("00:11:22:33:44:55");
        shadowOf(printer).setName("Printer-58");
        // The shadow scanner keeps this result and delivers it to the scan that
        // startDiscoveryBluetooth begins.
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(printer, null, -50, 0));
        print.startDiscoveryBluetooth();

        BluetoothBean bean = (BluetoothBean) LocalBluetoothManager.getInstance().getBluetoothList().get(0);
        assertEquals("00:11:22:33:44:55", bean.getUuid());
        assertTrue(LocalBluetoothManager.getInstance().isOpen());
        List<Object> lists = js.events("refreshBTDevicesList");
        // Only the last refreshBTDevicesList payload has to hold the name followed by the address;
        // the whole list is the failure message.
        assertTrue(String.valueOf(lists), lists.get(lists.size() - 1).toString().matches(".*Printer-58.*00:11:22:33:44:55.*"));
    }
}
