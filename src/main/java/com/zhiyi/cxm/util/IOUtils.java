/*
 * File and stream helpers that share one copy loop and one quiet close. They read a whole file
 * into memory, stream content into a print framework destination and report through its write
 * callback, pick a cache directory, and shrink a bitmap by repeated rescaling. Failures are logged
 * through LogUtil and become null or a callback failure rather than being thrown.
 */
package com.zhiyi.cxm.util;

import android.graphics.Bitmap;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintDocumentAdapter;

import com.zhiyi.cxm.common.CommonApplication;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class IOUtils {

    private static final String TAG = "IOUtils";

    /**
     * The external cache dir, else the internal cache dir.
     */
    public static String getDiskCacheDir() {
        // Needs CommonApplication.getInstance to be set already, which attachBaseContext does.
        CommonApplication app = CommonApplication.getInstance();
        // The external cache dir is null when shared storage is unavailable, hence the fallback.
        File dir = app.getExternalCacheDir();
        if (dir == null) {
            dir = app.getCacheDir();
        }
        return dir.getPath();
    }

    /**
     * All bytes of the file, or null when it can't be read.
     */
    public static byte[] readAllBytes(String path) {
        InputStream in = null;
        try {
            in = new FileInputStream(path);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            copy(in, out);
            return out.toByteArray();
        } catch (IOException e) {
            LogUtil.e(TAG, "readAllBytes fail: " + path, e);
            return null;
        } finally {
            // Runs on failure too; in is still null if the FileInputStream constructor threw.
            closeQuietly(in);
        }
    }

    /**
     * Copies the stream into the print destination, closes both and reports the result.
     */
    public static void loadAndClose(ParcelFileDescriptor destination,
                                    PrintDocumentAdapter.WriteResultCallback callback,
                                    InputStream in) {
        OutputStream out = null;
        String error = null;
        try {
            out = new FileOutputStream(destination.getFileDescriptor());
            copy(in, out);
            out.flush();
        } catch (IOException e) {
            LogUtil.e(TAG, "loadAndClose fail.", e);
            error = e.getMessage();
        } finally {
            closeQuietly(in);
            closeQuietly(out);
        }
        // The callback runs once, after both streams are closed: either finished with all pages,
        // or failed with the exception's message.
        if (error == null) {
            callback.onWriteFinished(new PageRange[]{PageRange.ALL_PAGES});
        } else {
            callback.onWriteFailed(error);
        }
    }

    /**
     * Scales the bitmap down until its byte count is within maxBytes.
     */
    public static Bitmap compressImage(Bitmap bitmap, int maxBytes) {
        // The size test stops the loop at a 1x1 bitmap, which might never get under a very small
        // maxBytes.
        while (bitmap.getByteCount() > maxBytes && (bitmap.getWidth() > 1 || bitmap.getHeight() > 1)) {
            // The square root of the byte ratio scales each side, capped at 0.9 so every pass
            // shrinks by at least 10%; for example, 4,000,000 bytes against 1,000,000 gives
            // sqrt(0.25) = 0.5, which halves each side and quarters the bytes.
            float scale = Math.min(0.9f, (float) Math.sqrt((double) maxBytes / bitmap.getByteCount()));
            int width = Math.max(1, (int) (bitmap.getWidth() * scale));
            int height = Math.max(1, (int) (bitmap.getHeight() * scale));
            bitmap = Bitmap.createScaledBitmap(bitmap, width, height, true);
        }
        return bitmap;
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        // 8 KB chunks until end of stream; neither stream is closed here, which is left to the
        // callers.
        byte[] buf = new byte[8192];
        int len;
        while ((len = in.read(buf)) != -1) {
            out.write(buf, 0, len);
        }
    }

    private static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                // A failed close is only logged as a warning and never changes the result already
                // computed.
                LogUtil.w(TAG, "close fail: " + e.getMessage());
            }
        }
    }
}
