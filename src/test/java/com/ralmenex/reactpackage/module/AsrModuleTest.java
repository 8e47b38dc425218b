/*
 * Drives the Asr module under Robolectric, taking its SpeechRecognizer from the static mIat field
 * so tests can push results and errors by hand and read the events the module emits through
 * JsContext. One test traces how partial results merge into running text, how the final result
 * ends the session and how an error is passed on. The other test checks that starting without
 * microphone permission asks for it and does not listen. It also covers the audio path parameter
 * and the parse of truncated JSON.
 */
package com.ralmenex.reactpackage.module;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.os.Environment;

import com.facebook.react.bridge.ReadableMap;
import com.iflytek.cloud.SpeechError;
import com.iflytek.cloud.SpeechRecognizer;
import com.ralmenex.MainActivity;
import com.ralmenex.host.JsContext;
import com.ralmenex.utils.AsrJsonParser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AsrModuleTest {

    private Activity activity;
    private JsContext js;
    private AsrModule asr;
    private SpeechRecognizer recognizer;

    @Before
    public void setUp() throws Exception {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        js = new JsContext(RuntimeEnvironment.getApplication(), activity);
        asr = js.module("Asr");
        asr.init("app");
        // The field is read with a null receiver because mIat is static, so every module instance
        // shares this recognizer; it is read after init.
        Field field = AsrModule.class.getDeclaredField("mIat");
        field.setAccessible(true);
        recognizer = (SpeechRecognizer) field.get(null);
    }

    @Test
    public void resultsAreMergedAndTheLastOneEndsTheSession() {
        // The permission is granted before start; without it start only asks, as the next test
        // shows.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        asr.start();
        assertEquals(true, listening());

        // Only the first candidate in each cw list counts, so "x" is dropped and the first partial
        // text is "a".
        recognizer.deliverResult("{\"sn\":1,\"ws\":[{\"cw\":[{\"w\":\"a\"},{\"w\":\"x\"}]}]}", false);
        // pgs apd appends segment 2, so the running text becomes "ab".
        recognizer.deliverResult("{\"sn\":2,\"pgs\":\"apd\",\"ws\":[{\"cw\":[{\"w\":\"b\"}]}]}", false);
        // pgs rpl with rg [2,2] replaces segment 2 ("b") with "bc", so the text becomes "abc", not
        // "abbc".
        recognizer.deliverResult("{\"sn\":3,\"pgs\":\"rpl\",\"rg\":\"[2,2]\",\"ws\":[{\"cw\":[{\"w\":\"bc\"}]}]}", false);
        // The last flag ends the session: segment 4 adds "d" and "e", giving "abcde" on
        // onRecognizerResult, and no fourth partial event is expected.
        recognizer.deliverResult("{\"sn\":4,\"ws\":[{\"cw\":[{\"w\":\"d\"}]},{\"cw\":[{\"w\":\"e\"}]}]}", true);
        List<String> partial = new ArrayList<>();
        for (Object event : js.events("onRecognizerDwaResult")) {
            partial.add(((ReadableMap) event).getString("result"));
        }
        assertEquals(Arrays.asList("a", "ab", "abc"), partial);
        ReadableMap last = (ReadableMap) js.events("onRecognizerResult").get(0);
        assertEquals("abcde", last.getString("text"));
        // Duration is only checked as non-negative, since its value depends on timing.
        assertTrue(last.getInt("duration") >= 0);
        assertEquals(false, listening());

        // A second session shows that an error reaches JS with its code and message unchanged.
        asr.start();
        recognizer.deliverError(new SpeechError(10118, "no speech"));
        ReadableMap error = (ReadableMap) js.events("onRecognizerError").get(0);
        assertEquals(10118, error.getInt("errorCode"));
        assertEquals("no speech", error.getString("message"));
    }

    @Test
    public void startWithoutPermissionAsksAndDoesNotListen() {
        // No RECORD_AUDIO grant here, so start requests it with the module's own request code.
        asr.start();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(AsrModule.RECORD_AUDIO_PERMISSION, request.requestCode);
        assertArrayEquals(new String[]{Manifest.permission.RECORD_AUDIO}, request.requestedPermissions);
        assertEquals(false, listening());

        // The stored path is read back with the external storage directory put in front of it.
        asr.setParameter("asr_audio_path", "/x.wav");
        JsContext.JsPromise path = new JsContext.JsPromise();
        asr.getParameter("asr_audio_path", path);
        assertEquals(Environment.getExternalStorageDirectory() + "/x.wav", path.value);
        // Truncated result JSON yields an empty string rather than an exception.
        assertEquals("", AsrJsonParser.parseIatResult("{\"ws\":"));
    }

    /**
     * Reads isListening through a JsPromise, whose value field holds what the module resolved.
     */
    private Object listening() {
        JsContext.JsPromise promise = new JsContext.JsPromise();
        asr.isListening(promise);
        return promise.value;
    }
}
