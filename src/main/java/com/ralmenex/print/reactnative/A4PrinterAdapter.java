/*
 * Prints a document fetched over HTTP through the Android print framework, for a React Native
 * caller that learns the outcome through a Promise. printA4 checks filePath and the paper key,
 * then opens the system print flow with an adapter whose onLayout tracks the paper size the user
 * picks. Its onWrite downloads the file on a worker thread, with {model} in the URL replaced by
 * the current paper key, and streams it to the print output. The promise is rejected on bad input
 * or setup errors, and resolved with the job name when the framework calls onFinish.
 */
package com.ralmenex.print.reactnative;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintAttributes.MediaSize;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.PrintManager;
import android.text.TextUtils;

import androidx.annotation.RequiresApi;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.modules.network.ForwardingCookieHandler;
import com.facebook.react.modules.network.OkHttpClientProvider;
import com.zhiyi.cxm.bean.Constant;
import com.zhiyi.cxm.util.IOUtils;
import com.zhiyi.cxm.util.ThreadUtil;

import java.net.HttpURLConnection;

import okhttp3.JavaNetCookieJar;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * @Description A4打印
 */
@RequiresApi(api = Build.VERSION_CODES.KITKAT)
public class A4PrinterAdapter {

    /**
     * Used as the error code in every promise rejection made by printA4.
     */
    private String name;

    public A4PrinterAdapter(String name) {
        this.name = name;
    }

    private String getName() {
        return name;
    }

    /**
     * @param jsonParam
     * @Description 执行打印
     */
    public void printA4(Activity activity, final ReactContext context, ReadableMap jsonParam, Promise promise) {
        // filePath is a URL template; a missing or empty value rejects before any print UI opens.
        String filePath = jsonParam.hasKey("filePath") ? jsonParam.getString("filePath") : null;
        if (TextUtils.isEmpty(filePath)) {
            promise.reject(getName(), "请设置打印文档http链接");
            return;
        }

        String pageType = jsonParam.hasKey("pageTypeKey") ? jsonParam.getString("pageTypeKey") : "";
        if (TextUtils.isEmpty(pageType)) {
            promise.reject(getName(), "请设置打印文档默认纸张");
            return;
        }

        // Only A5, A6 and 4x6 are accepted, compared exactly, so for example a5 in lowercase is
        // rejected.
        MediaSize pageTypeSize = getPrintMediaSize(pageType);
        if (pageTypeSize == null) {
            promise.reject(getName(), "打印文档默认纸张只支持 A5、A6、4x6");
            return;
        }

        // The job name falls back to the same default both when the key is absent and when its
        // value is empty.
        String jobName = jsonParam.hasKey("jobName") ? jsonParam.getString("jobName") : "打印文档";
        if (TextUtils.isEmpty(jobName)) jobName = "打印文档";
        try {
            final String jobTempName = jobName;
            PrintManager printManager = (PrintManager) activity.getSystemService(Context.PRINT_SERVICE);
            PrintDocumentAdapter printAdapter = new PrintDocumentAdapter() {
                // Starts at the requested size and is replaced in onLayout when the user picks a
                // supported size; any other pick keeps the previous value.
                private MediaSize currentPageType = getPrintMediaSize(pageType);

                @Override
                public void onWrite(final PageRange[] pages, final ParcelFileDescriptor destination, final CancellationSignal cancellationSignal, final WriteResultCallback callback) {
                    // This key decides which file is downloaded; A6 and 4x6 both map to A6, so
                    // with 4x6 paper the {model} placeholder becomes A6.
                    String currentPageTypeKey = getPrintPageTypeKey(currentPageType);
                    if (TextUtils.isEmpty(currentPageTypeKey)) {
                        callback.onWriteFailed("暂不支持该类型纸张，请重试");
                        return;
                    }
                    // The download and copy run on a pool thread so the network call does not
                    // block the thread that called onWrite; the callback is answered later from
                    // that thread.
                    ThreadUtil.getInstance().execute(() -> {
                        OkHttpClient okHttpClientSource = null;
                        ForwardingCookieHandler cookieHandler = null;
                        //源文件流
                        Response sourceResponse = null;
                        boolean hasResult = false;
                        try {
                            // A client derived from React Native's shared one, with its own jar
                            // over the app's cookies, so the shared client's jar is left alone.
                            cookieHandler = new ForwardingCookieHandler(context);
                            okHttpClientSource = OkHttpClientProvider.getOkHttpClient().newBuilder()
                                    .cookieJar(new JavaNetCookieJar(cookieHandler)).build();
                            // Example: a template ending in label_{model}.pdf with A5 selected
                            // requests label_A5.pdf.
                            String currentFilePath = filePath.replace("{model}", currentPageTypeKey);
                            Request sourceRequest = new Request.Builder().url(currentFilePath).build();
                            sourceResponse = okHttpClientSource.newCall(sourceRequest).execute();
                            // Only HTTP 200 with a body counts; IOUtils.loadAndClose is handed the
                            // destination and callback, and hasResult keeps the generic failure
                            // below from also being sent for this write.
                            if (HttpURLConnection.HTTP_OK == sourceResponse.code()) {
                                ResponseBody sourceBody = sourceResponse.body();
                                if (sourceBody != null) {
                                    IOUtils.loadAndClose(destination, callback, sourceBody.byteStream());
                                    hasResult = true;
                                }
                            }
                            sourceResponse.close();
                        } catch (Exception e) {
                            // Any exception above is only printed; hasResult stays false unless
                            // the copy had already finished, so the failure callback below is
                            // sent.
                            e.printStackTrace();
                        }
                        if (!hasResult) callback.onWriteFailed("未获取打印内容，请重试");
                    });
                }

                @Override
                public void onLayout(PrintAttributes oldAttributes, PrintAttributes newAttributes, CancellationSignal cancellationSignal, LayoutResultCallback callback, Bundle metadata) {
                    // A cancelled layout is answered with onLayoutCancelled alone, without a
                    // layout result.
                    if (cancellationSignal.isCanceled()) {
                        callback.onLayoutCancelled();
                        return;
                    }
                    // Only the three supported sizes change the choice; 4x6 is stored as ISO_A6,
                    // so later writes fetch the A6 file.
                    if (newAttributes != null && newAttributes.getMediaSize() != null) {
                        MediaSize mediaSizeTemp = newAttributes.getMediaSize();
                        if (MediaSize.ISO_A5.equals(mediaSizeTemp)) {
                            currentPageType = MediaSize.ISO_A5;
                        } else if (MediaSize.ISO_A6.equals(mediaSizeTemp)) {
                            currentPageType = MediaSize.ISO_A6;
                        } else if (Constant.PrinterConfig.SIZE_4X6.equals(mediaSizeTemp)) {
                            currentPageType = MediaSize.ISO_A6;
                        }
                    }
                    // Reports the content as changed on every layout, so the framework asks for a
                    // new write, which downloads the file again; no page count is set.
                    callback.onLayoutFinished(new PrintDocumentInfo.Builder(jobTempName).setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT).build(), true);
                }

                @Override
                public void onFinish() {
                    // Resolves with the job name when the framework ends the session, which does
                    // not show whether any pages were printed.
                    promise.resolve(jobTempName);
                }
            };
            // Preselects the requested paper size with no margins as the starting attributes in
            // the system print dialog.
            MediaSize mediaSize = MediaSize.ISO_A6;
            if (!TextUtils.isEmpty(pageType)) {
                mediaSize = getPrintMediaSize(pageType);
            }
            PrintAttributes attributes = new PrintAttributes.Builder().setMediaSize(mediaSize).setMinMargins(PrintAttributes.Margins.NO_MARGINS).build();
            printManager.print(jobName, printAdapter, attributes);
        } catch (Exception e) {
            promise.reject(getName(), e);
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.KITKAT)
    private MediaSize getPrintMediaSize(String pageTypeKey) {
        MediaSize pageSize = null;
        if ("A5".equals(pageTypeKey)) {
            pageSize = MediaSize.ISO_A5;
        } else if ("A6".equals(pageTypeKey)) {
            pageSize = MediaSize.ISO_A6;
        } else if ("4x6".equals(pageTypeKey)) {
            pageSize = Constant.PrinterConfig.SIZE_4X6;
        }
        return pageSize;
    }

    /**
     * Reverse mapping used to build the download URL; 4x6 gives the same key as A6, and any other
     * size gives null.
     */
    private String getPrintPageTypeKey(PrintAttributes.MediaSize mediaSize) {
        String pageSizeKey = null;
        if (MediaSize.ISO_A5.equals(mediaSize)) {
            pageSizeKey = "A5";
        } else if (MediaSize.ISO_A6.equals(mediaSize)) {
            pageSizeKey = "A6";
        } else if (Constant.PrinterConfig.SIZE_4X6.equals(mediaSize)) {
            pageSizeKey = "A6";
        }
        return pageSizeKey;
    }

}
