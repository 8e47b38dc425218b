package com.iflytek.cloud;

import android.content.Context;

/**
 * Stand-in for the entry point of the speech recognition cloud SDK: keeps the parameters
 * ("appid=...") it was created with.
 */
public class SpeechUtility {

    private static SpeechUtility utility;

    private final String params;

    private SpeechUtility(String params) {
        this.params = params;
    }

    public static synchronized SpeechUtility createUtility(Context context, String params) {
        utility = new SpeechUtility(params);
        return utility;
    }
}
