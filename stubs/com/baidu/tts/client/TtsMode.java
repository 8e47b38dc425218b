package com.baidu.tts.client;

/**
 * Stand-in for the synthesis modes of the speech synthesis engine.
 */
public enum TtsMode {
    ONLINE, OFFLINE, MIX
}
