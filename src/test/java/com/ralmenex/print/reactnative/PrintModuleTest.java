package com.ralmenex.print.reactnative;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanResult;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.CancellationSignal;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;

import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.modules.network.CookieJarContainer;
import com.facebook.react.modules.network.OkHttpClientProvider;
import com.ralmenex.MainActivity;
import com.ralmenex.MainApplication;
import com.ralmenex.host.JsContext;
import com.ralmenex.host.JsContext.JsPromise;
import com.ralmenex.host.ShadowPrintManager;
import com.ralmenex.host.Wait;
import com.ralmenex.print.PrintServiceFactory;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PipedInputStream;
import java.net.InetSocketAddress;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.HttpUrl;
import woyou.aidlservice.jiuiv5.RecordingPrinterService;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowPrintManager.class)
public class PrintModuleTest {

    private static final String ADDRESS = "00:11:22:33:44:55";
    private static final String INIT = "\u001b@";
    private static final String CUT = "\u001dVA2";

    private MainApplication app;
    private BluetoothAdapter adapter;
    private MainActivity activity;
    private PrintModule print;
    private BluetoothSocket socket;
    private final ByteArrayOutputStream printed = new ByteArrayOutputStream();
    private volatile boolean reading = true;
    private HttpServer server;

    @Before
    public void setUp() {
        app = (MainApplication) RuntimeEnvironment.getApplication();
        adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(true);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        print = new JsContext(app, activity).module("PrintModule");
    }

    @After
    public void tearDown() {
        reading = false;
        if (server != null) server.stop(0);
    }

    /** A printer device; what is written to its RFCOMM socket is collected by a reader thread. */
    private BluetoothDevice printer(int bondState) throws Exception {
        BluetoothDevice device = adapter.getRemoteDevice(ADDRESS);
        shadowOf(device).setName("Printer-80");
        shadowOf(device).setBondState(bondState);
        socket = device.createRfcommSocketToServiceRecord(UUID.randomUUID());
        PipedInputStream sink = shadowOf(socket).getOutputStreamSink();
        Thread reader = new Thread(() -> {
            try {
                while (reading) {
                    if (sink.available() > 0) {
                        int b = sink.read();
                        synchronized (printed) {
                            printed.write(b);
                        }
                    } else {
                        Thread.sleep(2);
                    }
                }
            } catch (Exception ignored) {
                // the pipe is gone
            }
        });
        reader.setDaemon(true);
        reader.start();
        return device;
    }

    private void connectById() throws Exception {
        printer(BluetoothDevice.BOND_BONDED);
        print.startConnectById(ADDRESS);
        Wait.until(() -> printed().startsWith(INIT));
    }

    private String printed() {
        synchronized (printed) {
            return new String(printed.toByteArray(), ISO_8859_1);
        }
    }

    private static String gbk(String text) {
        return new String(text.getBytes(Charset.forName("GBK")), ISO_8859_1);
    }



    /** The handheld's built-in printer: its model, its service bound, its controller made. */
    private RecordingPrinterService handheld() {
        RecordingPrinterService service = new RecordingPrinterService();
        Intent intent = new Intent("woyou.aidlservice.jiuiv5.IWoyouService").setPackage("woyou.aidlservice.jiuiv5");
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName("woyou.aidlservice.jiuiv5", "PrinterService"), service);
        ReflectionHelpers.setStaticField(Build.class, "MODEL", PrintServiceFactory.MODEL_SUNMI_V2);
        app.changePrinterController(0);
        shadowOf(Looper.getMainLooper()).idle();
        return service;
    }

    private String serve() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = ("%PDF " + exchange.getRequestURI().getPath()).getBytes(UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/doc/{model}.pdf";
    }

    /** Plays the print dialog: lays out with the job's attributes, writes to a file, finishes. */
    private String printDialog() throws Exception {
        ShadowPrintManager printManager = Shadow.extract(activity.getSystemService(Context.PRINT_SERVICE));
        AtomicReference<Object> result = new AtomicReference<>();
        printManager.adapter.onLayout(null, printManager.attributes, new CancellationSignal(),
                new PrintDocumentAdapter.LayoutResultCallback() {
                    @Override
                    public void onLayoutFinished(PrintDocumentInfo info, boolean changed) {
                        result.set(info);
                    }
                }, null);
        assertTrue(result.get() instanceof PrintDocumentInfo);
        File file = File.createTempFile("print", ".pdf");
        file.deleteOnExit();
        ParcelFileDescriptor destination = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_WRITE);
        result.set(null);
        printManager.adapter.onWrite(new PageRange[]{PageRange.ALL_PAGES}, destination, new CancellationSignal(),
                new PrintDocumentAdapter.WriteResultCallback() {
                    @Override
                    public void onWriteFinished(PageRange[] pages) {
                        result.set(pages);
                    }

                    @Override
                    public void onWriteFailed(CharSequence error) {
                        result.set(error);
                    }
                });
        Wait.until(() -> result.get() != null);
        assertTrue(String.valueOf(result.get()), result.get() instanceof PageRange[]);
        printManager.adapter.onFinish();
        return new String(Files.readAllBytes(file.toPath()), UTF_8);
    }

    private String a4Rejected(JavaOnlyMap options) {
        JsPromise promise = new JsPromise();
        print.printA4(options, promise);
        assertEquals("PrintModule", promise.code);
        return promise.message;
    }

    @Test
    public void scanFindsThePrinterAndStartConnectPairsItThenConnects() throws Exception {
        BluetoothDevice device = printer(BluetoothDevice.BOND_NONE);
        BluetoothDevice scale = adapter.getRemoteDevice("00:11:22:33:44:66");
        shadowOf(scale).setName("Scale");
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(scale, null, -40, 0));
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(device, null, -50, 0));
        // a scan left running by an earlier test in this JVM would keep its old list
        print.stopDiscoveryBluetooth();
        print.startDiscoveryBluetooth();
        print.startConnect(0);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(socket.isConnected());

        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        Wait.until(() -> INIT.equals(printed()));
        assertTrue(socket.isConnected());
    }

    @Test
    public void scanStartsAgainWhenBluetoothComesBackOn() {
        BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
        print.stopDiscoveryBluetooth();
        print.startDiscoveryBluetooth();
        int scans = shadowOf(scanner).getActiveScans().size();
        // turned off while scanning, and a scan asked for while off
        shadowOf(adapter).setEnabled(false);
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        shadowOf(Looper.getMainLooper()).idle();
        print.startDiscoveryBluetooth();
        shadowOf(adapter).setEnabled(true);
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(scans + 1, shadowOf(scanner).getActiveScans().size());
    }

    @Test
    public void startConnectByIdPrintsAReceipt() throws Exception {
        connectById();
        print.printTextAlignCenter("小票", false);
        print.setFont(40, true);
        print.printlnText("No. 7", false);
        print.printColumnsString(JavaOnlyArray.of("Tea", "2", "5.00"), JavaOnlyArray.of(12, 4, 8), JavaOnlyArray.of(0, 1, 2));
        print.printColumnsString(JavaOnlyArray.of("Cake", "1", "8.00"), JavaOnlyArray.of(12, 4, 8), JavaOnlyArray.of(0, 1, 2));
        print.printTable();
        print.alignCenter();
        print.printlnTextWithDefaultAlign("Thanks", false);
        print.printQRCode(true, "https://example.com/o/7");
        print.cutPager();
        Wait.until(() -> printed().endsWith(CUT));
        String bytes = printed();
        assertTrue(bytes.contains("\u001ba\u0001" + gbk("小票")));
        assertTrue(bytes.contains("\u001ba\u0001Thanks"));
        assertTrue(bytes.contains("\u001ba\u0001\u001d(k\u0004\u0000"));
        assertTrue(bytes.contains("1P0https://example.com/o/7\u001d(k"));
        assertTrue(bytes.contains("\u001b!\b\u001d!\u0011\u001ba\u0000No. 7"));
        assertTrue(bytes.matches("(?s).*Tea.*5\\.00 *\n.*Cake.*8\\.00 *\n.*"));
        assertTrue(bytes.contains("Tea         2   5.00    \nCake        1   8.00    \n"));
    }

    @Test
    public void printerStatusWhileConnectedAndAfterDisconnect() throws Exception {
        connectById();
        assertEquals(true, JsPromise.resolved(print::checkPrinterStatus));
        assertEquals(10000, JsPromise.resolved(print::getPrintStatus));
        print.disconnect();
        Wait.until(() -> !socket.isConnected());
        assertEquals(false, JsPromise.resolved(print::checkPrinterStatus));
        assertEquals(-10001, JsPromise.resolved(print::getPrintStatus));
    }

    @Test
    public void handheldPrinterPrintsTextAndRawBold() {
        RecordingPrinterService service = handheld();
        print.printText("Tea", false);
        print.printText1("Total", 0, 30f, true, false);
        print.alignCenter();
        assertEquals(Arrays.asList("Tea", "Total"), service.texts);
        assertEquals(Arrays.asList(0, 0, 1), service.alignments);
        assertArrayEquals(new byte[]{0x1B, 0x45, 0x01}, service.rawData.get(0));
        assertArrayEquals(new byte[]{0x1B, 0x2D, 0x00}, service.rawData.get(1));
    }

    @Test
    public void handheldCallsBeforeItsServiceConnectsAreDroppedAndEmptyColumnsReachIt() {
        RecordingPrinterService service = handheld();
        app.changePrinterController(0);
        print.printText1("Total", 0, 30f, true, false);
        print.printColumnsString(JavaOnlyArray.of("Tea"), JavaOnlyArray.of(8), JavaOnlyArray.of(0));
        shadowOf(Looper.getMainLooper()).idle();
        print.printColumnsString(new JavaOnlyArray(), new JavaOnlyArray(), new JavaOnlyArray());
        assertEquals(0, service.texts.size());
        assertEquals(1, service.columnTexts.size());
        assertEquals(0, service.columnTexts.get(0).length);
    }

    @Test
    public void getBTDeviceListWithoutPermissionResolvesAnEmptyArray() {
        assertEquals(0, ((ReadableArray) JsPromise.resolved(print::getBTDeviceList)).size());
    }

    @Test
    public void printA4DownloadsTheDocumentAndResolvesTheJobName() throws Exception {
        // the app's cookies, as React Native's networking module puts them on the shared client
        HttpUrl url = HttpUrl.get("http://127.0.0.1/");
        List<Cookie> cookies = Collections.singletonList(Cookie.parse(url, "sid=7"));
        CookieJarContainer shared = (CookieJarContainer) OkHttpClientProvider.getOkHttpClient().cookieJar();
        shared.setCookieJar(new CookieJar() {
            @Override
            public void saveFromResponse(HttpUrl u, List<Cookie> c) {
            }

            @Override
            public List<Cookie> loadForRequest(HttpUrl u) {
                return cookies;
            }
        });
        JsPromise promise = new JsPromise();
        print.printA4(JavaOnlyMap.of("filePath", serve(), "pageTypeKey", "A6", "jobName", "Order 7"), promise);
        assertEquals("%PDF /doc/A6.pdf", printDialog());
        assertEquals("Order 7", promise.value);
        assertEquals(cookies, shared.loadForRequest(url));
    }

    @Test
    public void getPrintStatusReportsReadyStatesAs10000AndNoControllerAsMinus10001() {
        assertEquals(-10001, JsPromise.resolved(print::getPrintStatus));
        RecordingPrinterService service = handheld();
        for (int state : new int[]{1, 2, 8, 10000}) {
            service.state = state;
            assertEquals(10000, JsPromise.resolved(print::getPrintStatus));
        }
        service.state = 4;
        assertEquals(4, JsPromise.resolved(print::getPrintStatus));
    }

    @Test
    public void alignPrinterAndPrintText1MapAlignmentsToEscA() throws Exception {
        connectById();
        for (int align : new int[]{0, 1, 2, 3}) {
            print.alignPrinter(align, false);
        }
        for (int align : new int[]{0, 1, 2, 5}) {
            print.printText1("x", align, 20f, false, false);
        }
        print.cutPager();
        Wait.until(() -> printed().endsWith(CUT));
        String a = "\u001ba";
        String x = "x\u001b!\u0000\u001d!\u0000";
        assertEquals(INIT + a + "\u0000" + a + "\u0001" + a + "\u0002" + a + "\u0000"
                + a + "\u0000" + x + a + "\u0001" + x + a + "\u0002" + x + a + "\u0002" + x + CUT, printed());
    }

    @Test
    public void withNoPrinterPrintCallsDoNothing() {
        print.printText("a", true);
        print.printlnText("a", true);
        print.printTextAlignCenter("a", false);
        print.alignPrinter(1, true);
        print.setFont(40, true);
        print.printLine(1);
        print.gotoNextLine(1);
        print.printQRCode(true, "a");
        print.printColumnsString(JavaOnlyArray.of("a"), JavaOnlyArray.of(8), JavaOnlyArray.of(0));
        print.printTable();
        print.printText1("a", 1, 30f, true, true);
        print.cutPager();
        assertEquals(-10001, JsPromise.resolved(print::getPrintStatus));
    }

    @Test
    public void printA4RejectsAMissingFilePathAndAMissingOrUnknownPageType() {
        assertEquals("请设置打印文档http链接", a4Rejected(JavaOnlyMap.of("pageTypeKey", "A5")));
        assertEquals("请设置打印文档默认纸张", a4Rejected(JavaOnlyMap.of("filePath", "http://127.0.0.1/{model}.pdf")));
        assertEquals("打印文档默认纸张只支持 A5、A6、4x6",
                a4Rejected(JavaOnlyMap.of("filePath", "http://127.0.0.1/{model}.pdf", "pageTypeKey", "A4")));
        ShadowPrintManager printManager = Shadow.extract(activity.getSystemService(Context.PRINT_SERVICE));
        assertNull(printManager.adapter);
    }

    @Test
    public void printA4WritesTheA5DocumentForA5AndTheA6DocumentFor4x6() throws Exception {
        String url = serve();
        for (String[] size : new String[][]{{"A5", "A5"}, {"4x6", "A6"}}) {
            JsPromise promise = new JsPromise();
            print.printA4(JavaOnlyMap.of("filePath", url, "pageTypeKey", size[0]), promise);
            assertEquals("%PDF /doc/" + size[1] + ".pdf", printDialog());
            assertEquals("打印文档", promise.value);
        }
    }
}
