/*
 * Streams microphone audio to a realtime speech-recognition WebSocket and relays the results to a
 * PhotoSpeechInput.Listener, with one Session per recording token. start loads the key, opens the
 * socket and starts a recorder thread; onOpen sends run-task, and receive, on the main thread,
 * counts down the session's started latch on task-started so the recorder can send its buffered
 * frames. stop marks the session released, which ends the capture loop; the recorder thread then
 * sends the remaining audio and finish-task, and task-finished or a timeout closes the session
 * through finish. Results and completions for a session that is no longer active are dropped.
 */
package cn.bririvio.housingrecord;

import android.app.Activity;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import okio.ByteString;

import org.json.JSONException;
import org.json.JSONObject;

/** 一次性的百炼实时语音连接。 */
final class RealtimePhotoSpeech {

    /** A Java system property housing.speech.endpoint points a run at this machine. */
    private static final String ENDPOINT = System.getProperty("housing.speech.endpoint",
            "wss://dashscope.aliyuncs.com/api-ws/v1/inference");
    /**
     * The same rate is used for capture and in the run-task parameters, so the two must match; at
     * 16 kHz mono 16-bit, FRAME_BYTES of 3200 is 1600 samples, or 100 ms of audio.
     */
    private static final int SAMPLE_RATE = 16000;
    private static final int FRAME_BYTES = 3200;
    /**
     * The start timeout bounds both the main-thread check posted by start and the recorder
     * thread's wait on the started latch.
     */
    private static final long START_TIMEOUT_MS = 6000;
    private static final long FINISH_TIMEOUT_MS = 4000;
    /**
     * 60 frames of 100 ms is about 6 seconds of audio buffered before task-started; one more frame
     * makes record fail with a transport error.
     */
    private static final int MAX_PENDING_FRAMES = 60;
    /**
     * One client is shared by all instances; redirects are refused and a ping every 15 seconds
     * keeps an idle socket alive.
     */
    private static final OkHttpClient HTTP = new OkHttpClient.Builder()
            .followRedirects(false)
            .followSslRedirects(false)
            .connectTimeout(5, TimeUnit.SECONDS)
            .pingInterval(15, TimeUnit.SECONDS)
            .build();

    /** 读取百炼密钥所用的语音服务标识 */
    static final String KEY_PROVIDER = "fun-asr";

    private final Activity activity;
    private final PhotoSpeechInput.Listener listener;
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * The only session whose events still reach the listener; set by start and cleared by cancel
     * or by finish.
     */
    private Session active;
    /**
     * Factory that start uses to open the socket; it defaults to the shared client.
     */
    private WebSocket.Factory socketFactory = HTTP;

    RealtimePhotoSpeech(Activity activity, PhotoSpeechInput.Listener listener) {
        this.activity = activity;
        this.listener = listener;
    }

    /**
     * Any earlier session is cancelled first, so at most one socket and one capture loop belong to
     * this object at a time.
     */
    void start(String recordingToken) {
        cancel();
        String key;
        try {
            key = AiSummaryService.loadKey(activity, KEY_PROVIDER);
        } catch (Exception error) {
            listener.onSpeech(recordingToken, "error",
                    "无法读取语音密钥，请在设置中重新保存");
            return;
        }
        if (key.isEmpty()) {
            listener.onSpeech(recordingToken, "error",
                    "请先在设置 → AI 整理 → 实时语音中配置百炼 API Key");
            return;
        }
        // The session becomes active before the socket opens, so callbacks that arrive at once
        // pass the active checks.
        Session session = new Session(recordingToken);
        active = session;
        try {
            Request request = new Request.Builder()
                    .url(ENDPOINT)
                    .header("Authorization", "Bearer " + key)
                    .build();
            // These callbacks run on OkHttp's threads; onMessage and every error path hop to the
            // main handler before touching session state or the listener.
            session.socket = socketFactory.newWebSocket(request, new WebSocketListener() {
                @Override
                public void onOpen(WebSocket webSocket, Response response) {
                    try {
                        if (session.cancelled) return;
                        // run-task has to be the first frame; send returns false when the socket
                        // is already closing or closed.
                        if (!webSocket.send(command(session, false))) {
                            reportError(session, "实时语音连接已中断");
                        }
                    } catch (JSONException e) {
                        reportError(session, "实时语音初始化失败");
                    }
                }

                @Override
                public void onMessage(WebSocket webSocket, String text) {
                    main.post(() -> receive(session, text));
                }

                @Override
                public void onFailure(WebSocket webSocket, Throwable error, Response response) {
                    // A failure with no HTTP response, such as a network error, gives code 0 and
                    // the network message; 401 or 403 at the handshake gives the key message.
                    int code = response == null ? 0 : response.code();
                    String message = code == 401 || code == 403
                            ? "百炼 API Key 无效或缺少实时语音权限"
                            : "实时语音连接失败，请检查网络后补录";
                    reportError(session, message);
                }

                @Override
                public void onClosing(WebSocket webSocket, int code, String reason) {
                    // After an ended finish, active is already null, so the error posted here is
                    // dropped by finish.
                    reportError(session, "实时语音连接已结束，可补录或修改描述");
                }
            });
            // Capture starts at once, before task-started, and frames are buffered until the
            // server is ready.
            new Thread(() -> record(session), "housing-realtime-speech").start();
            // If task-started has not arrived within 6 seconds and the session is still current,
            // the attempt ends in an error.
            main.postDelayed(() -> {
                if (active == session && session.started.getCount() != 0) {
                    finish(session, "error", "实时语音连接超时，请检查网络后补录");
                }
            }, START_TIMEOUT_MS);
        } catch (RuntimeException error) {
            // A runtime failure while building the request or starting the thread tears the new
            // session down through finish.
            finish(session, "error", "无法启动实时语音，请检查密钥和网络");
        }
    }

    /**
     * Builds the two client commands, which share the session's taskId so the server ties them to
     * one task; finish-task carries only the header and an empty input, while run-task also names
     * the model and declares PCM at 16000 Hz with heartbeats on.
     */
    private static String command(Session session, boolean finish) throws JSONException {
        JSONObject header = new JSONObject()
                .put("action", finish ? "finish-task" : "run-task")
                .put("task_id", session.taskId)
                .put("streaming", "duplex");
        JSONObject payload = new JSONObject().put("input", new JSONObject());
        if (!finish) {
            payload.put("task_group", "audio")
                    .put("task", "asr")
                    .put("function", "recognition")
                    .put("model", "fun-asr-realtime")
                    .put("parameters", new JSONObject()
                            .put("format", "pcm")
                            .put("sample_rate", SAMPLE_RATE)
                            .put("heartbeat", true));
        }
        return new JSONObject().put("header", header).put("payload", payload).toString();
    }

    /**
     * Runs on the main thread; messages tagged with another task_id are ignored.
     */
    private void receive(Session session, String text) {
        if (active != session) return;
        try {
            JSONObject message = new JSONObject(text);
            JSONObject header = message.getJSONObject("header");
            if (!session.taskId.equals(header.optString("task_id"))) return;
            switch (header.getString("event")) {
                case "task-started":
                    // Counting down wakes the recorder thread waiting in record and makes the
                    // capture loop send frames directly.
                    session.started.countDown();
                    // If the user already released, "processing" has been reported and "listening"
                    // is not sent.
                    if (!session.released) listener.onSpeech(session.token, "listening", "");
                    break;
                case "result-generated":
                    JSONObject sentence = message.getJSONObject("payload").getJSONObject("output")
                            .getJSONObject("sentence");
                    // Heartbeat results, requested by the run-task parameters, carry no text.
                    if (sentence.optBoolean("heartbeat")) break;
                    int id = sentence.optInt("sentence_id");
                    // 跳过已定稿句子的重复结果，避免追加重复文字。
                    if (id > 0 && id <= session.finalizedSentence) break;
                    String recognized = sentence.optString("text", "").trim();
                    if (recognized.isEmpty()) break;
                    session.hasText = true;
                    boolean punctuated = sentence.optBoolean("sentence_end");
                    // Example: once sentence 3 ends, finalizedSentence is 3 and later results with
                    // ids 1 to 3 are skipped; id 0 is never filtered.
                    if (punctuated) session.finalizedSentence = Math.max(session.finalizedSentence, id);
                    listener.onSpeech(session.token, punctuated
                            ? "segment" : "partial", recognized);
                    break;
                case "task-finished":
                    // A task that ends without any non-empty text is reported as an error, not as
                    // ended.
                    if (session.hasText) finish(session, "ended", "");
                    else finish(session, "error", "这次没有听到语音，可补录或手动填写");
                    break;
                case "task-failed":
                    finish(session, "error", "实时语音服务未完成转写，请检查百炼权限、额度或网络");
                    break;
                default:
                    break;
            }
        } catch (JSONException error) {
            // Malformed JSON or a missing header, event, payload, output or sentence key lands
            // here.
            finish(session, "error", "实时语音返回异常，可补录或修改描述");
        }
    }

    /**
     * Runs on its own thread for the whole session: it captures until release or cancel, then
     * sends the buffered audio and finish-task.
     */
    private void record(Session session) {
        ArrayDeque<ByteString> pending = new ArrayDeque<>();
        AudioRecord recorder = null;
        try {
            // 已松开或取消时跳过录音，但仍会继续发送结束指令。
            capture:
            {
                if (session.released || session.cancelled) break capture;
                int minimum = AudioRecord.getMinBufferSize(SAMPLE_RATE,
                        AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
                // getMinBufferSize returns a negative error code when the device rejects these
                // parameters.
                if (minimum <= 0) throw new IllegalStateException();
                recorder = new AudioRecord(MediaRecorder.AudioSource.VOICE_RECOGNITION,
                        SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT,
                        Math.max(minimum, FRAME_BYTES * 2));
                if (recorder.getState() != AudioRecord.STATE_INITIALIZED) throw new IllegalStateException();
                // Checked again because building the recorder takes time and the user may release
                // in between.
                if (session.released || session.cancelled) break capture;
                recorder.startRecording();
                if (recorder.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) throw new IllegalStateException();
                byte[] buffer = new byte[FRAME_BYTES];
                while (!session.released && !session.cancelled) {
                    int read = recorder.read(buffer, 0, buffer.length);
                    if (read < 0) throw new IllegalStateException();
                    if (read == 0 || session.cancelled) continue;
                    pending.add(ByteString.of(buffer, 0, read));
                    // Once started, every buffered frame is sent in order, this one included;
                    // before that, frames accumulate up to the limit.
                    if (session.started.getCount() == 0) {
                        sendAudio(session, pending);
                    } else if (pending.size() >= MAX_PENDING_FRAMES) {
                        throw new IOException();
                    }
                    // Only a short read is copied, so the level is computed from the bytes
                    // actually read.
                    byte[] frame = read == buffer.length ? buffer : Arrays.copyOf(buffer, read);
                    float level = SpeechAudioLevel.fromPcm16(frame);
                    // 电平在录音线程计算，仅把数值切回主线程通知监听者。
                    main.post(() -> {
                        if (active == session && !session.released && Float.isFinite(level)) {
                            listener.onAudioLevel(session.token, level);
                        }
                    });
                }
            }
        } catch (IOException error) {
            reportError(session, "实时语音传输中断，可补录或修改描述");
            return;
        } catch (RuntimeException error) {
            reportError(session, "无法录音，请检查麦克风权限及占用情况");
            return;
        } finally {
            // Runs on every exit, including the break out of capture and both error paths.
            if (recorder != null) recorder.release();
        }
        if (session.cancelled) return;
        try {
            // If the server never started, this returns quietly, because the timeout posted by
            // start has already reported the error.
            if (!session.started.await(START_TIMEOUT_MS, TimeUnit.MILLISECONDS) || session.cancelled) return;
            // Audio buffered while waiting is sent before finish-task so none of it is lost.
            sendAudio(session, pending);
            if (session.cancelled) return;
            if (!session.socket.send(command(session, true))) throw new IOException();
            // If task-finished arrives first, finish clears active and this delayed call does
            // nothing.
            main.postDelayed(() -> finish(session, "error",
                    "实时语音收尾超时，已保留识别到的文字"), FINISH_TIMEOUT_MS);
        } catch (InterruptedException error) {
            Thread.currentThread().interrupt();
            reportError(session, "实时语音已中断");
        } catch (IOException | JSONException error) {
            reportError(session, "实时语音连接已中断");
        }
    }

    private static void sendAudio(Session session, ArrayDeque<ByteString> pending)
            throws IOException {
        while (!pending.isEmpty() && !session.cancelled) {
            // 192000 queued bytes is about 6 seconds of audio at 32000 bytes per second; a larger
            // backlog, or a send the socket refuses, counts as a broken transport.
            if (session.socket.queueSize() > 192_000 || !session.socket.send(pending.removeFirst())) {
                throw new IOException();
            }
        }
    }

    /**
     * Only the current, not yet released session for the same token reacts, so repeated calls are
     * harmless; the socket stays open while the recorder thread finishes up.
     */
    void stop(String token) {
        Session session = active;
        if (session == null || !session.token.equals(token) || session.released) return;
        session.released = true;
        listener.onSpeech(token, "processing", "");
    }

    /**
     * Lets socket and recorder threads end the session on the main thread.
     */
    private void reportError(Session session, String message) {
        main.post(() -> finish(session, "error", message));
    }

    /**
     * The first call for a session wins; later calls see that active has changed and return.
     */
    private void finish(Session session, String event, String message) {
        if (active != session) return;
        if ("ended".equals(event)) {
            // 百炼已完成转写；后续 close 只用于释放连接，不能再被误报成语音错误。
            active = null;
            session.cancelled = true;
            // Close code 1000 marks a normal closure.
            session.socket.close(1000, null);
        } else {
            cancel();
        }
        listener.onSpeech(session.token, event, message);
    }

    /**
     * Counting down the latch wakes a recorder thread blocked in await so it sees cancelled and
     * exits; socket is null when start failed before the socket was assigned.
     */
    void cancel() {
        Session session = active;
        active = null;
        if (session == null) return;
        session.cancelled = true;
        session.started.countDown();
        if (session.socket != null) session.socket.cancel();
    }

    /**
     * Per-recording state; released and cancelled are volatile because the main thread sets them
     * and the recorder thread polls them, while hasText and finalizedSentence are used only in
     * receive on the main thread.
     */
    private static final class Session {
        final String token;
        final String taskId = UUID.randomUUID().toString();
        final CountDownLatch started = new CountDownLatch(1);
        WebSocket socket;
        volatile boolean released;
        volatile boolean cancelled;
        boolean hasText;
        int finalizedSentence;

        Session(String token) {
            this.token = token;
        }
    }
}
