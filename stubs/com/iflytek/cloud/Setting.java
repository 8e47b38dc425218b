package com.iflytek.cloud;

/**
 * Stand-in for the log setting of the speech recognition cloud SDK.
 */
public class Setting {

    private static boolean showLog = true;

    public static void setShowLog(boolean show) {
        showLog = show;
    }
}
