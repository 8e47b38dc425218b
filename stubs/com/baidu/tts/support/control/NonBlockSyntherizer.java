package com.baidu.tts.support.control;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;

/**
 * Stand-in for the non-blocking synthesizer of the speech synthesis engine: init and each speak
 * run on its own thread, so callers return at once.
 */
public class NonBlockSyntherizer extends MySyntherizer {

    private final HandlerThread thread;
    private final Handler workHandler;
    /** Token of queued speak requests, so stop drops them and nothing else. */
    private final Object speakToken = new Object();

    public NonBlockSyntherizer(Context context, InitConfig initConfig, Handler mainHandler) {
        super(context, initConfig, mainHandler);
        thread = new HandlerThread("NonBlockSyntherizer-thread");
        thread.start();
        workHandler = new Handler(thread.getLooper());
        workHandler.post(this::init);
    }

    @Override
    public void speak(String text, String utteranceId) {
        workHandler.postAtTime(() -> synthesize(text, utteranceId), speakToken, SystemClock.uptimeMillis());
    }

    /** Drops the speak requests not yet started. */
    @Override
    public void stop() {
        workHandler.removeCallbacksAndMessages(speakToken);
    }

    @Override
    public void release() {
        isInited = false;
        workHandler.removeCallbacksAndMessages(null);
        thread.quitSafely();
    }
}
