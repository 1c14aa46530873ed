/*
 * Builds one chat-completion POST per request from a provider's stored key, a mode-specific system
 * prompt and the page text, and runs it asynchronously on a shared OkHttp client. Each outcome
 * after the destroyed check, including refusals decided before any network call, goes through
 * deliver. deliver hops to the main thread and evaluates a callback in the WebView. The field
 * active ties these together: start cancels and replaces it, cancel clears it, and deliver drops
 * any answer whose call is no longer active, so a cancelled or superseded request stays silent.
 * destroy sets a flag that makes later start calls and pending deliveries do nothing.
 */
package cn.bririvio.housingrecord;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Sends the page's text to an OpenAI-compatible chat service, one request at a time, and answers
 * through window.onAiSummaryResult(requestId, status, text). Keys are kept per provider.
 */
final class AiSummaryService {
    /**
     * Name of the private SharedPreferences file holding one key per provider, stored under the
     * provider's name.
     */
    private static final String KEYS = "ai-keys";
    /**
     * Providers whose keys can be stored and reported; the third is the speech service's, which
     * start refuses because start accepts only the first two.
     */
    private static final String[] PROVIDERS = {"qwen", "deepseek", RealtimePhotoSpeech.KEY_PROVIDER};
    /**
     * Request modes that pick the system prompt in prompt(); PROBE is reachable only through the
     * four-argument start.
     */
    private static final int SUMMARY = 1, REVIEW = 2, PROBE = 3, DEFECT_MATCH = 4;
    /**
     * One client is shared by every instance; callTimeout caps the whole exchange at 90 seconds.
     */
    private static final OkHttpClient HTTP = new OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .callTimeout(90, TimeUnit.SECONDS)
            .build();

    private final Activity activity;
    private final WebView web;
    /**
     * deliver posts through this main-looper handler because OkHttp callbacks run on its worker
     * threads and the WebView must be touched on the main thread.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * The call whose answer may still reach the page, guarded by this object's lock; null when
     * nothing is in flight.
     */
    private Call active;
    private boolean destroyed;

    AiSummaryService(Activity activity, WebView web) {
        this.activity = activity;
        this.web = web;
    }

    /**
     * Linear scan of PROVIDERS; a null provider returns false because equals is called on the
     * array entry.
     */
    private static boolean known(String provider) {
        for (String name : PROVIDERS) if (name.equals(provider)) return true;
        return false;
    }

    private static SharedPreferences keys(Context context) {
        return context.getSharedPreferences(KEYS, Context.MODE_PRIVATE);
    }

    /** Returns "" when no key is saved; an unknown provider throws. */
    static String loadKey(Context context, String provider) {
        if (!known(provider)) throw new IllegalArgumentException("未知服务");
        return keys(context).getString(provider, "");
    }

    /**
     * Reports, as a JSON object, whether each provider has a non-empty saved key, e.g.
     * {"qwen":false,"deepseek":true,...}; any failure yields "{}".
     */
    String status() {
        try {
            JSONObject result = new JSONObject();
            for (String provider : PROVIDERS) result.put(provider, !loadKey(activity, provider).isEmpty());
            return result.toString();
        } catch (Exception e) {
            return "{}";
        }
    }

    /** An empty key removes the saved one. */
    boolean saveKey(String provider, String key) {
        if (!known(provider)) return false;
        // A null key counts as empty and surrounding spaces are dropped, so " key-1 " is stored as
        // "key-1" and "  " removes the entry.
        String value = key == null ? "" : key.trim();
        SharedPreferences.Editor editor = keys(activity).edit();
        if (value.isEmpty()) editor.remove(provider);
        else editor.putString(provider, value);
        // commit writes synchronously, and its success flag becomes the caller's result.
        return editor.commit();
    }

    void start(String requestId, String provider, String text) {
        start(requestId, provider, text, SUMMARY);
    }

    void start(String requestId, String provider, String text, boolean defectMatch) {
        start(requestId, provider, text, defectMatch ? DEFECT_MATCH : SUMMARY);
    }

    /**
     * The base URL of the chat service; a Java system property housing.ai.endpoint replaces it,
     * so a run can point the app at this machine.
     */
    private static String endpoint(String provider) {
        // With the property unset, qwen gets its own base URL and every other provider falls back
        // to the second one.
        String base = System.getProperty("housing.ai.endpoint", "qwen".equals(provider)
                ? "https://dashscope.aliyuncs.com/compatible-mode/v1" : "https://api.deepseek.com");
        // Trailing slashes are stripped before the path is appended, so both .../v1 and .../v1/
        // give .../v1/chat/completions.
        return base.replaceAll("/+$", "") + "/chat/completions";
    }

    /**
     * Any mode other than REVIEW, PROBE and DEFECT_MATCH, SUMMARY included, gets the summary
     * prompt.
     */
    private static String prompt(int mode) {
        switch (mode) {
            case REVIEW:
                return "你是房屋体检报告审核员。请检查用户提供的体检结论是否有遗漏、矛盾或不当表述，并给出修改后的结论。";
            case PROBE:
                return "请只回复“可用”。";
            case DEFECT_MATCH:
                return "你是房屋体检助手。请根据用户描述的现象，指出最可能对应的病害类型，并简要说明依据。";
            default:
                return "你是房屋体检报告助手。请把用户提供的现场记录整理成简洁、客观的体检结论，不要编造记录中没有的内容。";
        }
    }

    synchronized void start(String requestId, String provider, String text, int mode) {
        // The previous request is cancelled first, so at most one call is active and a newer
        // request silences the older one's answer.
        cancel();
        if (destroyed) return;
        // Only these two providers have an endpoint and model here; any other name is answered
        // with an error without reaching the network.
        if (!"qwen".equals(provider) && !"deepseek".equals(provider)) {
            deliver(null, requestId, "error", "不支持的 AI 服务");
            return;
        }
        String key = loadKey(activity, provider);
        if (key.isEmpty()) {
            deliver(null, requestId, "error", "请先在设置中保存 API Key");
            return;
        }
        Call call;
        try {
            // OpenAI-style body: a model chosen by provider, a system message with the mode's
            // prompt, then a user message with the text, where null is sent as empty.
            JSONObject body = new JSONObject()
                    .put("model", "qwen".equals(provider) ? "qwen-plus" : "deepseek-chat")
                    .put("messages", new JSONArray()
                            .put(new JSONObject().put("role", "system").put("content", prompt(mode)))
                            .put(new JSONObject().put("role", "user").put("content", text == null ? "" : text)));
            call = HTTP.newCall(new Request.Builder().url(endpoint(provider))
                    .header("Authorization", "Bearer " + key)
                    .post(RequestBody.create(body.toString(), MediaType.get("application/json; charset=utf-8")))
                    .build());
        } catch (Exception e) {
            // A failure while building the JSON or the request, such as an unparsable endpoint
            // URL, is reported as a connection error.
            deliver(null, requestId, "error", "无法连接 AI 服务，请检查网络后重试");
            return;
        }
        // Recorded while the lock is held, so deliver's identity check cannot run before active
        // names this call.
        active = call;
        call.enqueue(new Callback() {
            @Override public void onFailure(Call failed, IOException error) {
                deliver(failed, requestId, "error", "无法连接 AI 服务，请检查网络后重试");
            }

            @Override public void onResponse(Call done, Response response) {
                // try-with-resources closes the response on every branch, parse failures included.
                try (Response reply = response) {
                    // 401 and 403 are reported as a key problem before the generic non-2xx branch,
                    // which shows the status code, e.g. "（503）".
                    if (reply.code() == 401 || reply.code() == 403) {
                        deliver(done, requestId, "error", "API Key 无效或无权使用该服务");
                    } else if (!reply.isSuccessful()) {
                        deliver(done, requestId, "error", "AI 服务暂不可用（" + reply.code() + "）");
                    } else {
                        // Takes the first choice's message content and trims it, so " 结论 s1 "
                        // reaches the page as "结论 s1"; a missing field throws into the catch
                        // below.
                        String answer = new JSONObject(reply.body().string()).getJSONArray("choices")
                                .getJSONObject(0).getJSONObject("message").getString("content").trim();
                        deliver(done, requestId, "ok", answer);
                    }
                } catch (Exception e) {
                    deliver(done, requestId, "error", "AI 服务返回异常，请稍后重试");
                }
            }
        });
    }

    /** Only the call still in flight reaches the page; a null call is answered at once. */
    private void deliver(Call call, String requestId, String status, String text) {
        // The check runs on the main thread under the same lock as start and cancel, so an answer
        // posted just before a cancel is still dropped when it runs.
        main.post(() -> {
            synchronized (this) {
                if (destroyed || activity.isDestroyed() || (call != null && call != active)) return;
                // Clearing active after delivering means a later cancel has nothing to cancel.
                if (call != null) active = null;
            }
            // Each argument goes through JSONObject.quote, giving e.g.
            // window.onAiSummaryResult&&window.onAiSummaryResult("a1","error","..."); the && makes
            // it a no-op while the page has no handler.
            web.evaluateJavascript("window.onAiSummaryResult&&window.onAiSummaryResult("
                    + JSONObject.quote(requestId) + "," + JSONObject.quote(status) + ","
                    + JSONObject.quote(text) + ")", null);
        });
    }

    /**
     * active is cleared before cancelling, so the failure callback OkHttp raises for the cancelled
     * call fails deliver's identity check and stays silent.
     */
    synchronized void cancel() {
        Call call = active;
        active = null;
        if (call != null) call.cancel();
    }

    synchronized void destroy() {
        // Setting the flag before cancelling makes pending deliveries and later start calls return
        // without reaching the page.
        destroyed = true;
        cancel();
    }
}
