/*
 * Keeps one downloaded JS bundle in the app's files directory and records its version and path in
 * private SharedPreferences. downloadBundle compares the offered version with the stored one. Only
 * when the offered version is higher does it fetch the bundle on a ThreadUtil worker into a
 * temporary file, which is then renamed over the bundle file. The version and path are written
 * only after the rename, so the path that getLatestJSCodeLocation hands to the React host never
 * names a partly written file.
 */
package com.ralmenex;

import android.content.Context;
import android.content.SharedPreferences;

import com.zhiyi.cxm.util.LogUtil;
import com.zhiyi.cxm.util.ThreadUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Downloads newer JS bundles and tells the React Native host which bundle to start with.
 */
public class ReactNativeAutoUpdater {

    private static final String TAG = "ReactNativeAutoUpdater";

    private static final String PREFS_NAME = "ReactNativeAutoUpdater";
    private static final String KEY_VERSION = "bundleVersion";
    private static final String KEY_PATH = "bundlePath";
    private static final String BUNDLE_FILE_NAME = "index.android.bundle";

    private static ReactNativeAutoUpdater instance;

    private final Context context;
    /**
     * Each instance has its own client, so replacing the instance in getInstance also creates a
     * new client.
     */
    private final OkHttpClient client = new OkHttpClient();

    private ReactNativeAutoUpdater(Context context) {
        this.context = context;
    }

    /**
     * Synchronized, so concurrent callers share one instance per application context.
     */
    public static synchronized ReactNativeAutoUpdater getInstance(Context context) {
        Context appContext = context.getApplicationContext();
        // Bound to the application context; a new application gets a new instance.
        if (instance == null || instance.context != appContext) {
            instance = new ReactNativeAutoUpdater(appContext);
        }
        return instance;
    }

    private SharedPreferences getPrefs() {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Downloads the bundle on a worker when releaseVersion is newer than the stored one. The
     * bundle and the version are kept only after a complete download.
     */
    public void downloadBundle(final String url, final int releaseVersion) {
        // The default is 0, so on first use any version above 0 downloads. For example, with 3
        // stored, release 3 is skipped and release 4 is fetched.
        int storedVersion = getPrefs().getInt(KEY_VERSION, 0);
        if (releaseVersion <= storedVersion) {
            LogUtil.d(TAG, "bundle " + releaseVersion + " is not newer than " + storedVersion);
            return;
        }
        ThreadUtil.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                download(url, releaseVersion);
            }
        });
    }

    private void download(String url, int releaseVersion) {
        // A fixed name, so each new bundle replaces the previous one at the same path.
        File bundleFile = new File(context.getFilesDir(), BUNDLE_FILE_NAME);
        File tempFile = new File(context.getFilesDir(), BUNDLE_FILE_NAME + ".tmp");
        Request request = new Request.Builder().url(url).build();
        // try-with-resources closes the response, and with it the body, on every path.
        try (Response response = client.newCall(request).execute()) {
            ResponseBody body = response.body();
            // For a failed response nothing is written and the stored version stays, so a later
            // call with the same version tries again.
            if (!response.isSuccessful() || body == null) {
                LogUtil.w(TAG, "download bundle fail, code: " + response.code());
                return;
            }
            try (InputStream in = body.byteStream();
                 OutputStream out = new FileOutputStream(tempFile)) {
                byte[] buf = new byte[8192];
                int len;
                while ((len = in.read(buf)) != -1) {
                    out.write(buf, 0, len);
                }
            }
            // If the rename fails, the old bundle and the stored version stay as they were, and
            // finally removes the temporary file.
            if (!tempFile.renameTo(bundleFile)) {
                LogUtil.w(TAG, "rename bundle fail.");
                return;
            }
            // apply updates the in-memory preferences at once and writes them to disk in the
            // background.
            getPrefs().edit()
                    .putInt(KEY_VERSION, releaseVersion)
                    .putString(KEY_PATH, bundleFile.getAbsolutePath())
                    .apply();
            LogUtil.d(TAG, "bundle " + releaseVersion + " saved to " + bundleFile.getAbsolutePath());
        } catch (Exception e) {
            LogUtil.e(TAG, "download bundle fail.", e);
        } finally {
            // Runs on every path; after a successful rename the temporary file no longer exists,
            // so this removes only leftovers from failures.
            if (tempFile.exists()) {
                tempFile.delete();
            }
        }
    }

    /**
     * The path of the downloaded bundle, or null while none was downloaded.
     */
    public String getLatestJSCodeLocation() {
        String path = getPrefs().getString(KEY_PATH, null);
        // A recorded path whose file has gone also returns null, so the host falls back to its
        // default bundle.
        if (path == null || !new File(path).isFile()) {
            return null;
        }
        return path;
    }
}
