/*
 * Checks that the module's first speech of a text only synthesizes it into a PCM cache file and a
 * second speech of the same text plays that file through AudioTrack. It waits for the engine by
 * reading TTSUtil's private synthesizer field, counts the bytes AudioTrack receives through a
 * Robolectric shadow listener, and finds cache files by the MD5 of the text. It also checks that a
 * 513-character text leaves no cache file and that after a release the engine starts again.
 */
package com.ralmenex.reactpackage.module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.baidu.tts.support.control.MySyntherizer;
import com.ralmenex.host.JsContext;
import com.ralmenex.host.Wait;
import com.ralmenex.utils.TTSUtil;
import com.zhiyi.cxm.util.DigestUtil;
import com.zhiyi.cxm.util.IOUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioTrack;

import java.io.File;
import java.lang.reflect.Field;
import java.util.concurrent.atomic.AtomicLong;

// TTSUtil is one instance per JVM (Robolectric keeps app classes across tests), so one test.
@RunWith(RobolectricTestRunner.class)
public class SpeechSynthesizeModuleTest {

    @Test
    public void appStartsTheEngineSoTheFirstSpeechIsSynthesizedThenPlayedFromTheCache() throws Exception {
        SpeechSynthesizeModule speech = new JsContext(RuntimeEnvironment.getApplication(), null).module("SpeechSynthesize");
        AtomicLong played = new AtomicLong();
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> played.addAndGet(data.length));
        String text = "hello";
        // 513 'x' characters: the zero chars of a fresh array replaced one by one, one more than
        // 512.
        String tooLong = new String(new char[513]).replace('\0', 'x');
        // the stand-in makes 160 ms of 16 kHz 16-bit PCM a character
        long pcmLength = text.length() * 5120L;

        // The field is private, so reflection is the only way to see whether the engine exists and
        // has finished its init on its own thread.
        Field field = TTSUtil.class.getDeclaredField("synthesizer");
        field.setAccessible(true);
        Wait.until(() -> field.get(TTSUtil.getInstance()) != null
                && ((MySyntherizer) field.get(TTSUtil.getInstance())).isOK());
        // The file must not exist yet, or the length waits below could pass on a file from before.
        assertFalse(pcm(text).exists());
        // Spoken before the short text; the test only later checks that it left no cache file.
        speech.speech(tooLong);
        speech.speech(text);
        // For "hello": 16000 × 160 / 1000 = 2560 samples of 2 bytes, 5120 bytes a character, 5 ×
        // 5120 = 25600 bytes.
        Wait.until(() -> pcm(text).length() == pcmLength);
        // The first speech only fills the cache; nothing has reached AudioTrack.
        assertEquals(0, played.get());

        speech.speech(text);
        // All of the cached bytes are played, and the file keeps its size afterwards.
        Wait.until(() -> played.get() == pcmLength);
        assertEquals(pcmLength, pcm(text).length());
        assertFalse(pcm(tooLong).exists());

        // after a release, a speech starts the engine again, and the next one is spoken
        TTSUtil.getInstance().release();
        // A new text, so its file is created only by speeches after the release.
        String again = "again";
        speech.speech(again);
        // The speech after the release has to start the engine again, so the test waits for init
        // before speaking a second time.
        Wait.until(() -> ((MySyntherizer) field.get(TTSUtil.getInstance())).isOK());
        speech.speech(again);
        Wait.until(() -> pcm(again).length() == again.length() * 5120L);
    }

    /**
     * Must match the module's cache naming: the disk cache dir, "/pcm/", the MD5 of the text,
     * ".pcm".
     */
    private static File pcm(String text) {
        return new File(IOUtils.getDiskCacheDir() + "/pcm/" + DigestUtil.md5(text) + ".pcm");
    }

}
