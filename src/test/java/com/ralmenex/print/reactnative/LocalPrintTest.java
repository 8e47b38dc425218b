/*
 * Drives the local Bluetooth printing modules against Robolectric's shadow adapter and RFCOMM
 * socket. LocalPrintManage lists devices, connects and reports status, and LocalPrintControl sends
 * print commands. Connect and status settle a JsPromise on the app's own threads, so await polls
 * with Wait.until. printed runs control calls on a worker thread while the test thread drains the
 * socket's output sink, and the bytes are then matched as hex. Every device in a test shares one
 * socket object, so connection checks can read that one socket.
 */
package com.ralmenex.print.reactnative;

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

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.ralmenex.MainApplication;
import com.ralmenex.MainActivity;
import com.ralmenex.host.Devices;
import com.ralmenex.host.JsContext;
import com.ralmenex.host.Wait;
import com.ralmenex.print.impl.CSNPrinterController;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class LocalPrintTest {

    private static final String SPRT = "00:11:22:33:44:55";
    private static final String CSN = "00:11:22:33:44:66";
    /**
     * Expected text is turned into GBK bytes, so Chinese strings are compared byte for byte with
     * the printer output.
     */
    private static final Charset GBK = Charset.forName("GBK");
    /** An 8x1 black PNG. */
    private static final String PNG = "iVBORw0KGgoAAAANSUhEUgAAAAgAAAABCAIAAABsYngUAAAAC0lEQVR4nGNgwAEAABkAASXrHA4AAAAASUVORK5CYII=";
    private static final String TABLE = "{\"colsTextArr\":[\"Tea\",\"2\",\"9.50\"],\"colsWidthArr\":[2,1,1],\"colsAlign\":[0,1,2]}";

    private MainApplication app;
    private BluetoothAdapter adapter;
    /**
     * Holds every device bonded so far: each call to setBondedDevices gets the whole set, which
     * keeps earlier devices bonded.
     */
    private final Set<BluetoothDevice> bonded = new HashSet<>();
    private LocalPrintManageModule manage;
    private LocalPrintControlModule control;
    private BluetoothSocket socket;

    @Before
    public void setUp() throws IOException {
        app = (MainApplication) RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(true);
        // JsContext resumes the activity, builds the modules from the app's packages and becomes
        // the React host's current context.
        JsContext js = new JsContext(app, Robolectric.buildActivity(MainActivity.class).setup().get());
        manage = js.module("LocalPrintManage");
        control = js.module("LocalPrintControl");
        // Robolectric gives every device of a test the same RFCOMM socket.
        socket = adapter.getRemoteDevice(SPRT).createRfcommSocketToServiceRecord(UUID.randomUUID());
    }

    /**
     * Only devices with bond set to true join the adapter's bonded set; the others can still be
     * looked up by address.
     */
    private void device(String address, String name, int deviceClass, boolean bond) {
        BluetoothDevice device = Devices.device(adapter, address, name, deviceClass);
        if (bond) {
            bonded.add(device);
            shadowOf(adapter).setBondedDevices(bonded);
        }
    }

    /**
     * Returns the resolved value; a rejected promise also counts as done, but its value stays
     * null.
     */
    private Object await(JsContext.JsPromise promise) throws Exception {
        Wait.until(() -> promise.done);
        return promise.value;
    }

    /**
     * The promise resolves with a number: 0 for a bonded printer and 3 for an unbonded one in
     * these tests.
     */
    private Object connect(String address) throws Exception {
        JsContext.JsPromise promise = new JsContext.JsPromise();
        manage.connect(address, promise);
        return await(promise);
    }

    private Object status() throws Exception {
        JsContext.JsPromise promise = new JsContext.JsPromise();
        // Resolves true while a printer is connected and false after a disconnect or a failed
        // connect.
        manage.getPrintStatus(true, promise);
        return await(promise);
    }

    /** What the calls, run on another thread while this one drains the socket, wrote to the printer. */
    private byte[] printed(Runnable calls) throws Exception {
        InputStream sink = ((ShadowBluetoothSocket) Shadow.extract(socket)).getOutputStreamSink();
        // Bytes left over from earlier calls are skipped, so only what these calls write is
        // returned.
        sink.skip(sink.available());
        Throwable[] error = new Throwable[1];
        Thread writer = new Thread(() -> {
            try {
                calls.run();
            } catch (Throwable e) {
                error[0] = e;
            }
        });
        writer.setDaemon(true);
        writer.start();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        long end = System.currentTimeMillis() + 5000;
        // A piped writer blocks once the pipe buffer is full, so this thread reads whenever a byte
        // is waiting and otherwise joins for 5 ms. The loop ends when the writer has finished and
        // the sink is empty, or after 5 s.
        while ((writer.isAlive() || sink.available() > 0) && System.currentTimeMillis() < end) {
            if (sink.available() > 0) out.write(sink.read());
            else writer.join(5);
        }
        assertFalse("calls finished", writer.isAlive());
        if (error[0] != null) throw new AssertionError(error[0]);
        return out.toByteArray();
    }

    /**
     * Gives two uppercase digits per byte, for example bytes(0x1B, 0x61, 1) becomes "1B6101".
     */
    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) sb.append(String.format("%02X", b));
        return sb.toString();
    }

    /** The parts (bytes, or text as GBK) one after the other somewhere in out. */
    private static void assertHas(byte[] out, Object... parts) {
        StringBuilder part = new StringBuilder();
        for (Object p : parts) part.append(hex(p instanceof String ? ((String) p).getBytes(GBK) : (byte[]) p));
        assertTrue(hex(out) + " lacks " + part, hex(out).contains(part));
    }

    /**
     * Each int is cast to a byte, so 0xFF is stored as -1.
     */
    private static byte[] bytes(int... values) {
        byte[] b = new byte[values.length];
        for (int i = 0; i < values.length; i++) b[i] = (byte) values[i];
        return b;
    }

    /** The same ESC/POS on both printers. */
    private void assertPrintsLikeEscPos() throws Exception {
        assertHas(printed(() -> control.setAlign(1)), bytes(0x1B, 0x61, 1));
        assertHas(printed(() -> control.gotoNextLine(3)), bytes(0x1B, 0x64, 3));
        // Both calls go into one expected sequence, so setBold's bytes must be followed straight
        // away by setFont's.
        assertHas(printed(() -> { control.setBold(true); control.setFont(3); }), bytes(0x1B, 0x21, 8, 0x1D, 0x21, 0x22));
        assertHas(printed(() -> control.printQrCode(1, "https://127.0.0.1/o/7")),
                bytes(0x1D, 0x28, 0x6B, 24, 0, 0x31, 0x50, 0x30), "https://127.0.0.1/o/7");
        assertHas(printed(() -> control.printBarCode(0, "6901234")), "{B6901234");
        // Widths 2:1:1 become 24, 12 and 12 columns: "Tea" is padded to 24, "2" is centred with 5
        // spaces before and 6 after, and "9.50" is right-aligned in 12.
        assertHas(printed(() -> control.printTable(TABLE)), String.format("%-24s%-12s%12s", "Tea", "     2", "9.50"));
        // The single 8-pixel black row packs into the one byte 0xFF.
        assertHas(printed(() -> { control.setAlign(0); control.printImage(PNG); }), bytes(0x1D, 0x76, 0x30, 0, 1, 0, 1, 0, 0xFF));
    }

    @Test
    public void sprtPrinterListsConnectsPrintsAndDisconnects() throws Exception {
        device(SPRT, "Printer-80", 0x680, true);
        device("00:11:22:33:44:77", "Scale", 0x1F00, true);
        JsContext.JsPromise list = new JsContext.JsPromise();
        manage.getPrintDevice(list);
        // The list resolves as a JSON string of objects that carry uuid and name.
        List<JSONObject> devices = JSON.parseArray((String) await(list), JSONObject.class);
        assertEquals(1, devices.size());
        assertEquals(SPRT, devices.get(0).getString("uuid"));
        assertEquals("Printer-80", devices.get(0).getString("name"));

        assertEquals(0, connect(SPRT));
        assertEquals(true, status());
        assertHas(printed(() -> control.printText("小票 合计\n")), "小票 合计\n");
        assertPrintsLikeEscPos();
        // The cut bytes are checked only for this printer; the CSN test calls cutPager without
        // checking its output.
        assertHas(printed(() -> control.cutPager()), bytes(0x1D, 0x56, 65, 50));

        manage.disconnect();
        assertFalse(socket.isConnected());
        assertEquals(false, status());
        // After a disconnect, print calls neither write nor throw, since printed would rethrow any
        // error.
        assertEquals(0, printed(() -> control.printText("after")).length);

        // the same manager connects again, over a new socket
        ReflectionHelpers.setStaticField(ShadowBluetoothDevice.class, "bluetoothSocket", null);
        // The earlier socket is closed, so a new one is created after Robolectric's shared socket
        // is cleared.
        socket = adapter.getRemoteDevice(SPRT).createRfcommSocketToServiceRecord(UUID.randomUUID());
        JsContext.JsPromise again = new JsContext.JsPromise();
        // Calls the app's own manager with a code-and-message callback, to show that the same
        // manager instance connects again without the JS module.
        app.getPrintInstanceManage().getLocalPrinterManage().connect(SPRT, (code, message) -> again.resolve(code));
        assertEquals(0, await(again));
        assertHas(printed(() -> control.printText("again")), "again");
    }

    @Test
    public void csnPrinterConnectsAndPrints() throws Exception {
        device(CSN, "CSNPRINTER-80", 0x680, true);
        assertEquals(0, connect(CSN));
        assertEquals(true, status());
        // The CSN controller sends the tab as four spaces.
        assertHas(printed(() -> control.printText("Total\t9.50\n")), "Total    9.50\n");
        assertPrintsLikeEscPos();
        // printLine(2) on the controller writes just two 0x0A bytes.
        assertEquals("0A0A", hex(printed(() -> app.getPrintInstanceManage().getLocalPrinterController().printLine(2))));
        control.cutPager();

        manage.disconnect();
        assertEquals(false, status());
        assertEquals(0, printed(() -> control.printText("after")).length);
    }

    @Test
    public void badTableOrImagePrintsNothing() throws Exception {
        device(SPRT, "Printer-80", 0x680, true);
        assertEquals(0, connect(SPRT));
        // Three widths but only two texts here, and mismatched array lengths on the next line;
        // neither prints anything.
        assertEquals(0, printed(() -> control.printTable("{\"colsTextArr\":[\"Tea\",\"2\"],\"colsWidthArr\":[2,1,1],\"colsAlign\":[0,1,2]}")).length);
        assertEquals(0, printed(() -> control.printTable("{\"colsTextArr\":[\"Tea\",\"2\"],\"colsWidthArr\":[2,1],\"colsAlign\":[0]}")).length);
        // Input that is not valid base64 prints nothing and raises no exception.
        assertEquals(0, printed(() -> control.printImage("not base64!")).length);
        assertEquals(0, printed(() -> control.printImage("%%%")).length);
    }

    /**
     * Calls each control method once, so the tests can check that nothing at all reaches the
     * socket when no printer is connected.
     */
    private void printAll() {
        control.printText("x");
        control.printQrCode(1, "q");
        control.printBarCode(0, "123");
        control.printTable(TABLE);
        control.printImage(PNG);
        control.cutPager();
        control.setAlign(2);
        control.setFont(3);
        control.setBold(true);
        control.gotoNextLine(2);
    }

    @Test
    public void unbondedPrintersResolve3AndNothingPrintsWhenNotConnected() throws Exception {
        // Runs before any connect is made.
        assertEquals(0, printed(this::printAll).length);
        device(SPRT, "Printer-80", 0x680, false);
        assertEquals(3, connect(SPRT));
        assertEquals(0, printed(this::printAll).length);

        device(CSN, "csnPrinter-58", 0x680, false);
        assertEquals(3, connect(CSN));
        // The connect fails, yet the CSN controller is still chosen for the lowercase
        // csnPrinter-58 name.
        assertTrue(app.getPrintInstanceManage().getLocalPrinterController() instanceof CSNPrinterController);
        assertEquals(false, status());
        assertEquals(0, printed(this::printAll).length);
    }

    @Test
    public void connectingAnotherPrinterClosesThePreviousOne() throws Exception {
        device(SPRT, "Printer-80", 0x680, true);
        device(CSN, "CSNPRINTER-80", 0x680, true);
        assertEquals(0, connect(SPRT));
        assertTrue(socket.isConnected());
        // The result of this connect is not checked; the test only requires that the first
        // printer's socket was closed.
        connect(CSN);
        assertFalse(socket.isConnected());
    }
}
