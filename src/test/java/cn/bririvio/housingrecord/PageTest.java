/*
 * Calls the WebView's client and chrome client directly with hand-made requests to check how the
 * page is served and handled. Requests are answered only from the packaged www assets on one fixed
 * https origin. Outside links go to other apps, a guideline PDF link opens the in-app viewer, and
 * other local pages are blocked. A main-frame load error removes the splash and shows a toast, and
 * JavaScript alert and confirm become native dialogs whose buttons settle the page's JsResult.
 */
package cn.bririvio.housingrecord;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebViewClient;

import java.time.Duration;
import java.util.Collections;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Jobs 2 and 3: serving the page, where links go, and the page's dialogs. */
@RunWith(RobolectricTestRunner.class)
public class PageTest {
    /**
     * The origin and path under which the page's assets are served. The refused cases below show
     * that plain http, other hosts and paths outside www get 403.
     */
    private static final String BASE = "https://appassets.androidplatform.net/assets/www/";

    /**
     * A minimal GET main-frame request with a gesture and no headers, which is enough for the
     * clients to route by URL.
     */
    static WebResourceRequest request(String url) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return true; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    @Test public void everyRequestIsAnsweredFromTheAppsAssetsOnly() throws Exception {
        App app = new App();
        WebViewClient client = shadowOf(app.web).getWebViewClient();
        WebResourceResponse page = client.shouldInterceptRequest(app.web, request(BASE + "index.html"));
        assertEquals(200, page.getStatusCode());
        assertEquals("text/html", page.getMimeType());
        assertEquals("UTF-8", page.getEncoding());
        // Served HTML carries a content security policy whose connect-src includes 'self'.
        assertTrue(page.getResponseHeaders().get("Content-Security-Policy").contains("connect-src 'self'"));
        assertTrue(new String(page.getData().readAllBytes(), "UTF-8").contains("HousingAndroid"));
        WebResourceResponse pdf = client.shouldInterceptRequest(app.web, request(BASE + "guideline.pdf"));
        assertEquals("application/pdf", pdf.getMimeType());
        // Binary types such as PDF carry no text encoding.
        assertNull(pdf.getEncoding());
        // A path inside www with no matching asset gives 404, unlike the refused origins and paths
        // below, which give 403.
        assertEquals(404, client.shouldInterceptRequest(app.web, request(BASE + "missing.js")).getStatusCode());
        // Plain http, another host, a ../ step out of www and a path under assets but outside www
        // must all be refused.
        for (String refused : new String[] {"http://appassets.androidplatform.net/assets/www/index.html",
                "https://example.com/assets/www/index.html", BASE + "../splash-background.webp",
                "https://appassets.androidplatform.net/assets/splash-background.webp"}) {
            assertEquals(refused, 403, client.shouldInterceptRequest(app.web, request(refused)).getStatusCode());
        }
    }

    @Test public void linksLeaveForOutsideAppsOrTheGuidelineAndOtherPagesStayOut() {
        App app = new App();
        WebViewClient client = shadowOf(app.web).getWebViewClient();
        assertTrue(client.shouldOverrideUrlLoading(app.web, request("https://example.com/rules")));
        Intent outside = shadowOf(app.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, outside.getAction());
        assertEquals("https://example.com/rules", outside.getDataString());
        // A mailto link is still claimed by the client, but no activity is started for it.
        assertTrue(client.shouldOverrideUrlLoading(app.web, request("mailto:a@example.com")));
        assertNull(shadowOf(app.activity).getNextStartedActivity());
        // A link to the guideline PDF opens the in-app viewer dialog instead of leaving the page.
        assertTrue(client.shouldOverrideUrlLoading(app.web, request(BASE + "guideline.pdf")));
        App.idle();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // Other pages on the asset origin are blocked; index.html is the only one allowed to load
        // in the WebView.
        assertTrue(client.shouldOverrideUrlLoading(app.web, request(BASE + "other.html")));
        assertFalse(client.shouldOverrideUrlLoading(app.web, request(BASE + "index.html")));
    }

    @Test public void aMainFrameLoadErrorEndsTheSplashAndSaysSo() {
        App app = new App();
        // The WebView's parent also holds the splash. After the error and a second of idle time,
        // only one child remains.
        ViewGroup root = (ViewGroup) app.web.getParent();
        shadowOf(app.web).getWebViewClient().onReceivedError(app.web, request(BASE + "index.html"), new WebResourceError() {
            @Override public int getErrorCode() { return -2; }
            @Override public CharSequence getDescription() { return "net::ERR"; }
        });
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(1, root.getChildCount());
        assertEquals("页面加载失败，请退出后重新打开应用", ShadowToast.getTextOfLatestToast());
    }

    @Test public void alertAndConfirmBecomeDialogsThatAnswerThePage() {
        App app = new App();
        WebChromeClient chrome = shadowOf(app.web).getWebChromeClient();
        // Records what the JsResult reports. The cancelled confirm must leave it unset, and the
        // confirmed alert must set it to true.
        Boolean[] confirmed = {null};
        JsResult confirm = new JsResult(result -> confirmed[0] = result.getResult());
        assertTrue(chrome.onJsConfirm(app.web, BASE, "删除？", confirm));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("删除？", shadowOf(dialog).getMessage().toString());
        // The negative button cancels the confirm.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        App.idle();
        assertTrue(shadowOf(confirm).wasCancelled());
        // The alert's positive button confirms its result, which sets the recorded value to true.
        assertTrue(chrome.onJsAlert(app.web, BASE, "已保存", new JsResult(result -> confirmed[0] = result.getResult())));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        App.idle();
        assertEquals(true, confirmed[0]);
    }
}
