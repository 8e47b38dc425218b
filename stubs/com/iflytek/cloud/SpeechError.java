package com.iflytek.cloud;

/**
 * Stand-in for an error of the speech recognition cloud SDK: a code and its description.
 */
public class SpeechError {

    private final int code;
    private final String description;

    public SpeechError(int code, String description) {
        this.code = code;
        this.description = description;
    }

    public int getErrorCode() {
        return code;
    }

    public String getErrorDescription() {
        return description;
    }

    /** The description, with the code appended when withCode is set. */
    public String getPlainDescription(boolean withCode) {
        return withCode ? description + " (error code " + code + ")" : description;
    }
}
