/*
 * Singleton front end for speech output. init clears the pcm cache once it exceeds 5 MB and
 * rebuilds the synthesizer through SyntherizerBuilder. speak checks the text, derives an utterance
 * id from its MD5, and either plays a cached pcm file or asks the synthesizer to speak. The cache
 * listener writes the synthesized audio under that id, so identical text can later replay from
 * disk.
 */
package com.ralmenex.utils;

import android.text.TextUtils;

import com.baidu.tts.client.TtsMode;
import com.baidu.tts.support.control.MySyntherizer;
import com.ralmenex.tts.SyntherizerBuilder;
import com.ralmenex.tts.TTSInitListener;
import com.zhiyi.cxm.util.DigestUtil;
import com.zhiyi.cxm.util.IOUtils;
import com.zhiyi.cxm.util.LogUtil;
import com.zhiyi.cxm.util.ThreadUtil;

import java.io.File;
import java.text.MessageFormat;
import java.util.List;

/**
 * 百度TTS工具类
 */
public class TTSUtil {
    private static final String TAG = "TTSUtil";
    private static TTSUtil inst = new TTSUtil();

    private SyntherizerBuilder syntherizerBuilder;
    private MySyntherizer synthesizer;
    private TTSInitListener ttsInitListener;
    private boolean isInitializing = false;
    private String pcmCachePath;
    /**
     * MessageFormat pattern in which {0} becomes the speech id. For example, id abc gives
     * .../pcm/abc.pcm, the same name SynthesisCacheListener writes.
     */
    private String pcmPath;

    public static TTSUtil getInstance() {
        return inst;
    }

    public void setTtsInitListener(TTSInitListener listener) {
        this.ttsInitListener = listener;
    }


    private TTSUtil() {
        try {
            pcmCachePath = IOUtils.getDiskCacheDir() + File.separator + "pcm" + File.separator;
            pcmPath = pcmCachePath + "{0}.pcm";
        } catch (Exception e) {
            pcmCachePath = "";
        }
    }

    public void init() {
        // The limit is 5 * 1024 * 1024 = 5,242,880 bytes. Clearing runs on another thread, so init
        // continues without waiting for it.
        if (getCacheSize() > 5 * 1024 * 1024) {
            ThreadUtil.getInstance().execute(() -> {
                clearCache();
            });
        }
        // Skips a rebuild while one is under way. Otherwise the existing synthesizer is released
        // before it is replaced.
        if (isInitializing)
            return;
        if (synthesizer != null) {
            synthesizer.release();
        }
        isInitializing = true;
        try {
            syntherizerBuilder = new SyntherizerBuilder();
            synthesizer = syntherizerBuilder
                    .buildTtsSynthesisCacheListener(pcmCachePath)
                    .buildInitConfig()
                    .buildNonBlockSyntherizer();
        } finally {
            // Reset in finally so that a failing build does not block every later init.
            isInitializing = false;
        }
    }

    public void speak(String text) {
        speak(text, true, false);
    }

    public void speak(String text, boolean needPcm, boolean simultaneous) {
        // Text arriving before the engine is ready is dropped, not queued. init is scheduled only
        // when none is already running.
        if (synthesizer == null || !synthesizer.isOK()) {
            if (!isInitializing)
                ThreadUtil.getInstance().execute(this::init);
            return;
        } else if (TextUtils.isEmpty(text) || text.length() > 512) {
            LogUtil.d(TAG, "TTS text is over length.");
            return;
        }
        // The same text always yields the same id, which is how mixSpeak finds pcm saved by an
        // earlier synthesis. The _serial_play suffix marks a request that later calls must not
        // interrupt.
        String speechId = DigestUtil.md5(text);
        if (simultaneous)
            speechId += "_serial_play";
        List<String> idList = syntherizerBuilder.getSynthesisCacheListener().getSpeechUtteranceIdList();
        // If any utterance still between start and finish carries the suffix, this request skips
        // stop() and leaves it playing.
        boolean canStop = true;
        for (String playId : idList) {
            if (playId.contains("_serial_play")) {
                canStop = false;
                break;
            }
        }
        // The cached-pcm route is used only when the engine is not offline-only and needPcm is
        // true. Otherwise the text is synthesized directly.
        if (synthesizer.getTtsMode() != TtsMode.OFFLINE && needPcm) {
            mixSpeak(text, speechId, canStop);
        } else {
            if (canStop)
                synthesizer.stop();
            synthesizer.speak(text, speechId);
        }
    }

    /**
     * 优先选用缓存pcm播放，无则实时生成播放
     *
     * @param text
     * @param speechId
     * @param stop 播放前是否停止当前合成
     */
    public void mixSpeak(String text, String speechId, boolean stop) {
        ThreadUtil.getInstance().execute(() -> {
            String pcmPath = MessageFormat.format(this.pcmPath, speechId);
            File file = new File(pcmPath);
            if (file.isFile()) {
                // Only files above 3 KB (3,072 bytes) are played. A smaller one, such as 2,000
                // bytes, is deleted and the text is synthesized again, which writes a fresh file.
                if (file.length() > 3 * 1024) {
                    LogUtil.d(TAG, "play pcm " + pcmPath);
                    MediaUtil.getInstance().playPcm(pcmPath);
                    return;
                }
                file.delete();
            }
            // Direct synthesis also feeds the cache listener, which stores the pcm under this
            // speechId for next time.
            if (stop)
                synthesizer.stop();
            synthesizer.speak(text, speechId);
        });
    }

    /**
     * 清空缓存
     */
    public void clearCache() {
        File file = new File(pcmCachePath);
        if (file.isDirectory()) {
            // Deletes only the direct entries of the cache folder and ignores each delete result.
            File[] files = file.listFiles();
            for (File f : files) {
                f.delete();
            }
        }
    }

    /**
     * 获取缓存大小
     */
    public long getCacheSize() {
        // Sums only direct entries and returns 0 before the folder exists.
        File file = new File(pcmCachePath);
        if (file.isDirectory()) {
            long size = 0;
            File[] files = file.listFiles();
            for (File f : files) {
                size += f.length();
            }
            return size;
        }
        return 0;
    }

    public void release() {
        if (synthesizer != null) {
            // Exceptions from release are logged and not rethrown.
            try {
                synthesizer.release();
            } catch (Exception e) {
                LogUtil.d(TAG, "release fail.");
            }
        }
    }
}
