package com.baidu.tts.support.listener;

/**
 * Stand-in for the base synthesis listener of the speech synthesis engine. The base callbacks do
 * nothing; subclasses override what they need.
 */
public class MessageListener {

    /** A chunk of 16 kHz 16-bit mono PCM; progress is the count of characters it covers so far. */
    public void onSynthesizeDataArrived(String utteranceId, byte[] data, int progress) {
    }

    public void onSpeechStart(String utteranceId) {
    }

    public void onSpeechFinish(String utteranceId) {
    }
}
