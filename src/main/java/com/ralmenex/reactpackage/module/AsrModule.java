/*
 * Exposes a cloud speech recognizer to JavaScript as the native module "Asr". init creates one
 * static recognizer, its listener and its default parameters. start, stop and cancel control
 * listening, and every other method uses the recognizer, so init must run before any of them.
 * Results arrive through the listener and are merged by parseResult into mIatResults, keyed by
 * sentence number. They are emitted as onRecognizerDwaResult while partial and as
 * onRecognizerResult when final, and errors are emitted as onRecognizerError. The recognizer,
 * listener, context and timing fields are static and shared by all instances; the result map
 * belongs to each instance.
 */
package com.ralmenex.reactpackage.module;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Environment;

import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.facebook.react.uimanager.IllegalViewOperationException;
import com.iflytek.cloud.RecognizerListener;
import com.iflytek.cloud.RecognizerResult;
import com.iflytek.cloud.Setting;
import com.iflytek.cloud.SpeechError;
import com.iflytek.cloud.SpeechRecognizer;
import com.iflytek.cloud.SpeechUtility;
import com.ralmenex.reactpackage.BaseModule;
import com.ralmenex.utils.AsrJsonParser;
import com.zhiyi.cxm.util.LogUtil;

import java.util.HashMap;
import java.util.LinkedHashMap;

import org.json.JSONObject;

public class AsrModule extends BaseModule {

    // 语音听写对象
    private static SpeechRecognizer mIat;
    private static RecognizerListener mIatListener;
    /**
     * LinkedHashMap keeps keys in insertion order, so joining the values rebuilds the text in the
     * order the sentences arrived.
     */
    private HashMap<String, String> mIatResults = new LinkedHashMap<>();
    /**
     * Overwritten by each new instance. Both init and onJSEvent use it.
     */
    private static ReactContext context;
    public AsrModule(ReactApplicationContext reactContext) {
        super(reactContext);
        context = reactContext;
    }

    private static final String TAG = AsrModule.class.getSimpleName();

    @ReactMethod
    public void init(String appId) {
        LogUtil.d(TAG, "init " + appId);
        // A later call with a different appId is ignored once the recognizer exists.
        if (null != mIat) {
            return; // 避免重复初始化
        }

        // 请勿在“=”与 appid 之间添加空格及空转义符
        SpeechUtility.createUtility(context, "appid" + "=" + appId);

        // 关闭语音云 SDK 日志打印
        Setting.setShowLog(false);

        // 与云端交互使用 SpeechRecognizer
        mIat = SpeechRecognizer.createRecognizer(context, null);

        // 初始化监听
        mIatListener = new RecognizerListener() {

            @Override
            public void onVolumeChanged(int i, byte[] bytes) {
            }

            @Override
            public void onBeginOfSpeech() {
            }

            @Override
            public void onEndOfSpeech() {
            }

            @Override
            public void onResult(RecognizerResult recognizerResult, boolean isLast) {
                // Partial and final results both go through onIatResult, and isLast decides which
                // event is sent.
                onIatResult(recognizerResult, isLast);
            }

            @Override
            public void onError(SpeechError speechError) {
                onIatError(speechError);
            }

            @Override
            public void onEvent(int i, int i1, int i2, Bundle bundle) {
            }
        };

        // These defaults are applied once. Later setParameter calls from JavaScript override them.
        setIatParam();

    }



    @ReactMethod
    public void requestPermission() {
        this.innerRequestPermission();
    }

    /**
     * Returns false when there is no current activity or when the permission is missing. In the
     * second case it also starts the system request, using code RECORD_AUDIO_PERMISSION, and
     * returns at once without waiting for the answer, so the caller must call start again after
     * the user grants access.
     */
    private boolean innerRequestPermission() {
        Activity activity = this.getCurrentActivity();
        if(activity == null) {
            return false;
        }
        if (ActivityCompat.checkSelfPermission(activity,
                Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {

            ActivityCompat.requestPermissions(activity,
                    new String[]{Manifest.permission.RECORD_AUDIO},
                    RECORD_AUDIO_PERMISSION);

            return  false;
        } else {
            return true;
        }
    }

    @ReactMethod
    public void hasPermission(Promise promise) {
        try {
            Activity activity = this.getCurrentActivity();
            // Resolves false both when no activity is attached and when the permission is not
            // granted.
            if(activity != null && ActivityCompat.checkSelfPermission(activity,
                    Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
                promise.resolve(true);
            } else {
                promise.resolve(false);
            }
        } catch (Exception e) {
            promise.reject("Error: hasPermission", e);
        }
    }


    @ReactMethod
    public void start() {

        LogUtil.d(TAG, "start");

        // Runs before the permission check, so earlier text is discarded even when start returns
        // early.
        mIatResults.clear();

        if(!this.innerRequestPermission()) {
            return;
        }

        // Duration in the final event is measured from this point, in milliseconds.
        startTime = System.currentTimeMillis();

        // An active session is cancelled before the new one begins, so only one session listens at
        // a time.
        if (mIat.isListening()) {
            mIat.cancel();
        }

        // 开始识别，并设置监听器
        mIat.startListening(mIatListener);
    }

    @ReactMethod
    public void cancel() {
        if (mIat.isListening()) {
            mIat.cancel();
        }
    }

    @ReactMethod
    public void isListening(Promise promise) {
        try {
            if (mIat.isListening()) {
                promise.resolve(true);
            } else {
                promise.resolve(false);
            }
        } catch (Exception e) {
            promise.reject("Error: isListening()", e);
        }
    }

    private static long startTime;
    private static long endTime;

    @ReactMethod
    public void stop() {
        LogUtil.d(TAG, "stop");

        if (mIat.isListening()) {
            mIat.stopListening();
        }
    }

    @ReactMethod
    public void setParameter(String key, String value) {
        if (key.equals("asr_audio_path")) {
            // Plain string concatenation, so the value should begin with a separator: "/a.wav"
            // becomes the external storage path followed by "/a.wav".
            value = Environment.getExternalStorageDirectory() + value;
        }
        mIat.setParameter(key, value);
    }

    @ReactMethod
    public void getParameter(String key, Promise promise) {

        String value = mIat.getParameter(key);
        try {
            promise.resolve(value);
        } catch (IllegalViewOperationException e) {
            promise.reject("Error: getParameter()", e);
        }

    }

    private void setIatParam() {
        mIat.setParameter("engine_type", "cloud");
        mIat.setParameter("result_type", "json");

        //"zh_cn"：中文
        mIat.setParameter("language", "zh_cn");
        mIat.setParameter("accent", "mandarin");
        //设置语音前端点静音检测时间
        mIat.setParameter("vad_bos", "10000");

        //设置语音后端点静音检测时间
        mIat.setParameter("vad_eos", "10000");

        mIat.setParameter("asr_ptt", "1");

        // 开启动态修正功能，结果在 parseResult 中按 pgs/rg 字段替换
        mIat.setParameter("asr_dwa", "wpgs");
    }

    /**
     * Combines dynamic-correction fragments into the full text so far. For example, sn 1 gives
     * "hel" and sn 2 gives "lo"; then sn 3 arrives with pgs "rpl", rg "[1,2]" and text "hello".
     * That removes keys "1" and "2", adds "3", and returns "hello". Any parsing error returns an
     * empty string.
     */
    private String parseResult(String json) {
        String text = AsrJsonParser.parseIatResult(json);

        String sn = null;
        // 读取json结果中的sn字段
        try {
            JSONObject resultJson = new JSONObject(json);
            // optString returns an empty string when sn is absent, so such fragments share the key
            // "".
            sn = resultJson.optString("sn");

            String pgs = resultJson.optString("pgs");
            String rg = resultJson.optString("rg");
            if ("rpl".equals(pgs)) {
                // "[1,2]" becomes ["1","2"], and the loop removes that range inclusively, using
                // string keys that match the stored sn values.
                String[] split = rg.replace("[", "").replace("]", "").split(",");
                int fromIndex = Integer.parseInt(split[0]);
                int endIndex = Integer.parseInt(split[1]);
                for (int i = fromIndex; i <= endIndex; i++) {
                    mIatResults.remove("" + i);
                }
            }
            // Putting an sn that is already present replaces its text but keeps its original
            // position in the order.
            mIatResults.put(sn, text);

            StringBuilder resultSb = new StringBuilder();
            for (String key : mIatResults.keySet()) {
                resultSb.append(mIatResults.get(key));
            }

            return resultSb.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }


    /**
     * The final event carries the merged text under both "text" and "result", together with the
     * duration since start.
     */
    private void onIatResult(RecognizerResult results, boolean isLast) {
        String text = parseResult(results.getResultString());

        if (isLast) {
            endTime = System.currentTimeMillis();
            int duration = (int)(endTime - startTime);
            WritableMap eventMap = Arguments.createMap();
            eventMap.putString("text", text);
            eventMap.putString("result", text);
            eventMap.putBoolean("isLast", isLast);
            eventMap.putInt("duration", duration);
            onJSEvent(getReactApplicationContext(),"onRecognizerResult", eventMap);

            // Cleared after the final result so that the next session starts from empty text.
            mIatResults.clear();
        } else {
            WritableMap eventMap = Arguments.createMap();
            eventMap.putString("result", text);
            onJSEvent(getReactApplicationContext(),"onRecognizerDwaResult", eventMap);
        }
    }


    /**
     * Copies the error code, description and plain description into the map sent to JavaScript.
     */
    private void onIatError(SpeechError error) {
        WritableMap writableMap = Arguments.createMap();
        writableMap.putInt("errorCode", error.getErrorCode());
        writableMap.putString("message", error.getErrorDescription());
        writableMap.putString("plainDescription", error.getPlainDescription(true));

        onJSEvent(getReactApplicationContext(), "onRecognizerError", writableMap);
    }

    /**
     * Emits through the static context to JavaScript listeners subscribed under eventName.
     */
    private void onJSEvent(ReactContext reactContext, String eventName, @Nullable Object params) {
        context.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit(eventName, params);
    }

    /**
     * JavaScript reaches this module as NativeModules.Asr.
     */
    @Override
    public String getName() {
        return "Asr";
    }

    /**
     * 录音权限请求码
     */
    public static final int RECORD_AUDIO_PERMISSION = 0x61;

}
