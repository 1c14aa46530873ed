/*
 * Tests voice input for the page. Starting asks for the microphone permission first. Recognizer
 * callbacks are then relayed to the page as onPhotoSpeech(token, state, text) scripts. Errors
 * either switch to another recognizer or end with an explanation. The file also covers how a
 * recognition service is chosen and how an audio level is computed from 16-bit PCM. Robolectric's
 * ShadowSpeechRecognizer triggers the callbacks, and ShadowPackageManager registers a recognition
 * service. In each event asserted here, the token given to startPhotoSpeech comes back, so the
 * page can match events to its request.
 */
package cn.bririvio.housingrecord;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ComponentName;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.ServiceInfo;
import android.os.Bundle;
import android.os.Looper;
import android.speech.RecognitionService;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowSpeechRecognizer;

/** Job 10: voice input on the page, and the rules it rests on. */
@RunWith(RobolectricTestRunner.class)
public class SpeechInputTest {
    private static String event(String token, String state, String text) {
        // Values are inserted without escaping, so the tests pass only text that has no quotes or
        // backslashes.
        return "window.onPhotoSpeech&&window.onPhotoSpeech(\"" + token + "\",\"" + state + "\",\"" + text + "\")";
    }

    private static Bundle heard(String text) {
        Bundle results = new Bundle();
        // RESULTS_RECOGNITION is the key under which SpeechRecognizer callbacks carry the
        // recognised strings.
        results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList(text)));
        return results;
    }

    private static App appWithRecognizer() {
        App app = new App();
        ComponentName engine = new ComponentName("com.example.speech", "com.example.speech.Engine");
        ShadowPackageManager packages = shadowOf(app.activity.getPackageManager());
        // An exported service with a RecognitionService intent filter makes the device appear to
        // have a speech recognition service.
        packages.addServiceIfNotPresent(engine).exported = true;
        packages.addIntentFilterForService(engine, new IntentFilter(RecognitionService.SERVICE_INTERFACE));
        return app;
    }

    private static ShadowSpeechRecognizer recognizer() {
        // Returns the most recently created recognizer, so after a switch it points at the new
        // one.
        return shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
    }

    @Test public void theMicrophoneIsAskedForThenWhatIsHeardReachesThePage() throws Exception {
        App app = appWithRecognizer();
        app.call("startPhotoSpeech", "t1");
        // Starting without the permission requests RECORD_AUDIO with request code 104 instead of
        // listening.
        assertEquals(104, shadowOf(app.activity).getLastRequestedPermission().requestCode);
        shadowOf(app.activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // Grant result 0 is PERMISSION_GRANTED; the pending start then goes on and the page gets
        // "preparing".
        app.activity.onRequestPermissionsResult(104, new String[] {Manifest.permission.RECORD_AUDIO}, new int[] {0});
        assertEquals(event("t1", "preparing", ""), app.js());
        assertEquals("zh-CN", recognizer().getLastRecognizerIntent().getStringExtra(RecognizerIntent.EXTRA_LANGUAGE));
        recognizer().triggerOnReadyForSpeech(new Bundle());
        assertEquals(event("t1", "listening", ""), app.js());
        recognizer().triggerOnPartialResults(heard("墙面"));
        assertEquals(event("t1", "partial", "墙面"), app.js());
        // Stopping moves the page to "processing" before final results arrive.
        app.call("stopPhotoSpeech", "t1");
        assertEquals(event("t1", "processing", ""), app.js());
        recognizer().triggerOnResults(heard(" 墙面开裂 "));
        // The final text comes with its surrounding spaces trimmed.
        assertEquals(event("t1", "result", "墙面开裂"), app.js());
    }

    @Test public void recognizerErrorsFallBackOrExplainThemselves() throws Exception {
        App app = new App();
        shadowOf(app.activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // No service is registered and on-device recognition is off, so the start ends at once in
        // an error explaining the other ways to enter text.
        ShadowSpeechRecognizer.setIsOnDeviceRecognitionAvailable(false);
        app.call("startPhotoSpeech", "none");
        assertEquals(event("none", "error", "此手机没有可用的 Android 语音识别服务，请检查系统语音输入设置；也可用输入法语音或手动填写"), app.js());

        app = appWithRecognizer();
        shadowOf(app.activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // With on-device recognition available, the first recognizer created is the on-device one.
        ShadowSpeechRecognizer.setIsOnDeviceRecognitionAvailable(true);
        app.call("startPhotoSpeech", "t2");
        SpeechRecognizer onDevice = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
        // A client error from the on-device recognizer is not final: the page gets "preparing"
        // with a message about switching to the system service.
        recognizer().triggerOnError(SpeechRecognizer.ERROR_CLIENT);
        assertEquals(event("t2", "preparing", "设备端识别不可用，正在切换系统语音服务…"), app.js());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        // By 300 ms of looper time, a new recognizer has replaced the on-device one.
        assertTrue(onDevice != ShadowSpeechRecognizer.getLatestSpeechRecognizer());
        recognizer().triggerOnError(SpeechRecognizer.ERROR_NETWORK);
        // A network error from the system service is final; the message ends with the error code,
        // which for ERROR_NETWORK is 2.
        assertEquals(event("t2", "error", "语音网络连接失败，请检查网络后重试（2）"), app.js());

        app.call("startPhotoSpeech", "t3");
        recognizer().triggerOnError(SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS);
        // A permission error reports that the app has the microphone, but the system service's own
        // recording grant is not ready.
        assertTrue(app.js().contains("\"t3\",\"error\",\"App 麦克风权限已开启，但系统语音服务录音授权未就绪"));
        app.call("startPhotoSpeech", "t4");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(6000));
        // No callback ever arrives for t4. Within 6000 ms the same switch message appears as after
        // a client error, so silence is treated like an on-device failure.
        assertTrue(app.js().contains("\"t4\",\"preparing\",\"设备端识别不可用"));
    }

    private static ServiceInfo service(String name, boolean system) {
        ServiceInfo service = new ServiceInfo();
        service.packageName = name;
        service.name = name + ".Engine";
        service.exported = true;
        service.applicationInfo = new ApplicationInfo();
        // The system flag is what puts a service ahead of the others when selecting.
        service.applicationInfo.flags = system ? ApplicationInfo.FLAG_SYSTEM : 0;
        return service;
    }

    @Test public void theConfiguredServiceWinsWhenUsableElseSystemServicesThenByName() {
        // c is disabled and d is not exported, so neither can be chosen; that leaves b, z and a.
        ServiceInfo b = service("b", false), z = service("z", true), a = service("a", false), off = service("c", true);
        off.enabled = false;
        ServiceInfo hidden = service("d", true);
        hidden.exported = false;
        java.util.List<ServiceInfo> all = Arrays.asList(b, z, a, off, hidden);
        // With no setting, system service z wins, though the list gives it after b.
        assertEquals(new ComponentName("z", "z.Engine"), SpeechServiceResolver.select(null, all));
        assertEquals(new ComponentName("b", "b.Engine"), SpeechServiceResolver.select("b/b.Engine", all));
        // A configured service that is disabled, or a string that is not a component name, falls
        // back to the default choice.
        assertEquals(new ComponentName("z", "z.Engine"), SpeechServiceResolver.select("c/c.Engine", all));
        assertEquals(new ComponentName("z", "z.Engine"), SpeechServiceResolver.select("not a component", all));
        z.applicationInfo.enabled = false;
        // Disabling z's application makes it unusable. The non-system services are then taken by
        // name, so a comes before b.
        assertEquals(new ComponentName("a", "a.Engine"), SpeechServiceResolver.select(null, all));
        // When no service is usable, the result is null.
        assertNull(SpeechServiceResolver.select(null, Arrays.asList(off, hidden)));
    }

    /** A sine wave of the given peak, 20 samples a period, in 16-bit PCM. */
    private static byte[] pcm(int amplitude, int offset, boolean bigEndian) {
        // 3200 bytes are 1600 samples, which is 80 whole periods of 20 samples.
        byte[] pcm = new byte[3200];
        for (int i = 0; i < pcm.length / 2; i++) {
            // The offset adds a constant level to every sample.
            int sample = offset + (int) Math.round(amplitude * Math.sin(Math.PI * i / 10));
            // For big-endian data the high byte comes first; for little-endian data the low byte
            // does.
            pcm[i * 2 + (bigEndian ? 1 : 0)] = (byte) sample;
            pcm[i * 2 + (bigEndian ? 0 : 1)] = (byte) (sample >> 8);
        }
        return pcm;
    }

    @Test public void theAudioLevelIsLoudnessInDecibelsWhateverTheByteOrder() {
        assertTrue(Float.isNaN(SpeechAudioLevel.fromPcm16(null)));
        // Null input gives NaN, and so does a single zero sample; neither gives a level.
        assertTrue(Float.isNaN(SpeechAudioLevel.fromPcm16(new byte[2])));
        // A steady offset of 3000 with no wave reads 0. Unremoved, the offset would read about -21
        // dB, well above the floor, so the level must ignore the offset.
        assertEquals(0f, SpeechAudioLevel.fromPcm16(pcm(0, 3000, false)), 0f);
        // A 30000 peak has an RMS of about 21213, about -3.8 dB. That is past the top of the 27 dB
        // span, so the level clamps to 1.
        assertEquals(1f, SpeechAudioLevel.fromPcm16(pcm(30000, 0, false)), 0f);
        // A peak of 1465 is an RMS of 1036, and 1036 / 32768 is -30 dB: 12 dB above the floor of -42 dB.
        assertEquals(12f / 27f, SpeechAudioLevel.fromPcm16(pcm(1465, 0, false)), 0.01f);
        // The same wave in big-endian order gives the same level, so byte order is detected rather
        // than assumed.
        assertEquals(12f / 27f, SpeechAudioLevel.fromPcm16(pcm(1465, 0, true)), 0.01f);
        // A 100 peak has an RMS of about 70.7, about -53 dB, below the -42 dB floor, so the level
        // clamps to 0.
        assertEquals(0f, SpeechAudioLevel.fromPcm16(pcm(100, 0, true)), 0f);
    }
}
