/*
 * Drives ScaleModule through a JsContext on Robolectric's Bluetooth shadows: the scale is reached
 * by its address, the test feeds scale frames into the shadow socket's input and checks the status
 * and value events the module sends to JS. Each test grants BLUETOOTH_CONNECT and enables the
 * adapter before building the activity and context. The first test also checks device listing,
 * reading state and disconnect. The second checks frames split across reads and a closed stream.
 * The order of calls matters: connect, then updateReceiveData(1) to start reading, and only then
 * are frames fed.
 */
package com.ralmenex.scale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.content.Context;

import com.ralmenex.MainActivity;
import com.ralmenex.host.Devices;
import com.ralmenex.host.JsContext;
import com.ralmenex.host.JsContext.JsPromise;
import com.ralmenex.host.Wait;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.UUID;

// The module's scale service is static (one per JVM) and keeps reading on once started, so the
// tests run in name order.
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ScaleModuleTest {

    /**
     * The scale's address; the other bonded device's address ends in 44:55, which the listing must
     * leave out.
     */
    private static final String SCALE = "00:11:22:33:44:66";

    @Test
    public void scaleIsListedConnectedAndSendsItsWeights() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothAdapter adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice scale = adapter.getRemoteDevice(SCALE);
        shadowOf(scale).setName("Scale");
        // A second bonded device, so the listing has something it must not show.
        BluetoothDevice printer = Devices.device(adapter, "00:11:22:33:44:55", null, 0x680);
        shadowOf(adapter).setBondedDevices(new HashSet<>(Arrays.asList(scale, printer)));
        JsContext js = new JsContext(app, Robolectric.buildActivity(MainActivity.class).setup().get());
        ScaleModule module = js.module("ScaleModule");

        String devices = (String) JsPromise.resolved(module::getScaleDevice);
        // On failure the message shows the whole listing: it needs the scale's address and name
        // and must lack the other device.
        assertTrue(devices, devices.contains(SCALE) && devices.contains("Scale") && !devices.contains("44:55"));

        module.connect(SCALE, new JsContext.JsPromise());
        // Three statuses: not connected, connecting, connected.
        Wait.until(() -> js.events("onScaleStatusNotify").size() == 3);
        assertEquals(Arrays.asList("未连接", "正在连接...", "已连接"), js.events("onScaleStatusNotify"));
        assertEquals(true, JsPromise.resolved(module::getConnectStatus));
        // Connecting alone does not start reading.
        assertEquals(false, JsPromise.resolved(module::getReadDataStatus));

        module.updateReceiveData(1, new JsContext.JsPromise());
        Wait.until(() -> Boolean.TRUE.equals(JsPromise.resolved(module::getReadDataStatus)));
        // The test relies on this socket being the one the module reads from, since its input is
        // what gets fed below.
        BluetoothSocket socket = scale.createRfcommSocketToServiceRecord(UUID.randomUUID());
        OutputStream scaleOut = shadowOf(socket).getInputStreamFeeder();
        String[] frames = {"ST,GS,NT+  1.250kg\r\n", "ST,GS,NT-  0.500kg\r\n", "NT+1.0kg", "ST,GS,OL----\r\n"};
        for (String frame : frames) {
            scaleOut.write(frame.getBytes());
            scaleOut.flush();
            // Waiting until the module has taken each frame makes every frame arrive as its own
            // read.
            Wait.until(() -> socket.getInputStream().available() == 0);
        }
        // Four frames give three values: "NT+" gives "1.250 kg", "NT-" gives "-0.500 kg", and the
        // last expected value is empty; the exact list check below also fails if a fourth value
        // arrives.
        Wait.until(() -> js.events("onScaleValueNotify").size() >= 3);
        assertEquals(Arrays.asList("1.250 kg", "-0.500 kg", ""), js.events("onScaleValueNotify"));

        assertEquals(true, JsPromise.resolved(module::disconnect));
        Wait.until(() -> js.events("onScaleStatusNotify").size() == 4);
        // Disconnecting adds a fourth status, not connected, and reading stops with it.
        assertEquals("未连接", js.events("onScaleStatusNotify").get(3));
        assertEquals(false, JsPromise.resolved(module::getConnectStatus));
        assertFalse((Boolean) JsPromise.resolved(module::getReadDataStatus));
    }

    @Test
    public void signIsTheFramesOwnAndTheStreamEndIsADisconnect() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothAdapter adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(true);
        JsContext js = new JsContext(app, Robolectric.buildActivity(MainActivity.class).setup().get());
        ScaleModule module = js.module("ScaleModule");
        module.connect(SCALE, new JsContext.JsPromise());
        Wait.until(() -> js.events("onScaleStatusNotify").contains("已连接"));
        module.updateReceiveData(1, new JsContext.JsPromise());
        Wait.until(() -> Boolean.TRUE.equals(JsPromise.resolved(module::getReadDataStatus)));

        OutputStream scaleOut = shadowOf(adapter.getRemoteDevice(SCALE).createRfcommSocketToServiceRecord(UUID.randomUUID())).getInputStreamFeeder();
        // one read: the end of a positive frame and the start of a negative one
        scaleOut.write("GS,NT+  2.000kg\r\nST,GS,NT-  ".getBytes());
        scaleOut.flush();
        Wait.until(() -> js.events("onScaleValueNotify").size() == 1);
        assertEquals("2.000 kg", js.events("onScaleValueNotify").get(0));

        // Closing the feeder ends the socket's input; the module must treat this as a lost
        // Bluetooth connection and report disconnected.
        scaleOut.close();
        Wait.until(() -> js.events("onScaleStatusNotify").contains("蓝牙连接已断开"));
        assertEquals(false, JsPromise.resolved(module::getConnectStatus));
    }

}
