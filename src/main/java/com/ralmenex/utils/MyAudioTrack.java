/*
 * Plays raw 16 kHz mono 16-bit PCM files through a single streaming AudioTrack. The constructor
 * builds the track and starts it. playAudioTrack reads a whole file, halts and flushes any current
 * output, writes the bytes, then runs tasks queued by addTask before clearing isPlaying. play,
 * pause, stop and release wrap the track's own calls and log exceptions.
 */
package com.ralmenex.utils;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.util.Log;

import com.zhiyi.cxm.util.IOUtils;
import com.zhiyi.cxm.util.LogUtil;

import java.util.ArrayDeque;
import java.util.List;
import java.util.Queue;
import java.util.Vector;

/**
 * 使用audiotrack播放pcm源
 *
 */
public class MyAudioTrack {

    private final static String TAG = "MyAudioTrack";
    private int mFrequency = 16000;

    // 指定声道
    private int mChannel = AudioFormat.CHANNEL_CONFIGURATION_MONO;

    // 指定采样精度
    private int mSampBit = AudioFormat.ENCODING_PCM_16BIT;
    private AudioTrack mAudioTrack;

    // 正在播放的文件路径
    private List<String> audioDataPathList = new Vector<>();

    private Queue<Runnable> task = new ArrayDeque<>();

    private boolean isPlaying = false;

    public MyAudioTrack() {
        init();
    }

    private void init() {
        if (mAudioTrack != null) {
            release();
        }
        // 获取最小缓冲区
        int mMinBufferSize = AudioTrack.getMinBufferSize(mFrequency, mChannel, mSampBit);
        // A negative value is an error code from getMinBufferSize for unsupported parameters, so a
        // computed size is used instead.
        if (mMinBufferSize < 0) {
            mMinBufferSize = mFrequency * mChannel * mSampBit * 10;
        }
        // 创建AudioTrack
        mAudioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, // 音频流类型
                mFrequency, mChannel, mSampBit, // 采样率、声道与采样精度
                mMinBufferSize, // 期望的缓冲区大小
                AudioTrack.MODE_STREAM);
        mAudioTrack.setStereoVolume(1.0f, 1.0f);
        // 新建的AudioTrack处于停止状态
        mAudioTrack.play();
    }

    public void play() {
        // If the track is already playing, it is stopped first so that play restarts it; an
        // exception from stop is logged and play still runs.
        if (mAudioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
            try {
                mAudioTrack.stop();
            } catch (Exception e) {
                LogUtil.e(TAG, "play fail.", e);
            }
        }
        mAudioTrack.play();
    }

    public void pause() {
        if (mAudioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
            // 暂停
            try {
                // Pausing keeps the data already buffered, unlike stop followed by flush.
                mAudioTrack.pause();
            } catch (Exception e) {
                LogUtil.e(TAG, "pause fail.", e);
            }
        } else {
            Log.e(TAG, "Already stop");
        }

    }

    public void stop() {
        if (mAudioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
            try {
                mAudioTrack.stop();
            } catch (Exception e) {
                LogUtil.e(TAG, "stop fail.", e);
            }
        } else {
            LogUtil.w(TAG, "Already stop.");
        }
    }

    public void release() {
        if (mAudioTrack != null) {
            try {
                mAudioTrack.release();
            } catch (Exception e) {
                LogUtil.e(TAG, "release fail.", e);
            }
        }
    }

    public void playAudioTrack(String pcmFilePath) {
        // A path is in the list only while its bytes are being written, so a repeat call with the
        // same path during that time returns at once.
        if (audioDataPathList.contains(pcmFilePath)) {
            return;
        }
        isPlaying = true;
        byte[] bytes = IOUtils.readAllBytes(pcmFilePath);
        // A missing or empty file resets isPlaying and returns without running queued tasks.
        if (bytes == null || bytes.length == 0) {
            isPlaying = false;
            return;
        }
        int readSize = bytes.length;
        try {
            // Halts the current output and discards buffered data so that the new file does not
            // mix with the previous one.
            if (mAudioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
                audioDataPathList.clear();
                mAudioTrack.stop();
                mAudioTrack.pause();
                mAudioTrack.flush();
            }

            // 模式为STREAM时，data数组拥有全部的数据，我们拿入队
            mAudioTrack.play();
            audioDataPathList.add(pcmFilePath);
            // In stream mode this write blocks until all the bytes are queued; e.g. one second of
            // this format is 16000 × 2 = 32,000 bytes.
            mAudioTrack.write(bytes, 0, readSize);
            mAudioTrack.flush();
        } catch (Exception e) {
            LogUtil.e("MyAudioTrack", "catch exception...", e);
        } finally {
            // Removes the path even if the write threw, so the same file can be played again
            // later.
            audioDataPathList.remove(pcmFilePath);
        }
        // Queued tasks run in FIFO order on this thread after the write, and before isPlaying
        // turns false.
        while (!task.isEmpty()) {
            task.poll().run();
        }
        isPlaying = false;
    }

    /**
     * A task added here runs at the end of the next playAudioTrack call that gets past the
     * empty-file check.
     */
    public synchronized void addTask(Runnable runnable) {
        task.offer(runnable);
    }

    public boolean isPlaying() {
        return isPlaying;
    }

    /**
     * 获取最小缓冲区大小的两倍
     */
    public int getPrimePlaySize() {
        int mMinBufferSize = AudioTrack.getMinBufferSize(mFrequency, mChannel, mSampBit);
        return mMinBufferSize * 2;
    }

}
