/*
 * Runs one Robolectric scenario from the JS side. It sets up a Bluetooth adapter with a bonded
 * printer and scale and grants permissions, then calls each native module through JsContext and
 * prints what it resolves or emits. Promise calls go through show, which idles the main looper
 * once. Slower work such as the printer connection, speech synthesis and the bundle download is
 * polled with waitFor. The printer socket's sink is read back to show the bytes sent, a local
 * HttpServer serves the bundle, and every recorded JS event is printed at the end; nothing is
 * asserted.
 */
package com.ralmenex;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.facebook.react.bridge.Promise;
import com.ralmenex.activity.DatePickerActivity;
import com.ralmenex.host.Devices;
import com.ralmenex.host.JsContext;
import com.ralmenex.print.reactnative.LocalPrintControlModule;
import com.ralmenex.print.reactnative.LocalPrintManageModule;
import com.ralmenex.print.reactnative.PrintModule;
import com.ralmenex.reactpackage.module.AsrModule;
import com.ralmenex.reactpackage.module.EnvNativeModule;
import com.ralmenex.reactpackage.module.SpeechSynthesizeModule;
import com.ralmenex.reactpackage.module.UpdateBundleModule;
import com.ralmenex.scale.ScaleModule;
import com.sun.net.httpserver.HttpServer;
import com.zhiyi.cxm.util.DigestUtil;
import com.zhiyi.cxm.util.IOUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.File;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.HashSet;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

/**
 * The example: plays the JS side of the app under Robolectric and prints what each native module
 * answers. Run it with: mvn -q test -Dtest=ExampleRun
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {

    @Test
    public void run() throws Exception {
        MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();
        BluetoothAdapter adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        // PrinterUtil.getBTDeviceList returns an empty list while the adapter is disabled.
        shadowOf(adapter).setEnabled(true);
        // The major class decides which list a device joins: PrinterUtil lists IMAGING devices as
        // printers and all other devices in the other list.
        BluetoothDevice printer = Devices.device(adapter, "00:11:22:33:44:01", "Printer-58", BluetoothClass.Device.Major.IMAGING);
        BluetoothDevice scale = Devices.device(adapter, "00:11:22:33:44:02", "Scale", BluetoothClass.Device.Major.MISC);
        shadowOf(adapter).setBondedDevices(new HashSet<>(Arrays.asList(printer, scale)));
        // what the user grants when the app asks
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.RECORD_AUDIO);

        // The activity has to exist before JsContext, which is built from it and the application.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        JsContext js = new JsContext(app, activity);

        EnvNativeModule env = js.module("cxmEnv");
        show("cxmEnv.getEnvName", env::getEnvName);
        show("cxmEnv.getDeviceInfo", env::getDeviceInfo);
        show("cxmEnv.getSystemVersion", env::getSystemVersion);
        // getNativeVersion answers through a callback, not a promise, so it bypasses show.
        env.getNativeVersion(args -> System.out.println("cxmEnv.getNativeVersion -> " + args[0]));
        // the date picker screen: the user picks the 10th to the 12th of its first month; then leaves one with back
        env.datePicker("Example");
        DatePickerActivity picker = screen(app);
        RecyclerView days = picker.findViewById(R.id.recyclerView);
        // Only laid-out children are scanned, and matching is by cell text; the loop stops once
        // the screen finishes after the second click.
        for (int i = 0; i < days.getChildCount() && !picker.isFinishing(); i++) {
            View cell = days.getChildAt(i);
            if (cell instanceof TextView && Arrays.asList("10", "12").contains(((TextView) cell).getText().toString())) {
                cell.performClick();
                shadowOf(Looper.getMainLooper()).idle();
            }
        }
        // A second picker is started and left with back, which produces the cancel event.
        env.datePicker("Example");
        screen(app).onBackPressed();

        PrintModule print = js.module("PrintModule");
        show("PrintModule.checkBluetooth", print::checkBluetooth);
        show("PrintModule.getBTDeviceList", print::getBTDeviceList);
        show("PrintModule.getPrintStatus", print::getPrintStatus);
        // The scan result is queued before discovery starts so the scan has a device to report.
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(printer, null, -50, 0));
        print.startDiscoveryBluetooth();
        print.stopDiscoveryBluetooth();

        LocalPrintManageModule localPrint = js.module("LocalPrintManage");
        show("LocalPrintManage.getPrintDevice", localPrint::getPrintDevice);
        JsContext.JsPromise connected = new JsContext.JsPromise();
        localPrint.connect(printer.getAddress(), connected);
        // connect settles off the main thread, so this polls while idling the looper; after 5 s it
        // prints whatever state the promise reached.
        waitFor(() -> connected.done, 5000);
        System.out.println("LocalPrintManage.connect -> " + connected);
        show("LocalPrintManage.getPrintStatus", p -> localPrint.getPrintStatus(false, p));
        LocalPrintControlModule localControl = js.module("LocalPrintControl");
        localControl.printText("Order 42");
        localControl.cutPager();
        ShadowBluetoothSocket socket = Shadow.extract(printer.createRfcommSocketToServiceRecord(UUID.randomUUID()));
        // The socket's output sink holds the bytes written to the printer; available() sizes the
        // buffer so a single read takes them all.
        byte[] printed = new byte[socket.getOutputStreamSink().available()];
        socket.getOutputStreamSink().read(printed);
        System.out.println("LocalPrintControl.printText, cutPager -> printer got " + Arrays.toString(printed));

        ScaleModule scaleModule = js.module("ScaleModule");
        show("ScaleModule.getScaleDevice", scaleModule::getScaleDevice);
        show("ScaleModule.getConnectStatus", scaleModule::getConnectStatus);

        AsrModule asr = js.module("Asr");
        asr.init("example");
        asr.setParameter("language", "zh_cn");
        show("Asr.getParameter(language)", p -> asr.getParameter("language", p));
        show("Asr.isListening", asr::isListening);

        SpeechSynthesizeModule speech = js.module("SpeechSynthesize");
        String text = "Order 42 is ready";
        // The file the test expects: the pcm folder under the disk cache dir, named by the MD5 of
        // the text.
        File pcm = new File(IOUtils.getDiskCacheDir() + "/pcm/" + DigestUtil.md5(text) + ".pcm");
        speech.speech(text);
        // A fixed one-second pause, since the condition is never true, before the same text is
        // spoken again.
        waitFor(() -> false, 1000);
        speech.speech(text);
        waitFor(() -> pcm.length() > 0, 5000);
        System.out.println("SpeechSynthesize.speech -> " + pcm.length() + " bytes of PCM in " + pcm.getName());

        // Port 0 lets the system choose a free port, which getAddress reads back to build the URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        byte[] bundle = "console.log('bundle 2');".getBytes();
        server.createContext("/index.android.bundle", exchange -> {
            // The exact byte count is sent as the content length before the body is written.
            exchange.sendResponseHeaders(200, bundle.length);
            exchange.getResponseBody().write(bundle);
            exchange.close();
        });
        server.start();
        try {
            UpdateBundleModule update = js.module("updateBundle");
            update.downloadBundleFromUrl("http://127.0.0.1:" + server.getAddress().getPort() + "/index.android.bundle", 2);
            ReactNativeAutoUpdater updater = ReactNativeAutoUpdater.getInstance(app);
            waitFor(() -> updater.getLatestJSCodeLocation() != null, 5000);
            System.out.println("updateBundle.downloadBundleFromUrl -> JS bundle file " + updater.getLatestJSCodeLocation());
        } finally {
            server.stop(0);
        }

        // Each event is printed as its name and payload, in the order they were recorded.
        for (Object[] event : js.events) {
            System.out.println("event " + event[0] + " -> " + event[1]);
        }
    }

    private static DatePickerActivity screen(MainApplication app) {
        // Builds the picker screen from the most recently started intent, consuming it.
        return Robolectric.buildActivity(DatePickerActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
    }

    private static void show(String call, Consumer<Promise> method) {
        JsContext.JsPromise promise = new JsContext.JsPromise();
        method.accept(promise);
        // One idle lets work the module posts to the main thread settle the promise; later
        // asynchronous work is not waited for.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println(call + " -> " + promise);
    }

    private static void waitFor(BooleanSupplier done, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        // Returns quietly on timeout; idling each round runs callbacks that background work posts
        // to the main thread.
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }
}
