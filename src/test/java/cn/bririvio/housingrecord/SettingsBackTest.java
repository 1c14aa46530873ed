/*
 * Tests the device-facing calls the page reaches through App.call, run under Robolectric:
 * appearance, storage usage, reduced motion, haptics, clearing the temporary cache, and the pause
 * and back flow. Each test builds a fresh App. It checks device state such as shadow views, files
 * on disk, toasts and whether the activity is finishing. It also checks the exact script sent to
 * the page, which app.js() returns.
 */
package cn.bririvio.housingrecord;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.ColorDrawable;
import android.provider.Settings;
import android.view.HapticFeedbackConstants;
import android.view.ViewGroup;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Jobs 14 and 15: settings and device calls, back and pause. */
@RunWith(RobolectricTestRunner.class)
public class SettingsBackTest {
    @Test public void appearanceStorageMotionAndHapticsFollowTheDevice() throws Exception {
        App app = new App();
        app.call("setAppearance", "dark");
        // An unknown value follows "dark", and the next line expects dark to still hold
        // afterwards.
        app.call("setAppearance", "blue");
        assertTrue(AppAppearance.dark(app.activity));
        // The frame behind the web view must take the dark canvas colour, so the area around the
        // page follows the appearance too.
        assertEquals(AppAppearance.canvas(true), ((ColorDrawable) ((ViewGroup) app.web.getParent()).getBackground()).getColor());
        // Writes 1000 zero bytes into the cache, so the reported cache size must be at least 1000.
        // The check uses >= because the cache may already hold other files.
        Files.write(new File(app.activity.getCacheDir(), "x.bin").toPath(), new byte[1000]);
        JSONObject usage = new JSONObject((String) app.call("storageUsage"));
        assertTrue(usage.getLong("cache") >= 1000 && usage.has("records"));
        assertEquals(false, app.call("isReduceMotionEnabled"));
        // An animator duration scale of 0 is the system setting for animations off. The call reads
        // false before this line and true after it.
        Settings.Global.putFloat(app.activity.getContentResolver(), Settings.Global.ANIMATOR_DURATION_SCALE, 0f);
        assertEquals(true, app.call("isReduceMotionEnabled"));
        app.call("selectionHaptic");
        assertEquals(HapticFeedbackConstants.CLOCK_TICK, shadowOf(app.web).lastHapticFeedbackPerformed());
        app.call("tapHaptic");
        assertEquals(HapticFeedbackConstants.VIRTUAL_KEY, shadowOf(app.web).lastHapticFeedbackPerformed());
    }

    /**
     * Writes size zero bytes and backdates the file by age milliseconds. The assert makes the test
     * fail loudly if the file system refuses the new timestamp, instead of testing the wrong age.
     */
    private static File file(File dir, String name, int size, long age) throws Exception {
        dir.mkdirs();
        File file = new File(dir, name);
        Files.write(file.toPath(), new byte[size]);
        assertTrue(file.setLastModified(System.currentTimeMillis() - age));
        return file;
    }

    @Test public void clearingTheCacheRemovesOnlyDayOldTemporaryFiles() throws Exception {
        App app = new App();
        // Two days in milliseconds, 172,800,000, which is older than the one-day limit the test
        // name gives.
        long days = 2L * 24 * 3600 * 1000;
        File cache = app.activity.getCacheDir(), shared = new File(cache, "shared");
        // Captures, exports, guidelines and a .docx under shared, all two days old. Their sizes,
        // 10 + 20 + 30 + 40, sum to the 100 reported below.
        File[] removed = {file(cache, "capture-1.jpg", 10, days), file(cache, "export-1-a.json", 20, days),
                file(cache, "guideline-a.pdf", 30, days), file(shared, "a.docx", 40, days)};
        // Kept: a fresh capture, so age matters; an old file with none of those names, so the name
        // matters; and an old .txt under shared, so the file type matters there.
        File[] kept = {file(cache, "capture-2.jpg", 10, 0), file(cache, "notes.txt", 10, days), file(shared, "a.txt", 10, days)};
        app.call("clearTemporaryCache");
        // The result reaches the page asynchronously, so the test polls for up to 3000 ms.
        assertTrue(App.waitFor(() -> String.valueOf(app.js()).contains("onCacheCleared"), 3000));
        // true for success and 100 for the bytes freed by the four removed files.
        assertEquals("window.onCacheCleared&&window.onCacheCleared(true,100)", app.js());
        for (File file : removed) assertFalse(file.getName(), file.exists());
        for (File file : kept) assertTrue(file.getName(), file.exists());
    }

    @Test public void pauseFlushesThePageAndBackAsksItBeforeTwoPressesLeave() {
        App app = new App();
        app.controller.pause();
        // The call is guarded, so a page without flushNativeSave does nothing.
        assertEquals("window.flushNativeSave&&window.flushNativeSave()", app.js());
        app.controller.resume();
        app.activity.onBackPressed();
        // The ternary yields false when the page has no back handler, which counts as not handled.
        assertEquals("window.handleAndroidBack?window.handleAndroidBack():false", app.js());
        // The page handled back itself, so no exit hint is shown.
        app.answer("true");
        assertEquals(null, ShadowToast.getTextOfLatestToast());
        app.activity.onBackPressed();
        app.answer("false");
        // The first back press the page doesn't handle only shows the exit hint; the activity
        // stays open.
        assertEquals("再按一次返回键退出，记录已自动保存", ShadowToast.getTextOfLatestToast());
        assertFalse(app.activity.isFinishing());
        app.activity.onBackPressed();
        app.answer("false");
        // A second unhandled press finishes the activity.
        assertTrue(app.activity.isFinishing());
    }
}
