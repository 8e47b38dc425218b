/*
 * Assembles a Baidu NonBlockSyntherizer in steps. A cache listener is set or created first.
 * buildInitConfig then reads credentials from TTSReadProperties and combines them with the shared
 * parameter map in MIX mode. Finally, buildNonBlockSyntherizer wraps that config with the
 * application context. buildInitConfig must run before either buildNonBlockSyntherizer overload,
 * since initConfig is null until then.
 */
package com.ralmenex.tts;

import android.os.Handler;
import android.text.TextUtils;

import com.baidu.tts.client.SpeechSynthesizer;
import com.baidu.tts.client.TtsMode;
import com.baidu.tts.support.control.InitConfig;
import com.baidu.tts.support.control.NonBlockSyntherizer;
import com.baidu.tts.support.util.OfflineResource;
import com.ralmenex.MainApplication;
import com.zhiyi.cxm.util.IOUtils;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nullable;

/**
 * 构造语音合成器
 */

public class SyntherizerBuilder{

    private static final String TAG ="SyntherizerBuilder";
    /**
     * Static and filled once when the class loads, so every builder hands the same map instance to
     * its InitConfig and all engines share these voice settings.
     */
    private static Map<String,String> params;
    private InitConfig initConfig;
    private TtsMode ttsMode;
    private SynthesisCacheListener synthesisCacheListener;

    static {
        params = new HashMap<>();
        params.put(SpeechSynthesizer.PARAM_SPEAKER, "0");
        params.put(SpeechSynthesizer.PARAM_VOLUME, "9");
        params.put(SpeechSynthesizer.PARAM_SPEED, "9");
        params.put(SpeechSynthesizer.PARAM_PITCH, "5");
        params.put(SpeechSynthesizer.PARAM_MIX_MODE, SpeechSynthesizer.MIX_MODE_DEFAULT);

        // The offline model entries are added only when both file names are non-empty, so the
        // engine never receives a text model without a speech model, or the reverse.
        OfflineResource offlineResource = new OfflineResource(MainApplication.getInstance());
        if(!TextUtils.isEmpty(offlineResource.getTextFilename())
                && !TextUtils.isEmpty(offlineResource.getModelFilename())){
            params.put(SpeechSynthesizer.PARAM_TTS_TEXT_MODEL_FILE,offlineResource.getTextFilename());
            params.put(SpeechSynthesizer.PARAM_TTS_SPEECH_MODEL_FILE,offlineResource.getModelFilename());
        }
    }

    /**
     * 获取用以记录是否已播放的监听器
     */
    public SynthesisCacheListener getSynthesisCacheListener() {
        return synthesisCacheListener;
    }

    /**
     * 构造语音合成缓存监听器
     *
     * @param diskCacheDir 进行缓存的路径
     */
    public SyntherizerBuilder buildTtsSynthesisCacheListener(String diskCacheDir) {
        synthesisCacheListener = new SynthesisCacheListener(diskCacheDir);
        return this;
    }

    /**
     * 构造语音合成缓存监听器
     *
     * @param listener 自定义语音合成缓存监听器
     */
    public SyntherizerBuilder buildTtsSynthesisCacheListener(SynthesisCacheListener listener) {
        synthesisCacheListener = listener;
        return this;
    }

    /**
     * 构造初始化配置
     */
    public SyntherizerBuilder buildInitConfig(){
        String appId = TTSReadProperties.getInstance().getAppId();
        String appKey = TTSReadProperties.getInstance().getAppKey();
        String secretKey = TTSReadProperties.getInstance().getSecretKey();
        // Falls back to a pcm folder under the disk cache directory when no earlier
        // buildTtsSynthesisCacheListener call supplied a listener. This is the same folder layout
        // that TTSUtil later searches for cached audio.
        if (synthesisCacheListener == null){
            buildTtsSynthesisCacheListener(IOUtils.getDiskCacheDir() + File.separator + "pcm" + File.separator);
        }
        // Uses mixed mode with no option, so TTSUtil sees a non-OFFLINE mode and takes its
        // cached-pcm path whenever needPcm is set.
        ttsMode = TtsMode.MIX;
        initConfig = new InitConfig(appId,appKey,secretKey,ttsMode,params,synthesisCacheListener);
        return this;
    }

    /**
     * 构造非阻塞合成引擎
     */
    public NonBlockSyntherizer buildNonBlockSyntherizer(@Nullable Handler handler){
        // The handler may be null, which is exactly what the no-argument overload passes.
        return new NonBlockSyntherizer(MainApplication.getInstance(),initConfig, handler);
    }

    /**
     * 构造非阻塞合成引擎
     */
    public NonBlockSyntherizer buildNonBlockSyntherizer(){
        return new NonBlockSyntherizer(MainApplication.getInstance(),initConfig, null);
    }
}
