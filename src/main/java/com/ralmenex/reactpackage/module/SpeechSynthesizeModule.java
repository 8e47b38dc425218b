/*
 * Gives JavaScript a SpeechSynthesize module that passes non-empty text to the shared TTSUtil
 * instance to be spoken, and only logs a warning for null or empty text.
 */
package com.ralmenex.reactpackage.module;

import android.text.TextUtils;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactMethod;
import com.ralmenex.reactpackage.BaseModule;
import com.ralmenex.utils.TTSUtil;
import com.zhiyi.cxm.util.LogUtil;

public class SpeechSynthesizeModule extends BaseModule {

    private static final String TAG = SpeechSynthesizeModule.class.getSimpleName();

    public SpeechSynthesizeModule(ReactApplicationContext context) {
        super(context);


    }

    @Override
    public String getName() {
        return "SpeechSynthesize";
    }

    @ReactMethod
    public void speech(String text) {
        // TextUtils.isEmpty covers both null and the empty string.
        if (TextUtils.isEmpty(text)) {
            LogUtil.w(TAG, "speech false, text is null.");
            return;
        }
        TTSUtil.getInstance().speak(text);
    }
}
