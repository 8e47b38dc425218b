/*
 * Exercises the cxmEnv module under Robolectric: values it resolves through JsPromise or
 * callbacks, the intents and broadcasts it sends, window soft-input modes, and the APK download
 * flow from the module through DownloadActivity to the installer intent. Downloads hit a local
 * HttpServer on a free port that serves /app.apk with a chosen status and body. The helpers
 * called, serve and url are shared across tests. Heard is a listener whose gate lets a test hold a
 * download in mid-progress while a second listener is added.
 */
package com.ralmenex.reactpackage.module;

import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static android.view.WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN;
import static android.view.WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE;
import static android.view.WindowManager.LayoutParams.SOFT_INPUT_MASK_ADJUST;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.facebook.react.bridge.Callback;
import com.ralmenex.MainActivity;
import com.ralmenex.MainApplication;
import com.ralmenex.R;
import com.ralmenex.activity.DownloadActivity;
import com.ralmenex.host.JsContext;
import com.ralmenex.host.JsContext.JsPromise;
import com.ralmenex.host.Wait;
import com.ralmenex.utils.DownloadManager;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.function.Consumer;

// DownloadManager keeps the cache path of the first app that loads it in a static: by name the
// successful download runs before the failing ones.
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class EnvNativeModuleTest {

    private MainApplication app;
    private MainActivity activity;
    private EnvNativeModule env;

    /**
     * Runs before each test, so every test gets a new MainActivity and module bound to the same
     * application.
     */
    @Before
    public void start() {
        app = (MainApplication) RuntimeEnvironment.getApplication();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        env = new JsContext(app, activity).module("cxmEnv");
    }

    @Test
    public void envNameNativeVersionAndDeviceInfo() {
        // JsPromise.resolved calls the method with a promise and returns the value it resolved.
        assertEquals("dev", JsPromise.resolved(env::getEnvName));
        // getNativeVersion answers through a callback whose first argument is a JSON string; the
        // version details sit under data.
        JSONObject version = called(env::getNativeVersion).getJSONObject("data");
        assertEquals("1.0.0", version.getString("versionName"));
        assertEquals(1, version.getIntValue("versionCode"));
        assertEquals("official", version.getString("channel"));
        assertEquals("dev", version.getString("envName"));
        // Device info comes back as a JSON string, so it is parsed before its fields are read.
        JSONObject device = JSON.parseObject((String) JsPromise.resolved(env::getDeviceInfo));
        assertEquals(Build.BRAND, device.getString("vendor"));
        assertEquals(Build.MODEL, device.getString("model"));
    }

    @Test
    public void downloadApkWithPermissionDownloadsAndOpensTheInstaller() throws Exception {
        // 5000 bytes of a non-zero value make the byte-for-byte check of the saved file
        // meaningful.
        byte[] apk = new byte[5000];
        Arrays.fill(apk, (byte) 7);
        HttpServer server = serve(200, apk);
        try {
            // With the write permission granted, downloadApk starts DownloadActivity directly
            // instead of asking.
            shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE);
            env.downloadApk(url(server), false);
            Intent started = shadowOf(app).getNextStartedActivity();
            assertEquals(DownloadActivity.class.getName(), started.getComponent().getClassName());
            // Setting up the captured intent runs DownloadActivity, which starts the download from
            // its extras.
            ActivityController<DownloadActivity> download = Robolectric.buildActivity(DownloadActivity.class, started).setup();
            // The download finishes off the test thread, so the test waits until the installer
            // intent has been started.
            Wait.until(() -> shadowOf(app).peekNextStartedActivity() != null);
            Intent installer = shadowOf(app).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, installer.getAction());
            assertEquals("application/vnd.android.package-archive", installer.getType());
            Uri uri = installer.getData();
            // The installer gets a content URI under the app's provider authority, not a file
            // path.
            assertEquals("content://com.zhiyi.multiportapp.provider", uri.getScheme() + "://" + uri.getAuthority());
            // The URI's last segment names the file in the external cache directory, where the
            // downloaded APK is kept.
            File file = new File(app.getExternalCacheDir(), uri.getLastPathSegment());
            assertArrayEquals(apk, Files.readAllBytes(file.toPath()));
            // On success the screen shows 100% and finishes itself.
            assertEquals("100%", ((TextView) download.get().findViewById(R.id.download_percent)).getText().toString());
            assertTrue(download.get().isFinishing());
            // Calling InstallApk again by hand must send the same URI as the automatic install.
            new DownloadManager(download.get()).InstallApk(download.get());
            assertEquals(uri, shadowOf(download.get()).getNextStartedActivity().getData());
            download.destroy();
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void downloadApkWithoutPermissionAsksAndMainActivityStartsItWhenGranted() {
        // Port 1 is never contacted: the test only inspects the intent that is later started, and
        // it never runs it.
        env.downloadApk("http://127.0.0.1:1/app.apk", true);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(EnvNativeModule.WRITE_PERMISSION_DOWNLOAD_APK, request.requestCode);
        assertArrayEquals(new String[]{WRITE_EXTERNAL_STORAGE, READ_EXTERNAL_STORAGE}, request.requestedPermissions);
        // Feeding a grant for both permissions to MainActivity makes it start DownloadActivity
        // with the URL and force flag kept from the earlier downloadApk call.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PERMISSION_GRANTED, PERMISSION_GRANTED});
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(DownloadActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("http://127.0.0.1:1/app.apk", started.getStringExtra("downloadUrl"));
        assertTrue(started.getBooleanExtra("enableForce", false));
    }

    @Test
    public void openSettingsAndSetBadgeCountSendTheirIntents() {
        Object[] answer = new Object[1];
        // openSettings reports true through its callback as well as starting the settings screen.
        env.openSettings(args -> answer[0] = args[0]);
        assertEquals(true, answer[0]);
        Intent settings = shadowOf(app).getNextStartedActivity();
        assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS", settings.getAction());
        assertEquals("package:com.ralmenex", settings.getDataString());

        env.setBadgeCount(7);
        List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
        // Only the newest broadcast is checked, because earlier ones may come from app setup.
        Intent badge = broadcasts.get(broadcasts.size() - 1);
        assertEquals("android.intent.action.BADGE_COUNT_UPDATE", badge.getAction());
        assertEquals(7, badge.getIntExtra("badge_count", 0));
        assertEquals("com.ralmenex", badge.getStringExtra("badge_count_package_name"));
        assertEquals(MainActivity.class.getName(), badge.getStringExtra("badge_count_class_name"));

        env.setSoftInputModeGeneral();
        // The mode change is posted to the main looper, so idle runs it before the window is
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        // Masking with SOFT_INPUT_MASK_ADJUST compares only the adjust bits and ignores the state
        // bits of softInputMode.
        assertEquals(SOFT_INPUT_ADJUST_PAN, activity.getWindow().getAttributes().softInputMode & SOFT_INPUT_MASK_ADJUST);
        env.setSoftInputModeScroll();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(SOFT_INPUT_ADJUST_RESIZE, activity.getWindow().getAttributes().softInputMode & SOFT_INPUT_MASK_ADJUST);
    }

    @Test
    public void wxPayAnswersAnEmptyOrderAndAMissingWeChat() {
        // An empty order is rejected before any check for WeChat, with the empty-order message.
        JSONObject empty = called(cb -> env.wxPay("", cb));
        assertFalse(empty.getBooleanValue("success"));
        assertEquals("订单信息不能为空", empty.getString("msg"));
        // A non-empty order gets past that check and then fails because WeChat is not installed on
        // the test device.
        JSONObject missing = called(cb -> env.wxPay("{\"return_code\":\"SUCCESS\"}", cb));
        assertFalse(missing.getBooleanValue("success"));
        assertEquals("未安装微信", missing.getString("msg"));
    }

    @Test
    public void initAfterPrivacyReachesTheAnalyticsSdk() {
        env.initAfterPrivacy();
        // The served SDK refuses init without its asms library and says so under this tag.
        assertFalse(ShadowLog.getLogsForTag("UMConfigure").isEmpty());
    }

    @Test
    public void downloadFailureClosesTheScreenUnlessForced() throws Exception {
        // A 404 with an empty body: serve sends length -1, so no response body follows.
        HttpServer server = serve(404, new byte[0]);
        try {
            // Both force values run against the same failing server; only the back-press outcome
            // differs between them.
            for (boolean force : new boolean[]{true, false}) {
                Intent intent = new Intent(app, DownloadActivity.class)
                        .putExtra("downloadUrl", url(server)).putExtra("enableForce", force);
                // The toast count is taken before setup, so the wait ends only on a toast from
                // this run.
                int toasts = ShadowToast.shownToastCount();
                ActivityController<DownloadActivity> download = Robolectric.buildActivity(DownloadActivity.class, intent).setup();
                Wait.until(() -> ShadowToast.shownToastCount() > toasts);
                assertEquals("Download failed", ShadowToast.getTextOfLatestToast());
                // Back press finishes the screen only when it is not forced, so a forced download
                // failure leaves the user on it.
                download.get().onBackPressed();
                assertEquals(!force, download.get().isFinishing());
                download.destroy();
            }
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void isSilenceModeFollowsTheRingerMode() {
        AudioManager audio = app.getSystemService(AudioManager.class);
        // The ringer mode is set before each query because isSilenceMode reads it at call time.
        audio.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
        assertEquals(false, JsPromise.resolved(env::isSilenceMode));
        audio.setRingerMode(AudioManager.RINGER_MODE_SILENT);
        assertEquals(true, JsPromise.resolved(env::isSilenceMode));
    }

    @Test
    public void checkSavePermissionAnswersNeverAskAgainDeniedAndGranted() {
        // With the permission never granted and no rationale flag the answer is never_ask_again;
        // setting the rationale flag turns it into denied, and granting the permission turns it
        // into granted.
        assertEquals("never_ask_again", JsPromise.resolved(env::checkSavePermission));
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(WRITE_EXTERNAL_STORAGE, true);
        assertEquals("denied", JsPromise.resolved(env::checkSavePermission));
        shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE);
        assertEquals("granted", JsPromise.resolved(env::checkSavePermission));
    }


    /**
     * Runs a callback-style method, keeps the arguments of its callback and parses the first one
     * as a JSON object; the callback must fire before accept returns, or args[0] is null and the
     * parse throws.
     */
    private static JSONObject called(Consumer<Callback> call) {
        Object[][] args = new Object[1][];
        call.accept(a -> args[0] = a);
        return JSON.parseObject((String) args[0][0]);
    }

    private static HttpServer serve(int status, byte[] body) throws Exception {
        // Port 0 lets the system pick a free port, which url reads back from the bound address.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/app.apk", exchange -> {
            // For HttpServer, length -1 means no body; otherwise the exact length is announced
            // before the bytes are written.
            exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        return server;
    }

    private static String url(HttpServer server) {
        // The path matches the single context that serve creates.
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/app.apk";
    }

    @Test
    public void downloadWithAListenerAddedWhileProgressIsReportedSucceeds() throws Exception {
        HttpServer server = serve(200, new byte[5000]);
        // second opens its gate at once, so only first blocks inside its progress report.
        Heard first = new Heard(), second = new Heard();
        second.gate.countDown();
        try {
            // Listeners are held statically by DownloadManager, so the finally block removes both
            // to keep them out of later tests.
            DownloadManager.addListener(first);
            new DownloadManager(app).startDownLoadApk(url(server));
            // Blocks until first is inside its first progress report, which holds the download
            // there.
            first.reporting.await();
            // second is added while first's report is still running, and then the gate opens; both
            // listeners must still end with exactly one success.
            DownloadManager.addListener(second);
            first.gate.countDown();
            Wait.until(() -> !second.ends.isEmpty());
            assertEquals(Arrays.asList("success"), first.ends);
            assertEquals(Arrays.asList("success"), second.ends);
        } finally {
            DownloadManager.removeListener(first);
            DownloadManager.removeListener(second);
            server.stop(0);
        }
    }

    /** Keeps how downloads end; its first progress report waits for the gate. */
    private static class Heard implements DownloadManager.DownloadListener {
        /**
         * Written from the download thread and read from the test thread, hence a concurrent list.
         */
        final List<String> ends = new CopyOnWriteArrayList<>();
        /**
         * reporting signals that the first progress call has begun; gate holds that call until the
         * test opens it.
         */
        final CountDownLatch reporting = new CountDownLatch(1), gate = new CountDownLatch(1);

        @Override
        public void onDownloadProgress(int progress) {
            // Later progress calls pass straight through, since a latch stays open once it has
            // counted down.
            reporting.countDown();
            try {
                gate.await();
            } catch (InterruptedException e) {
                // The checked interruption is wrapped because the listener method cannot declare
                // it.
                throw new RuntimeException(e);
            }
        }

        @Override
        public void onDownloadSuccess() {
            ends.add("success");
        }

        @Override
        public void onDownloadFail() {
            ends.add("fail");
        }

        @Override
        public void onNetworkError() {
            ends.add("network error");
        }
    }

}
