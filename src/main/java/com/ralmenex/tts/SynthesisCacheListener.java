/*
 * Persists synthesized audio and tracks which utterances are playing. Each data chunk is appended
 * to a file named after its utterance id plus .pcm in the cache directory. Each id is kept in a
 * list from speech start until speech finish. TTSUtil reads that list to decide whether a new
 * request may stop current playback.
 */
package com.ralmenex.tts;

import com.baidu.tts.support.listener.MessageListener;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * 语音合成缓存回调
 */
public class SynthesisCacheListener extends MessageListener {

    private static final String TAG ="FileSaveListener";
    private String  diskCacheDir;
    /**
     * Holds ids between onSpeechStart and onSpeechFinish. remove drops only the first equal entry,
     * so an id started twice stays listed until it finishes twice.
     */
    private List<String> speechUtteranceIdList = new ArrayList<>();

    public SynthesisCacheListener(String diskCacheDir){
        this.diskCacheDir = diskCacheDir;
    }

    /**
     * 得到合成播放中的id
     */
    public List<String> getSpeechUtteranceIdList() {
        return speechUtteranceIdList;
    }

    /**
     * 合成数据回调接口，将数据追加写入缓存文件
     * @param utteranceId 合成语音对应的id
     * @param data  合成的语音数据
     * @param progress 合成的语音数据对应文本的进度
     */
    @Override
    public void onSynthesizeDataArrived(String utteranceId, byte[] data, int progress) {
        super.onSynthesizeDataArrived(utteranceId, data, progress);
        String fileName = utteranceId + ".pcm";

        // The directory is created lazily on the first chunk, so the cache folder can be missing
        // until something is synthesized.
        File dir = new File(diskCacheDir);
        if(!dir.isDirectory()){
            dir.mkdirs();
        }

        File file = new File(diskCacheDir, fileName);

        FileOutputStream fos = null;
        BufferedOutputStream bos = null;
        try {
            // A new file starts empty, and an existing file is opened for appending, so chunks of
            // one utterance join in arrival order. Synthesizing the same id again therefore adds
            // to any file still on disk.
            if (!file.exists()) {
                file.createNewFile();
                fos = new FileOutputStream(file);
            } else {
                fos = new FileOutputStream(file, true);
            }
            bos = new BufferedOutputStream(fos, data.length);
            bos.write(data);
            bos.flush();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Both streams are closed even after a failure; close skips nulls and prints its own
            // errors.
            close(bos);
            close(fos);
        }
    }

    private void close(OutputStream os){
        if (os != null) {
            try {
                os.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onSpeechStart(String utteranceId) {
        super.onSpeechStart(utteranceId);
        speechUtteranceIdList.add(utteranceId);
    }

    @Override
    public void onSpeechFinish(String utteranceId) {
        super.onSpeechFinish(utteranceId);
        speechUtteranceIdList.remove(utteranceId);
    }
}
