/*
 * Launches MainActivity through App and checks what comes up: the loaded asset URL, the bridge's
 * appInfo, the canvas background, and a StartupScreen over the WebView until the bridge reports
 * ready. The other tests check that recreating the activity destroys the old WebView. They also
 * check that a saved dark appearance, the deletion of old cache files and the splash's own timeout
 * all take effect without any call from the page.
 */
package cn.bririvio.housingrecord;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.ViewGroup;

import java.io.File;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start in its host: launches MainActivity in Robolectric and prints what came up.
 * Run it alone with: mvn -q test -Dtest=AppStartTest
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @Test public void opensThePageUnderTheSplashUntilTheBridgeSaysReady() throws Exception {
        App app = new App();
        ViewGroup root = (ViewGroup) app.web.getParent();
        System.out.println("URL loaded:      " + shadowOf(app.web).getLastLoadedUrl());
        // The WebView is child 0 of its parent and the splash sits above it as child 1.
        System.out.println("splash covers:   " + (root.getChildAt(1) instanceof StartupScreen));
        System.out.println("bridge:          " + app.bridge.getClass().getName());
        System.out.println("appInfo():       " + app.call("appInfo"));
        assertEquals("https://appassets.androidplatform.net/assets/www/index.html", shadowOf(app.web).getLastLoadedUrl());
        assertNotNull(app.bridge);
        assertEquals("{\"version\":\"3.0\",\"versionCode\":30}", app.call("appInfo"));
        assertEquals(AppAppearance.canvas(false), ((ColorDrawable) root.getBackground()).getColor());
        assertTrue(root.getChildAt(1) instanceof StartupScreen);
        // After startupReady, one second of looper time removes the splash, leaving only the
        // WebView.
        app.call("startupReady");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(1, root.getChildCount());
    }

    @Test public void aRecreatedScreenDestroysItsOldWebView() {
        App app = new App();
        app.controller.recreate();
        assertTrue(shadowOf(app.web).wasDestroyCalled());
    }

    @Test public void splashGivesWayAfterEightSecondsAndDarkModeAndOldCacheAreApplied() throws Exception {
        android.content.Context context = org.robolectric.RuntimeEnvironment.getApplication();
        AppAppearance.save(context, "dark");
        // Two export files in the cache, one backdated by eight days; only that old one is
        // expected to be deleted at start.
        File old = new File(context.getCacheDir(), "export-1-old.json");
        File fresh = new File(context.getCacheDir(), "export-2-new.json");
        assertTrue(old.createNewFile() && fresh.createNewFile());
        // Eight days in milliseconds: 8 × 24 × 3600 × 1000 = 691,200,000.
        assertTrue(old.setLastModified(System.currentTimeMillis() - 8L * 24 * 3600 * 1000));
        App app = new App();
        ViewGroup root = (ViewGroup) app.web.getParent();
        assertEquals(AppAppearance.canvas(true), ((ColorDrawable) root.getBackground()).getColor());
        assertTrue(App.waitFor(() -> !old.exists(), 2000));
        assertTrue(fresh.exists());
        // Without startupReady, the splash is still present at 7.9 s and gone by 8.1 s of looper
        // time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(7900));
        assertEquals(2, root.getChildCount());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertFalse(root.getChildAt(root.getChildCount() - 1) instanceof StartupScreen);
    }
}
