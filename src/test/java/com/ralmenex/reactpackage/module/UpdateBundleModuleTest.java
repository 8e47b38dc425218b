/*
 * Runs a local HTTP server that answers each path with the body "bundle <path>" and drives
 * UpdateBundleModule.downloadBundleFromUrl with URLs and version numbers. bundle() reads whatever
 * the updater reports as the latest code location. The served list shows which paths were
 * requested at all, and downloading() scans thread stacks so a test can wait until the background
 * workers have left the updater. Together they check that a higher version replaces the bundle,
 * while a same or older version, a 404 or a cut-off body keeps the previous one.
 */
package com.ralmenex.reactpackage.module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.ralmenex.MainApplication;
import com.ralmenex.ReactNativeAutoUpdater;
import com.ralmenex.host.JsContext;
import com.ralmenex.host.Wait;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class UpdateBundleModuleTest {

    private final MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();
    /**
     * The server's handler threads add to it while the test thread reads it, so it needs a
     * thread-safe list.
     */
    private final List<String> served = new CopyOnWriteArrayList<>();
    private HttpServer server;
    private String url;
    private UpdateBundleModule module;

    @Before
    public void setUp() throws IOException {
        // Port 0 lets the system pick a free port; backlog 0 takes the default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            byte[] body = ("bundle " + path).getBytes();
            OutputStream out = exchange.getResponseBody();
            // A length of -1 sends a 404 with no body.
            if (path.equals("/missing")) {
                exchange.sendResponseHeaders(404, -1);
            } else {
                // "/cut" promises more than it sends, then the connection closes
                exchange.sendResponseHeaders(200, path.equals("/cut") ? 10000 : body.length);
                out.write(body);
                out.flush();
            }
            // Added after the response is written, so a path in the list means the server has
            // finished with it.
            served.add(path);
            exchange.close();
        });
        server.start();
        // The real port comes from the bound address, since 0 was asked for.
        url = "http://127.0.0.1:" + server.getAddress().getPort();
        module = new JsContext(app, null).module("updateBundle");
    }

    @After
    public void tearDown() {
        // Stops at once so that no worker of one test is still answered in the next.
        server.stop(0);
    }

    @Test
    public void newerBundleIsDownloadedAndTheAppStartsWithIt() throws Exception {
        // Null means no downloaded bundle, so the host would start with its built-in one.
        assertNull(bundle());
        module.downloadBundleFromUrl(url + "/v2", 2);
        Wait.until(() -> bundle() != null);
        assertEquals("bundle /v2", bundle());
    }

    @Test
    public void sameOlderOrFailedDownloadKeepsThePreviousBundle() throws Exception {
        module.downloadBundleFromUrl(url + "/v2", 2);
        Wait.until(() -> bundle() != null);
        // Version 2 again and then version 1: the sorted list below lacks "/same" and "/older", so
        // neither URL is even requested.
        module.downloadBundleFromUrl(url + "/same", 2);
        module.downloadBundleFromUrl(url + "/older", 1);
        // Version 3 is newer but the download fails, with a 404 here and a short body next.
        module.downloadBundleFromUrl(url + "/missing", 3);
        module.downloadBundleFromUrl(url + "/cut", 3);
        // A served path only means the server has answered; the updater may still be handling the
        // failure, so the wait also needs no thread inside it.
        Wait.until(() -> served.containsAll(Arrays.asList("/missing", "/cut")) && !downloading());
        assertEquals("bundle /v2", bundle());
        List<String> requested = new ArrayList<>(served);
        // Sorted because the requests run on their own threads and their order is not fixed.
        Collections.sort(requested);
        assertEquals(Arrays.asList("/cut", "/missing", "/v2"), requested);

        // A later good version 3 still replaces the bundle, so the failed downloads left nothing
        // in the way.
        module.downloadBundleFromUrl(url + "/v3", 3);
        Wait.until(() -> "bundle /v3".equals(bundle()));
    }

    /** What the app's React host starts with: the downloaded bundle, or null for the built-in one. */
    private String bundle() throws IOException {
        String path = ReactNativeAutoUpdater.getInstance(app).getLatestJSCodeLocation();
        return path == null ? null : new String(Files.readAllBytes(Paths.get(path)));
    }

    /** True while a worker is still in the updater (downloads share its temp file). */
    private static boolean downloading() {
        // Only frames of exactly this class count; frames of nested or anonymous classes carry a
        // "$" name and are not matched.
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
            for (StackTraceElement frame : stack) {
                if (frame.getClassName().equals(ReactNativeAutoUpdater.class.getName())) {
                    return true;
                }
            }
        }
        return false;
    }

}
