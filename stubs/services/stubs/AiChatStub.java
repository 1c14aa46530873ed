/*
 * Stand-in for the AI chat service (an OpenAI-style chat completions server, which can't be had
 * here). Listens on 127.0.0.1 and answers POST .../chat/completions with a reply built from the
 * request's own user text: its sentences, numbered one a line. A request without a bearer key gets
 * 401. Start it with (port optional, default 8790):
 *   mvn -q test-compile exec:java -Dexec.classpathScope=test -Dexec.mainClass=stubs.AiChatStub -Dexec.arguments=8790
 * and point the app at it with -Dhousing.ai.endpoint=http://127.0.0.1:8790/v1
 */
package stubs;

import java.net.InetAddress;
import java.util.concurrent.CountDownLatch;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONArray;
import org.json.JSONObject;

public final class AiChatStub {
    private AiChatStub() {}

    static MockResponse answer(RecordedRequest request) {
        String authorization = request.getHeader("Authorization");
        if (authorization == null || !authorization.matches("Bearer \\S+")) {
            return new MockResponse().setResponseCode(401).setBody("{\"error\":{\"message\":\"missing key\"}}");
        }
        if (!"POST".equals(request.getMethod()) || !request.getPath().endsWith("/chat/completions")) {
            return new MockResponse().setResponseCode(404);
        }
        try {
            JSONObject body = new JSONObject(request.getBody().readUtf8());
            JSONArray messages = body.getJSONArray("messages");
            String text = "";
            for (int i = 0; i < messages.length(); i++) {
                JSONObject message = messages.getJSONObject(i);
                if ("user".equals(message.optString("role"))) text = message.optString("content");
            }
            StringBuilder reply = new StringBuilder();
            int number = 0;
            for (String sentence : text.split("[。！？!?；;\\n]+")) {
                if (sentence.trim().isEmpty()) continue;
                if (number > 0) reply.append('\n');
                reply.append(++number).append(". ").append(sentence.trim()).append('。');
            }
            JSONObject message = new JSONObject().put("role", "assistant").put("content", reply.toString());
            JSONObject result = new JSONObject().put("object", "chat.completion").put("model", body.optString("model"))
                    .put("choices", new JSONArray().put(new JSONObject().put("index", 0).put("message", message).put("finish_reason", "stop")));
            return new MockResponse().setHeader("Content-Type", "application/json").setBody(result.toString());
        } catch (Exception e) {
            return new MockResponse().setResponseCode(400).setBody("{\"error\":{\"message\":\"bad request\"}}");
        }
    }

    public static void main(String[] args) throws Exception {
        MockWebServer server = new MockWebServer();
        server.setDispatcher(new Dispatcher() {
            @Override public MockResponse dispatch(RecordedRequest request) { return answer(request); }
        });
        server.start(InetAddress.getByName("127.0.0.1"), args.length > 0 ? Integer.parseInt(args[0]) : 8790);
        System.out.println("AI chat stand-in: -Dhousing.ai.endpoint=http://127.0.0.1:" + server.getPort() + "/v1");
        new CountDownLatch(1).await();
    }
}
