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
import android.os.Looper;

import com.ralmenex.MainActivity;
import com.ralmenex.host.Devices;
import com.ralmenex.host.JsContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.function.Consumer;

// The module's scale service is static (one per JVM), so one test.
@RunWith(RobolectricTestRunner.class)
public class ScaleModuleTest {

    private static final String SCALE = "00:11:22:33:44:66";

    @Test
    public void scaleIsListedConnectedAndSendsItsWeights() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothAdapter adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice scale = adapter.getRemoteDevice(SCALE);
        shadowOf(scale).setName("Scale");
        BluetoothDevice printer = Devices.device(adapter, "00:11:22:33:44:55", null, 0x680);
        shadowOf(adapter).setBondedDevices(new HashSet<>(Arrays.asList(scale, printer)));
        JsContext js = new JsContext(app, Robolectric.buildActivity(MainActivity.class).setup().get());
        ScaleModule module = js.module("ScaleModule");

        String devices = (String) resolve(module::getScaleDevice);
        assertTrue(devices, devices.contains(SCALE) && devices.contains("Scale") && !devices.contains("44:55"));

        module.connect(SCALE, new JsContext.JsPromise());
        waitFor(() -> js.events("onScaleStatusNotify").size() == 3);
        assertEquals(Arrays.asList("未连接", "正在连接...", "已连接"), js.events("onScaleStatusNotify"));
        assertEquals(true, resolve(module::getConnectStatus));
        assertEquals(false, resolve(module::getReadDataStatus));

        module.updateReceiveData(1, new JsContext.JsPromise());
        waitFor(() -> Boolean.TRUE.equals(resolve(module::getReadDataStatus)));
        BluetoothSocket socket = scale.createRfcommSocketToServiceRecord(UUID.randomUUID());
        OutputStream scaleOut = shadowOf(socket).getInputStreamFeeder();
        String[] frames = {"ST,GS,NT+  1.250kg\r\n", "ST,GS,NT-  0.500kg\r\n", "NT+1.0kg", "ST,GS,OL----\r\n"};
        for (String frame : frames) {
            scaleOut.write(frame.getBytes());
            scaleOut.flush();
            waitFor(() -> socket.getInputStream().available() == 0);
        }
        waitFor(() -> js.events("onScaleValueNotify").size() >= 3);
        assertEquals(Arrays.asList("1.250 kg", "-0.500 kg", ""), js.events("onScaleValueNotify"));

        assertEquals(true, resolve(module::disconnect));
        waitFor(() -> js.events("onScaleStatusNotify").size() == 4);
        assertEquals("未连接", js.events("onScaleStatusNotify").get(3));
        assertEquals(false, resolve(module::getConnectStatus));
        assertFalse((Boolean) resolve(module::getReadDataStatus));
    }

    private static Object resolve(Consumer<JsContext.JsPromise> call) {
        JsContext.JsPromise promise = new JsContext.JsPromise();
        call.accept(promise);
        return promise.value;
    }

    /** Polls, running main-looper work (where the scale's messages become events). */
    private static void waitFor(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 500 && !done.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(done.call());
    }
}
