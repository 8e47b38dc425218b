package com.iflytek.cloud;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the recognizer of the speech recognition cloud SDK. It keeps its parameters and
 * whether it is listening. There is no cloud here: whoever plays the cloud hands results and
 * errors in through deliverResult and deliverError, which pass them to the listener of the
 * current session.
 */
public class SpeechRecognizer {

    private final Map<String, String> params = new HashMap<>();
    private RecognizerListener listener;
    private boolean listening;

    private SpeechRecognizer() {
    }

    public static SpeechRecognizer createRecognizer(Context context, InitListener initListener) {
        SpeechRecognizer recognizer = new SpeechRecognizer();
        if (initListener != null) initListener.onInit(0);
        return recognizer;
    }

    public synchronized boolean setParameter(String key, String value) {
        params.put(key, value);
        return true;
    }

    public synchronized String getParameter(String key) {
        return params.get(key);
    }

    public synchronized int startListening(RecognizerListener listener) {
        this.listener = listener;
        listening = true;
        listener.onBeginOfSpeech();
        return 0;
    }

    /** Ends the recording; the session's results may still arrive. */
    public synchronized void stopListening() {
        listening = false;
        if (listener != null) listener.onEndOfSpeech();
    }

    /** Ends the session; nothing more reaches its listener. */
    public synchronized void cancel() {
        listening = false;
        listener = null;
    }

    public synchronized boolean isListening() {
        return listening;
    }

    /** Hands a result JSON of the current session to its listener; the last one ends the session. */
    public void deliverResult(String json, boolean isLast) {
        RecognizerListener target;
        synchronized (this) {
            target = listener;
            if (isLast) {
                listening = false;
                listener = null;
            }
        }
        if (target != null) target.onResult(new RecognizerResult(json), isLast);
    }

    /** Hands an error to the listener of the current session and ends it. */
    public void deliverError(SpeechError error) {
        RecognizerListener target;
        synchronized (this) {
            target = listener;
            listening = false;
            listener = null;
        }
        if (target != null) target.onError(error);
    }
}
