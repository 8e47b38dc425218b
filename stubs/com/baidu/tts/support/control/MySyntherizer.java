package com.baidu.tts.support.control;

import android.content.Context;
import android.os.Handler;

import com.baidu.tts.client.TtsMode;
import com.baidu.tts.support.listener.MessageListener;

/**
 * Stand-in for the synthesizer of the speech synthesis engine. There is no voice here: each
 * character of the text becomes 160 ms of a plain tone (16 kHz, 16-bit little-endian, mono), so
 * the PCM grows with the text. It is reported to the config's listener as onSpeechStart, one
 * onSynthesizeDataArrived per character and onSpeechFinish. Init and speak are done by
 * subclasses on their own thread.
 */
public abstract class MySyntherizer {

    /** Message.what sent to the Handler given to the constructor once init is done. */
    public static final int INIT_SUCCESS = 2;

    private static final int SAMPLE_RATE = 16000;
    private static final int SAMPLES_PER_CHAR = SAMPLE_RATE * 160 / 1000;

    protected final Context context;
    protected final InitConfig initConfig;
    protected final Handler mainHandler;
    protected volatile boolean isInited;

    protected MySyntherizer(Context context, InitConfig initConfig, Handler mainHandler) {
        this.context = context;
        this.initConfig = initConfig;
        this.mainHandler = mainHandler;
    }

    protected void init() {
        isInited = true;
        if (mainHandler != null) mainHandler.sendEmptyMessage(INIT_SUCCESS);
    }

    public boolean isOK() {
        return isInited;
    }

    public TtsMode getTtsMode() {
        return initConfig.getTtsMode();
    }

    public abstract void speak(String text, String utteranceId);

    public abstract void stop();

    public abstract void release();

    protected void synthesize(String text, String utteranceId) {
        MessageListener listener = initConfig.getListener();
        listener.onSpeechStart(utteranceId);
        for (int i = 0; i < text.length(); i++) {
            // a tone between 300 and 790 Hz picked by the character
            double freq = 300 + (text.charAt(i) % 50) * 10;
            byte[] pcm = new byte[SAMPLES_PER_CHAR * 2];
            for (int s = 0; s < SAMPLES_PER_CHAR; s++) {
                short v = (short) (8000 * Math.sin(2 * Math.PI * freq * s / SAMPLE_RATE));
                pcm[2 * s] = (byte) v;
                pcm[2 * s + 1] = (byte) (v >> 8);
            }
            listener.onSynthesizeDataArrived(utteranceId, pcm, i + 1);
        }
        listener.onSpeechFinish(utteranceId);
    }
}
