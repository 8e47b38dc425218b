package com.baidu.tts.support.control;

import com.baidu.tts.client.TtsMode;
import com.baidu.tts.support.listener.MessageListener;

import java.util.Map;

/**
 * Stand-in for the init settings of the speech synthesis engine.
 */
public class InitConfig {

    private final String appId;
    private final String appKey;
    private final String secretKey;
    private final TtsMode ttsMode;
    private final Map<String, String> params;
    private final MessageListener listener;

    public InitConfig(String appId, String appKey, String secretKey, TtsMode ttsMode,
                      Map<String, String> params, MessageListener listener) {
        this.appId = appId;
        this.appKey = appKey;
        this.secretKey = secretKey;
        this.ttsMode = ttsMode;
        this.params = params;
        this.listener = listener;
    }

    public TtsMode getTtsMode() {
        return ttsMode;
    }

    public MessageListener getListener() {
        return listener;
    }
}
