package com.iflytek.cloud;

/**
 * Stand-in for a recognition result of the speech recognition cloud SDK: the result JSON.
 */
public class RecognizerResult {

    private final String json;

    public RecognizerResult(String json) {
        this.json = json;
    }

    public String getResultString() {
        return json;
    }
}
