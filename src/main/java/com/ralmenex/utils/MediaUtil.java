/*
 * Process-wide holder for a SoundPool that plays short clips and a MyAudioTrack that plays PCM
 * files. getInstance creates the single instance lazily with double-checked locking on a volatile
 * field. The constructor sizes the pool from the maximum music volume, and building MyAudioTrack
 * starts its track right away. playAudio plays only keys present in soundmap and otherwise does
 * nothing.
 */
package com.ralmenex.utils;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;

import com.zhiyi.cxm.common.CommonApplication;
import com.zhiyi.cxm.util.LogUtil;

import java.util.HashMap;
import java.util.Map;

public class MediaUtil {
    private static volatile MediaUtil inst;
    private final static String TAG = "MediaUtil";
    private SoundPool soundpool;
    private Map<String, Integer> soundmap = new HashMap<String, Integer>();
    private MyAudioTrack audioTrack;

    public static MediaUtil getInstance() {
        // The second check inside the lock stops two threads that passed the first check from each
        // creating an instance.
        if (null == inst) {
            synchronized (MediaUtil.class) {
                if (null == inst) {
                    inst = new MediaUtil();
                }
            }
        }
        return inst;
    }

    private void loadTTSRes() {
    }

    @SuppressWarnings("deprecation")
    private MediaUtil() {
        // 以媒体音量的最大值作为同时播放的最大流数
        int streams = ((AudioManager) CommonApplication.getInstance()
                .getSystemService(Context.AUDIO_SERVICE)).getStreamMaxVolume(AudioManager.STREAM_MUSIC);

        LogUtil.d(TAG, "AudioManager max audio: " + streams);

        // The Builder path is used from API 22 upward, and the constructor form is used below
        // that; both use the system stream type.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
            SoundPool.Builder builder = new SoundPool.Builder();
            builder.setMaxStreams(streams);
            AudioAttributes.Builder attrBuilder = new AudioAttributes.Builder();
            attrBuilder.setLegacyStreamType(AudioManager.STREAM_SYSTEM);
            builder.setAudioAttributes(attrBuilder.build());
            soundpool = builder.build();
        } else {
            soundpool = new SoundPool(streams, AudioManager.STREAM_SYSTEM, 0);
        }

        loadTTSRes();

        audioTrack = new MyAudioTrack();
    }

    public void playPcm(String filePath) {
        // Runs on the caller's thread and returns only after the whole file has been written to
        // the track.
        audioTrack.playAudioTrack(filePath);
    }


    public void playAudio(String problem) {
        Integer id = soundmap.get(problem);
        if (id != null) {
            // Plays at full left and right volume, with priority 0, no loop (0) and normal rate
            // (1).
            soundpool.play(id, 1, 1, 0, 0, 1);
        }
    }

    public boolean isPlayingPcm(){
        return audioTrack.isPlaying();
    }

    public MyAudioTrack getAudioTrack() {
        return audioTrack;
    }

}
