/*
 * Singleton offering a cached thread pool for background work and a main-looper Handler for
 * getting back onto the UI thread.
 */
package com.zhiyi.cxm.util;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ThreadUtil {

    private static final ThreadUtil instance = new ThreadUtil();

    /**
     * Reuses idle threads and creates new ones on demand, with no upper bound.
     */
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private ThreadUtil() {
    }

    public static ThreadUtil getInstance() {
        return instance;
    }

    public void execute(Runnable runnable) {
        executor.execute(runnable);
    }

    /**
     * Runs at once when called on the main thread, else posts to the main looper.
     */
    public void runOnUiThread(Runnable runnable) {
        // Comparing loopers detects the main thread; running inline there avoids queuing behind
        // messages that are already pending.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            mainHandler.post(runnable);
        }
    }
}
