/*
 * Drives Android speech recognition for one caller-supplied token at a time and reports progress
 * as (token, state, text) events: preparing, listening, partial, processing, result, error and
 * ended. These go to a Listener or, for a WebView, to a window.onPhotoSpeech call. start requests
 * RECORD_AUDIO if needed, and the permission outcome must then be passed to permissionResult.
 * listen prefers on-device recognition and falls back to a resolved system service on setup
 * failures, on some recognizer errors or when listening never starts. The token, plus an attempt
 * counter that release bumps, lets late callbacks from a replaced or cancelled session drop
 * themselves.
 */
package cn.bririvio.housingrecord;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.util.Log;
import android.webkit.WebView;

import java.util.ArrayList;

import org.json.JSONObject;

final class PhotoSpeechInput {
    /**
     * Request code for the RECORD_AUDIO permission request made in start.
     */
    static final int AUDIO_PERMISSION = 104;

    private final Activity activity;
    private final Listener listener;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private SpeechRecognizer recognizer;
    /**
     * Null when no session is pending or running; callbacks and delayed tasks compare their
     * captured token against it.
     */
    private String token;
    /**
     * Generation counter: release increments it, so callbacks captured with an older value see
     * active() as false.
     */
    private int attempt;
    /**
     * Set by stop while final results are awaited; it suppresses listening and volume events and
     * blocks fallback.
     */
    private boolean stopping;

    interface Listener {
        void onSpeech(String token, String state, String text);

        default void onVolume(String token, float decibels) {}

        default void onAudioLevel(String token, float level) {}
    }

    PhotoSpeechInput(Activity activity, Listener listener) {
        this.activity = activity;
        this.listener = listener;
    }

    PhotoSpeechInput(Activity activity, WebView view) {
        // JSONObject.quote turns each argument into a quoted JSON string, and the && guard skips
        // the call when the page defines no handler.
        this(activity, (token, state, text) -> view.evaluateJavascript(
            "window.onPhotoSpeech&&window.onPhotoSpeech("
                + JSONObject.quote(token) + "," + JSONObject.quote(state)
                + "," + JSONObject.quote(text) + ")", null));
    }

    private void event(String token, String state, String text) {
        // Once the activity is destroyed, events are dropped so the listener or WebView is not
        // touched.
        if (activity.isDestroyed()) return;
        listener.onSpeech(token, state, text);
    }

    void start(String caseToken) {
        // Any earlier session is torn down first, and the token is stored before the permission
        // check so that permissionResult can resume it.
        cancel();
        token = caseToken;
        if (activity.checkSelfPermission(Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED) {
            activity.requestPermissions(new String[] {Manifest.permission.RECORD_AUDIO},
                AUDIO_PERMISSION);
            return;
        }
        listen(caseToken, false);
    }

    void permissionResult() {
        // A cancelled or never-started session has no token, so nothing resumes.
        if (token == null) return;
        if (activity.checkSelfPermission(Manifest.permission.RECORD_AUDIO)
                == PackageManager.PERMISSION_GRANTED) {
            listen(token, false);
        } else {
            fail(token, "未开启麦克风权限，可手动填写照片名称");
        }
    }

    /**
     * Maps recognizer error codes to user-facing messages; any code not listed gets a generic
     * message carrying the number.
     */
    static String errorMessage(int error) {
        switch (error) {
            case SpeechRecognizer.ERROR_AUDIO:
                return "无法采集麦克风，请检查系统麦克风开关及其他录音应用（3）";
            case SpeechRecognizer.ERROR_NETWORK:
            case SpeechRecognizer.ERROR_NETWORK_TIMEOUT:
                return "语音网络连接失败，请检查网络后重试（" + error + "）";
            case SpeechRecognizer.ERROR_NO_MATCH:
            case SpeechRecognizer.ERROR_SPEECH_TIMEOUT:
                return "未识别到文字，请重试或手动填写（" + error + "）";
            case SpeechRecognizer.ERROR_SERVER:
                return "系统语音服务连接失败，请检查系统语音服务后重试（" + error + "）";
            case SpeechRecognizer.ERROR_CLIENT:
                return "系统语音服务无法启动，请在系统设置检查语音输入服务（5）";
            case SpeechRecognizer.ERROR_RECOGNIZER_BUSY:
                return "系统语音服务正忙，请稍后重试（8）";
            case SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS:
                return "未开启麦克风权限，可手动填写照片名称（9）";
            case SpeechRecognizer.ERROR_TOO_MANY_REQUESTS:
                return "系统语音调用过于频繁，请稍后重试（10）";
            case SpeechRecognizer.ERROR_SERVER_DISCONNECTED:
                return "系统语音服务连接失败，请检查系统语音服务后重试（" + error + "）";
            case SpeechRecognizer.ERROR_LANGUAGE_NOT_SUPPORTED:
                return "系统识别服务不支持中文，请检查语音输入服务（12）";
            case SpeechRecognizer.ERROR_LANGUAGE_UNAVAILABLE:
                return "系统中文识别模型不可用，请在语音服务中下载或启用中文（13）";
            default:
                return "系统语音识别失败，可重试或手动填写（" + error + "）";
        }
    }

    private void release() {
        // Incrementing comes first so that every callback of the previous recognizer turns
        // inactive, even when no recognizer exists.
        attempt++;
        handler.removeCallbacksAndMessages(null);
        SpeechRecognizer instance = recognizer;
        recognizer = null;
        if (instance == null) return;
        try {
            instance.cancel();
            instance.destroy();
        } catch (Exception ignored) {}
    }

    private void listen(String caseToken, boolean systemFallback) {
        // A delayed fallback restart for a session that was since cancelled or replaced does
        // nothing.
        if (!caseToken.equals(token)) return;
        release();
        // Captured so that this attempt's listener and timeouts can tell whether a later release
        // superseded them.
        int generation = attempt;
        // Prefer on-device recognition unless already falling back to the system service.
        boolean deviceRecognition = false;
        if (!systemFallback) {
            try {
                // On-device recognition needs API 31; if the availability check throws, the
                // attempt uses the system service.
                deviceRecognition = Build.VERSION.SDK_INT >= 31
                    && SpeechRecognizer.isOnDeviceRecognitionAvailable(activity);
            } catch (Exception ignored) {}
        }
        boolean onDevice = deviceRecognition;
        // An array, so the listener and the readiness timeout share whether listening has been
        // reported.
        boolean[] listeningReported = {false};
        try {
            if (!onDevice && !SpeechRecognizer.isRecognitionAvailable(activity)) {
                fail(caseToken, "此手机没有可用的 Android 语音识别服务，请检查系统语音输入设置；也可用输入法语音或手动填写");
                return;
            }
            ComponentName speechService = onDevice
                ? null : SpeechServiceResolver.resolve(activity);
            if (!onDevice && speechService == null) {
                fail(caseToken, "没有可供 App 调用的系统语音识别服务，可使用输入法语音或手动填写");
                return;
            }
            Log.i("PhotoSpeechInput", "starting "
                + (onDevice ? "on-device" : speechService.flattenToShortString()));
            recognizer = onDevice
                ? SpeechRecognizer.createOnDeviceSpeechRecognizer(activity)
                : SpeechRecognizer.createSpeechRecognizer(activity, speechService);
            RecognitionListener callback = new RecognitionListener() {
                // Starts far in the past, so RMS volume is forwarded until PCM buffers arrive;
                // after that, RMS updates are skipped while a buffer came within the last 500 ms.
                private long lastPcmAt = -1000;

                private boolean active() {
                    return caseToken.equals(token) && generation == attempt;
                }

                private String text(Bundle results) {
                    ArrayList<String> values = results == null ? null
                        : results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
                    // Only the first hypothesis is used, trimmed; missing results give an empty
                    // string.
                    return values == null || values.isEmpty() ? "" : values.get(0).trim();
                }

                private void listening() {
                    // Reports listening at most once per attempt, and not after stop.
                    if (!active() || listeningReported[0] || stopping) return;
                    listeningReported[0] = true;
                    event(caseToken, "listening", "");
                }

                @Override public void onReadyForSpeech(Bundle params) { listening(); }
                @Override public void onBeginningOfSpeech() { listening(); }

                @Override public void onRmsChanged(float rmsdB) {
                    if (active() && !stopping && Float.isFinite(rmsdB)
                            && SystemClock.uptimeMillis() - lastPcmAt > 500) {
                        listening();
                        listener.onVolume(caseToken, rmsdB);
                    }
                }

                @Override public void onBufferReceived(byte[] buffer) {
                    if (!active() || stopping) return;
                    float level = SpeechAudioLevel.fromPcm16(buffer);
                    if (Float.isFinite(level)) {
                        lastPcmAt = SystemClock.uptimeMillis();
                        listening();
                        listener.onAudioLevel(caseToken, level);
                    }
                }

                @Override public void onEndOfSpeech() {
                    if (active()) event(caseToken, "processing", "");
                }

                @Override public void onPartialResults(Bundle results) {
                    if (!active()) return;
                    String value = text(results);
                    if (!value.isEmpty()) {
                        listening();
                        event(caseToken, "partial", value);
                    }
                }

                @Override public void onResults(Bundle results) {
                    if (!active()) return;
                    String value = text(results);
                    // An empty final result counts as a failure, not a result.
                    if (value.isEmpty()) {
                        fail(caseToken, "未识别到文字，请重试或手动填写");
                    } else {
                        finish(caseToken, "result", value);
                    }
                }

                @Override public void onError(int error) {
                    if (!active()) return;
                    Log.w("PhotoSpeechInput", "recognition error=" + error
                        + ", onDevice=" + onDevice);
                    // On-device errors in fallbackError's list retry on the system service when
                    // one is available; other errors, and any error after stop, end the session.
                    if (onDevice && !stopping && fallbackError(error)
                            && SpeechRecognizer.isRecognitionAvailable(activity)) {
                        fallback(caseToken);
                        return;
                    }
                    // This permission error while the app itself holds RECORD_AUDIO points to the
                    // recognition service's own setup, so a specific message replaces the generic
                    // one.
                    if (error == SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS
                            && activity.checkSelfPermission(Manifest.permission.RECORD_AUDIO)
                                == PackageManager.PERMISSION_GRANTED) {
                        fail(caseToken,
                            "App 麦克风权限已开启，但系统语音服务录音授权未就绪；请在"
                                + "系统语音输入设置中选择默认服务，并检查该服务的麦克风权限（9）");
                        return;
                    }
                    fail(caseToken, errorMessage(error));
                }

                @Override public void onEvent(int eventType, Bundle params) {}
            };
            recognizer.setRecognitionListener(callback);
            // Readiness timeout: if nothing has reported listening within 6 s, an on-device
            // attempt switches to the system service and any other attempt fails.
            handler.postDelayed(() -> {
                if (caseToken.equals(token) && generation == attempt && !stopping
                        && !listeningReported[0]) {
                    if (onDevice && SpeechRecognizer.isRecognitionAvailable(activity)) {
                        fallback(caseToken);
                    } else {
                        fail(caseToken, "系统语音服务未就绪，请在系统设置检查语音输入服务");
                    }
                }
            }, 6000);
            Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
            intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
            intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, "zh-CN");
            intent.putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true);
            event(caseToken, "preparing", "");
            recognizer.startListening(intent);
            // Each attempt is capped at 30 s; a session still running then ends with an error
            // event.
            handler.postDelayed(() -> {
                if (caseToken.equals(token) && generation == attempt && !stopping) {
                    fail(caseToken, "语音输入已结束，可继续手动修改");
                }
            }, 30000);
        } catch (Exception ignored) {
            // A setup exception in an on-device attempt retries on the system service unless stop
            // was requested.
            if (onDevice && !stopping) {
                fallback(caseToken);
            } else {
                fail(caseToken, "系统语音服务无法启动，可使用输入法语音或手动填写");
            }
        }
    }

    private void fallback(String caseToken) {
        // Releasing now bumps attempt, so callbacks from the failed recognizer are ignored during
        // the 300 ms gap before listen reruns with systemFallback true.
        release();
        event(caseToken, "preparing", "设备端识别不可用，正在切换系统语音服务…");
        handler.postDelayed(() -> {
            if (caseToken.equals(token) && !stopping) {
                listen(caseToken, true);
            }
        }, 300);
    }

    static boolean fallbackError(int error) {
        return error == SpeechRecognizer.ERROR_AUDIO
            || error == SpeechRecognizer.ERROR_CLIENT
            || error == SpeechRecognizer.ERROR_SERVER
            || error == SpeechRecognizer.ERROR_RECOGNIZER_BUSY
            || error == SpeechRecognizer.ERROR_SERVER_DISCONNECTED
            || error == SpeechRecognizer.ERROR_LANGUAGE_NOT_SUPPORTED
            || error == SpeechRecognizer.ERROR_LANGUAGE_UNAVAILABLE;
    }

    /**
     * cancel clears the token before the event, so callbacks that arrive after a result or error
     * are inactive.
     */
    private void finish(String caseToken, String state, String text) {
        cancel();
        event(caseToken, state, text);
    }

    private void fail(String caseToken, String message) {
        finish(caseToken, "error", message);
    }

    /**
     * With no recognizer, as while the permission request is pending, the session ends at once.
     * Otherwise stopListening lets final results arrive, and a 5 s timeout ends the session if
     * they do not.
     */
    void stop(String caseToken) {
        if (!caseToken.equals(token)) return;
        if (recognizer == null) {
            cancel();
            event(caseToken, "ended", "");
            return;
        }
        stopping = true;
        event(caseToken, "processing", "");
        try {
            recognizer.stopListening();
            handler.postDelayed(() -> {
                if (caseToken.equals(token) && stopping) {
                    fail(caseToken, "语音输入已结束，可继续手动修改");
                }
            }, 5000);
        } catch (Exception ignored) {
            fail(caseToken, "语音输入已结束，可继续手动修改");
        }
    }

    void pause() {
        // Runs when there is a recognizer, or a token with permission granted; a token still
        // waiting on the permission request is left for permissionResult.
        if (recognizer != null || (token != null && activity.checkSelfPermission(
                Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED)) {
            String active = token;
            cancel();
            if (active != null) event(active, "ended", "");
        }
    }

    /**
     * Clearing the token makes queued listener callbacks inactive, and release destroys the
     * recognizer.
     */
    void cancel() {
        token = null;
        stopping = false;
        release();
    }
}
