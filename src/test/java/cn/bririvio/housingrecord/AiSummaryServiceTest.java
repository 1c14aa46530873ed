/*
 * Runs the real MainActivity under Robolectric and points AiSummaryService at a MockWebServer
 * through the housing.ai.endpoint property. Each test drives the page bridge by name through App
 * and reads the last script the WebView evaluated. Tests enqueue canned replies, call bridge
 * methods and wait up to five seconds for the callback script of a given request id. The property
 * is set before App is built, and after each test it is cleared and the server is shut down.
 */
package cn.bririvio.housingrecord;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AiSummaryServiceTest {
    /**
     * JUnit makes a new instance for each test, so each test gets its own server.
     */
    private final MockWebServer server = new MockWebServer();
    private App app;

    @Before public void start() throws Exception {
        server.start();
        // Set before the activity starts; endpoint() reads it on every request, so every provider
        // talks to this server.
        System.setProperty("housing.ai.endpoint", server.url("/v1").toString());
        app = new App();
    }

    @After public void stop() throws Exception {
        System.clearProperty("housing.ai.endpoint");
        server.shutdown();
    }

    /**
     * Builds the smallest body the service parses: choices[0].message.content.
     */
    private static MockResponse reply(String text) throws Exception {
        return new MockResponse().setBody(new JSONObject().put("choices", new org.json.JSONArray()
                .put(new JSONObject().put("message", new JSONObject().put("content", text)))).toString());
    }

    private String result(String requestId) {
        // The request id is put into the expected prefix unquoted, which matches JSONObject.quote
        // only for ids needing no escapes.
        String prefix = "window.onAiSummaryResult&&window.onAiSummaryResult(\"" + requestId + "\",";
        App.waitFor(() -> app.js() != null && app.js().startsWith(prefix), 5000);
        // Returns what follows the prefix, e.g. "ok","结论 s1"); if the wait timed out, the whole
        // last script is returned so the failing assertion shows it.
        return app.js().startsWith(prefix) ? app.js().substring(prefix.length()) : app.js();
    }

    @Test public void eachModeSendsItsOwnPromptWithThePageTextAndAnswersThePage() throws Exception {
        // The key is saved padded with spaces and later expected trimmed in the Authorization
        // header.
        assertEquals(true, app.call("saveAiKey", "qwen", " key-1 "));
        String[][] calls = {{"requestAiSummary", "s1"}, {"requestAiSummaryReview", "s2"},
                {"requestDefectMatch", "d1"}, {"probeAiProvider", "p1"}};
        Set<String> prompts = new HashSet<>();
        for (String[] call : calls) {
            // Each reply is padded with spaces to check that the answer is trimmed.
            server.enqueue(reply(" 结论 " + call[1] + " "));
            if (call[0].equals("probeAiProvider")) app.call(call[0], call[1], "qwen");
            else app.call(call[0], call[1], "qwen", "墙面开裂。");
            assertEquals("\"ok\",\"结论 " + call[1] + "\")", result(call[1]));
            RecordedRequest request = server.takeRequest(1, TimeUnit.SECONDS);
            assertEquals("/v1/chat/completions", request.getPath());
            assertEquals("Bearer key-1", request.getHeader("Authorization"));
            JSONObject body = new JSONObject(request.getBody().readUtf8());
            assertEquals("qwen-plus", body.getString("model"));
            assertEquals(call[0].equals("probeAiProvider") ? "ping" : "墙面开裂。",
                    body.getJSONArray("messages").getJSONObject(1).getString("content"));
            prompts.add(body.getJSONArray("messages").getJSONObject(0).getString("content"));
        }
        // Four distinct system prompts across the four calls show that each bridge method picked a
        // different mode.
        assertEquals(4, prompts.size());
    }

    @Test public void keysAreSavedRemovedAndRefusedPerProvider() throws Exception {
        assertEquals(true, app.call("saveAiKey", "deepseek", "k"));
        // The speech provider's key goes through the same bridge call.
        assertEquals(true, app.call("saveAiKey", "fun-asr", "asr"));
        assertEquals(false, app.call("saveAiKey", "other", "k"));
        JSONObject status = new JSONObject((String) app.call("aiKeyStatus"));
        assertTrue(status.getBoolean("deepseek") && status.getBoolean("fun-asr"));
        assertFalse(status.getBoolean("qwen") || status.has("other"));
        assertEquals("asr", AiSummaryService.loadKey(app.activity, "fun-asr"));
        // Saving an empty key removes it, so its status turns false.
        assertEquals(true, app.call("saveAiKey", "deepseek", ""));
        assertFalse(new JSONObject((String) app.call("aiKeyStatus")).getBoolean("deepseek"));
    }

    @Test public void missingRefusedAndUnreachableServicesAnswerWithAnError() throws Exception {
        app.call("requestAiSummary", "a1", "deepseek", "x");
        assertEquals("\"error\",\"请先在设置中保存 API Key\")", result("a1"));
        app.call("saveAiKey", "deepseek", "bad");
        server.enqueue(new MockResponse().setResponseCode(401));
        app.call("requestAiSummary", "a2", "deepseek", "x");
        assertEquals("\"error\",\"API Key 无效或无权使用该服务\")", result("a2"));
        // With the server down, the next request fails to connect and takes the onFailure path.
        server.shutdown();
        app.call("requestAiSummary", "a3", "deepseek", "x");
        assertEquals("\"error\",\"无法连接 AI 服务，请检查网络后重试\")", result("a3"));
        // No answer is expected for this id, so the last script must still name a3.
        app.call("requestAiSummary", "bad id!", "deepseek", "x");
        assertTrue(app.js().contains("\"a3\""));
    }

    @Test public void aCancelledRequestNeverReachesThePage() throws Exception {
        app.call("saveAiKey", "qwen", "k");
        // The body is delayed 500 ms so that the cancel arrives while the call is still in flight.
        server.enqueue(reply("迟到").setBodyDelay(500, TimeUnit.MILLISECONDS));
        app.call("requestAiSummary", "c1", "qwen", "x");
        assertTrue(server.takeRequest(2, TimeUnit.SECONDS) != null);
        app.call("cancelAiSummary");
        // A condition that never holds just pumps the main looper for 900 ms, longer than the body
        // delay.
        App.waitFor(() -> false, 900);
        // String.valueOf covers a null script; any delivered callback would contain
        // onAiSummaryResult.
        assertFalse(String.valueOf(app.js()).contains("onAiSummaryResult"));
    }
}
