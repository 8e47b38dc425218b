/*
 * Shows a progress bar and a percentage while DownloadManager fetches the APK named by the
 * "downloadUrl" extra, then calls installApk. Each listener callback moves to the UI thread with
 * runOnUiThread before it touches views or finishes. With the "enableForce" extra set, the
 * activity stays open after success or an error and ignores the back key; otherwise it finishes
 * after installing or after showing an error toast. The listener is registered in onCreate and
 * removed in onDestroy, where the download is also stopped.
 */
package com.ralmenex.activity;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.ralmenex.R;
import com.ralmenex.utils.DownloadManager;

/**
 * Downloads the APK with progress and opens the installer. A forced update can't be left.
 */
public class DownloadActivity extends Activity {

    private ProgressBar progressBar;
    private TextView percentText;
    private DownloadManager downloadManager;
    private boolean enableForce;

    /**
     * Kept in a field so that the same instance can be passed to the static removeListener in
     * onDestroy.
     */
    private final DownloadManager.DownloadListener downloadListener = new DownloadManager.DownloadListener() {
        @Override
        public void onDownloadProgress(final int progress) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    progressBar.setProgress(progress);
                    // The value is shown as given, so 42 reads "42%".
                    percentText.setText(progress + "%");
                }
            });
        }

        @Override
        public void onDownloadSuccess() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The installer is opened before any finish, so a forced update screen stays
                    // behind it.
                    downloadManager.installApk();
                    if (!enableForce) {
                        finish();
                    }
                }
            });
        }

        @Override
        public void onDownloadFail() {
            onError(R.string.download_fail);
        }

        @Override
        public void onNetworkError() {
            onError(R.string.download_network_error);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_download);
        progressBar = findViewById(R.id.download_progress);
        percentText = findViewById(R.id.download_percent);

        String downloadUrl = getIntent().getStringExtra("downloadUrl");
        enableForce = getIntent().getBooleanExtra("enableForce", false);

        downloadManager = new DownloadManager(this);
        // Registered before startDownLoadApk, so callbacks fired as soon as the download begins
        // have a listener.
        DownloadManager.addListener(downloadListener);
        downloadManager.startDownLoadApk(downloadUrl);
    }

    private void onError(final int messageId) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(DownloadActivity.this, messageId, Toast.LENGTH_SHORT).show();
                // A forced update keeps the screen open after the toast, leaving no way back into
                // the app from here.
                if (!enableForce) {
                    finish();
                }
            }
        });
    }

    @Override
    public void onBackPressed() {
        if (enableForce) {
            // For a forced update the back key is consumed.
            return;
        }
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        // The listener is removed and the download stopped before the activity is torn down.
        DownloadManager.removeListener(downloadListener);
        downloadManager.stopDownLoadApk();
        super.onDestroy();
    }
}
