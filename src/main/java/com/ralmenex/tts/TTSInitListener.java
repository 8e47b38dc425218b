/*
 * Callback pair for reporting whether TTS initialisation succeeded or failed.
 */
package com.ralmenex.tts;

/**
 * 初始化监听器
 */
public interface TTSInitListener {
    void initSuccess();

    void initFail();
}
