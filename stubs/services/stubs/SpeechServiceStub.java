/*
 * Stand-in for the realtime speech service (a WebSocket recognition server, which can't be had
 * here). Listens on 127.0.0.1: answers run-task with task-started, takes the binary audio frames,
 * and on finish-task sends one result-generated sentence (sentence_end true) telling how many
 * seconds of 16 kHz 16-bit audio came, then task-finished. A request without a bearer key gets
 * 401. Start it with (port optional, default 8791):
 *   mvn -q test-compile exec:java -Dexec.classpathScope=test -Dexec.mainClass=stubs.SpeechServiceStub -Dexec.arguments=8791
 * and point the app at it with -Dhousing.speech.endpoint=ws://127.0.0.1:8791/api-ws/v1/inference
 */
package stubs;

import java.net.InetAddress;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;

import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import okio.ByteString;

import org.json.JSONObject;

public final class SpeechServiceStub {
    private SpeechServiceStub() {}

    public static Dispatcher dispatcher() {
        return new Dispatcher() {
            @Override public MockResponse dispatch(RecordedRequest request) {
                String authorization = request.getHeader("Authorization");
                if (authorization == null || !authorization.matches("Bearer \\S+")) return new MockResponse().setResponseCode(401);
                return new MockResponse().withWebSocketUpgrade(new Task());
            }
        };
    }

    private static String event(String name, String taskId, JSONObject output) throws Exception {
        JSONObject payload = new JSONObject();
        if (output != null) payload.put("output", output);
        return new JSONObject().put("header", new JSONObject().put("event", name).put("task_id", taskId))
                .put("payload", payload).toString();
    }

    /** One connection: counts the audio bytes between run-task and finish-task. */
    private static final class Task extends WebSocketListener {
        private long bytes;

        @Override public void onMessage(WebSocket socket, String text) {
            try {
                JSONObject header = new JSONObject(text).getJSONObject("header");
                String taskId = header.getString("task_id");
                if ("run-task".equals(header.optString("action"))) {
                    socket.send(event("task-started", taskId, null));
                } else if ("finish-task".equals(header.optString("action"))) {
                    String heard = String.format(Locale.ROOT, "收到%.1f秒语音", bytes / 32000.0);
                    JSONObject sentence = new JSONObject().put("sentence_id", 1).put("text", heard).put("sentence_end", true);
                    socket.send(event("result-generated", taskId, new JSONObject().put("sentence", sentence)));
                    socket.send(event("task-finished", taskId, null));
                }
            } catch (Exception e) {
                socket.close(1011, "bad message");
            }
        }

        @Override public void onMessage(WebSocket socket, ByteString audio) {
            bytes += audio.size();
        }

        @Override public void onClosing(WebSocket socket, int code, String reason) {
            socket.close(1000, null);
        }
    }

    public static void main(String[] args) throws Exception {
        MockWebServer server = new MockWebServer();
        server.setDispatcher(dispatcher());
        server.start(InetAddress.getByName("127.0.0.1"), args.length > 0 ? Integer.parseInt(args[0]) : 8791);
        System.out.println("Speech stand-in: -Dhousing.speech.endpoint=ws://127.0.0.1:" + server.getPort() + "/api-ws/v1/inference");
        new CountDownLatch(1).await();
    }
}
