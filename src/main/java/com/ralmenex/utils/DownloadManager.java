/*
 * Downloads an APK from a URL on a background thread into one fixed file in the application's
 * external cache directory, then opens the system installer on that file. startDownLoadApk stores
 * the URL, clears the cancel flag and starts a thread that runs mDownApkRunnable. The runnable
 * streams the response into the file and reports progress, completion, failure or network loss to
 * every listener in the static list through progressBar. stopDownLoadApk sets a flag that the copy
 * loop checks after each chunk. Listeners are static, so all instances share them, and both
 * install methods act only if the file exists.
 */
package com.ralmenex.utils;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.core.content.FileProvider;

import com.zhiyi.cxm.common.CommonApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class DownloadManager {

    private static final String TAG = "DownloadManager";
    private Context mContext;
    private ConnectivityManager connectivityManager;
    /**
     * Computed once when the class loads, so the application instance must already exist by then;
     * every instance writes to and installs from this same file.
     */
    private static final String apkStoragePath = CommonApplication.getInstance().getExternalCacheDir() + File.separator + "caixm.apk";

    public DownloadManager(Context context) {
        // Keeps only the application context, so an Activity is not held; installApk must
        // therefore start the installer with FLAG_ACTIVITY_NEW_TASK.
        mContext = context.getApplicationContext();
        connectivityManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    private Thread downloadThread;

    /**
     * Volatile because stopDownLoadApk writes it on the caller's thread while the download thread
     * reads it in the loop condition.
     */
    private volatile boolean isCancel = false;

    /**
     * Clears the flag first so that an earlier stop does not end this download at once;
     * downloadUrl is set before start(), so the new thread sees it.
     */
    public void startDownLoadApk(String url) {
        isCancel = false;
        downloadUrl = url;
        downloadThread = new Thread(mDownApkRunnable);
        downloadThread.start();
    }

    private String downloadUrl = "";

    private enum downtype {
        DOWNLOAD_PROGRESS,
        DOWNLOAD_OVER,
        DOWNLOAD_FAIL,
        NETWORK_ERROR,
    }

    /**
     * 监听下载进度
     */
    public interface DownloadListener {
        void onDownloadProgress(int progress);

        void onDownloadSuccess();

        void onDownloadFail();

        void onNetworkError();
    }

    /**
     * A copy-on-write list lets listeners be added or removed while the download thread iterates
     * over it; each loop walks a snapshot.
     */
    public static List<DownloadListener> downloadListeners = new CopyOnWriteArrayList<>();

    /**
     * 下载进度的提示(可根据具体需求替换为自己的UI控件)
     *
     * @param type
     */
    private void progressBar(downtype type, int progress) {
        // Maps one event type to one callback on every listener; NETWORK_ERROR falls to the last
        // branch. Callbacks run on the download thread, not the main thread.
        if (downloadListeners != null && downloadListeners.size() > 0) {
            for (DownloadListener downloadListener : downloadListeners) {
                if (type == downtype.DOWNLOAD_PROGRESS) { // 显示进度
                    downloadListener.onDownloadProgress(progress);
                } else if (type == downtype.DOWNLOAD_OVER) { // 下载完毕
                    downloadListener.onDownloadSuccess();
                } else if (type == downtype.DOWNLOAD_FAIL) { // 下载异常
                    downloadListener.onDownloadFail();
                } else { // 网络异常
                    downloadListener.onNetworkError();
                }
            }
        }
    }

    public void stopDownLoadApk() {
        // Only sets the flag; the loop ends after writing the current chunk and sends no success
        // or failure callback.
        isCancel = true;
    }

    Runnable mDownApkRunnable = new Runnable() {
        @Override
        public void run() {
            URL url = null;
            HttpURLConnection httpURLConnection = null;
            InputStream is = null;
            FileOutputStream fos = null;
            int l;
            int per = 0;
            try {
                url = new URL(downloadUrl);
                httpURLConnection = (HttpURLConnection) url.openConnection();
                // Asks for an unencoded body so the content length matches the bytes actually
                // read, which keeps the percentage meaningful.
                httpURLConnection.setRequestProperty("Accept-Encoding", "identity");
                httpURLConnection.connect();
                // Is -1 when the server sends no length; progress then stays at 0 throughout.
                int length = httpURLConnection.getContentLength();
                Log.i(TAG, "length:" + length);
                is = httpURLConnection.getInputStream();
                File file = new File(apkStoragePath);
                if (file.exists()) {
                    file.delete();
                }

                fos = new FileOutputStream(file);
                long total = 0;
                byte[] buf = new byte[1024];
                do {
                    l = is.read(buf);
                    if (l > 0) total += l;
                    // total is a long, so total * 100 cannot overflow an int; e.g. 1,024,000 of
                    // 2,048,000 bytes gives 102,400,000 / 2,048,000 = 50.
                    per = length > 0 ? (int) Math.abs((total * 100 / length)) : 0;
                    //per 为当前进度，在0到100中间取值
                    progressBar(downtype.DOWNLOAD_PROGRESS, per);
                    // read returns -1 at end of stream; progress is reported once more with the
                    // final value, then DOWNLOAD_OVER follows.
                    if (l <= 0) {
                        //下载完毕时触发
                        progressBar(downtype.DOWNLOAD_OVER, per);
                        break;
                    } else {
                        fos.write(buf, 0, l);
                        // The network is checked after every chunk; if there is no active network,
                        // NETWORK_ERROR is sent and the loop stops without a success callback.
                        NetworkInfo info = connectivityManager.getActiveNetworkInfo();
                        if (info == null || !info.isAvailable()) {
                            // 网络不可用时触发
                            progressBar(downtype.NETWORK_ERROR, per);
                            break;
                        }
                    }
                } while (!isCancel);
                // Closes on the normal path; the finally block repeats these steps so that streams
                // opened before an exception are closed as well.
                fos.flush();
                fos.close();
                is.close();
                httpURLConnection.disconnect();
            } catch (MalformedURLException e) {
                Log.i(TAG, "MalformedURLException: " + e.getMessage());
                progressBar(downtype.DOWNLOAD_FAIL, per);
            } catch (IOException e) {
                Log.i(TAG, "IOException: " + e.getMessage());
                progressBar(downtype.DOWNLOAD_FAIL, per);
            } catch (Exception e) {
                Log.i(TAG, "Exception: " + e.getMessage());
                progressBar(downtype.DOWNLOAD_FAIL, per);
            } finally {
                try {
                    if (fos != null) {
                        fos.flush();
                        fos.close();
                    }
                    if (is != null) {
                        is.close();
                    }
                    if (httpURLConnection != null) {
                        httpURLConnection.disconnect();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Reset here as well, so that a stop requested during this run does not carry over
                // into the flag's state afterwards.
                isCancel = false;
            }
        }
    };

    // 打开安装APP界面
    public void InstallApk(Context context) {
        //获取下载保存的文件
        File file = new File(apkStoragePath);
        // Does nothing when no downloaded file exists.
        if (file.exists()) {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            //兼容7.0
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                Log.v(TAG, "7.0以上，正在安装apk...");
                Uri apkUri = FileProvider.getUriForFile(mContext, "com.zhiyi.multiportapp.provider", file);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                intent.setDataAndType(apkUri, "application/vnd.android.package-archive");
            } else {
                Log.v(TAG, "7.0以下，正在安装apk...");
                intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
            }
            // No NEW_TASK flag is set on this path, so the caller must pass an Activity context.
            context.startActivity(intent);
        }
    }

    /**
     * Same install flow as InstallApk, but it starts the activity from the stored application
     * context.
     */
    public void installApk() {
        File file = new File(apkStoragePath);
        if (file.exists()) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) { //判读版本是否在7.0以上
                //参数1 上下文, 参数2 在AndroidManifest中的android:authorities值, 参数3  共享的文件
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK); // 在非activity的context中启动activity需要打开
                Uri apkUri = FileProvider.getUriForFile(mContext.getApplicationContext(), "com.zhiyi.multiportapp.provider", file);
                //添加这一句表示对目标应用临时授权该Uri所代表的文件
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                intent.setDataAndType(apkUri, "application/vnd.android.package-archive");
            } else {
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK); // 在非activity的context中启动activity需要打开
                intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
            }
            mContext.startActivity(intent);
        }
    }

    /**
     * The contains check prevents a listener from being registered twice; because the list is
     * static, a listener keeps receiving callbacks until it is removed.
     */
    public static void addListener(DownloadListener downloadListener) {
        if (!downloadListeners.contains(downloadListener)) {
            downloadListeners.add(downloadListener);
        }
    }

    public static void removeListener(DownloadListener downloadListener) {
        downloadListeners.remove(downloadListener);
    }
}
