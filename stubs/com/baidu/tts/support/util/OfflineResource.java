package com.baidu.tts.support.util;

import android.content.Context;

/**
 * Stand-in for the offline model files of the speech synthesis engine. No offline model ships
 * here, so both file names are empty.
 */
public class OfflineResource {

    public OfflineResource(Context context) {
    }

    public String getTextFilename() {
        return "";
    }

    public String getModelFilename() {
        return "";
    }
}
