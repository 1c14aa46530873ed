/*
 * Checks the guideline viewer behind the openGuideline bridge call. A named PDF from the www
 * assets is copied into the cache under a guideline- prefix and shown in a dialog with its title
 * and a close button. A name that climbs out of the assets gets a toast and no dialog.
 */
package cn.bririvio.housingrecord;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class GuidelinePreviewTest {
    @Test public void opensTheShippedGuidelineAndClosesIt() throws Exception {
        App app = new App();
        app.call("openGuideline", "guideline.pdf", "体检导则");
        // The cache copy is named with a guideline- prefix before the asset name, and its bytes
        // must equal the shipped asset.
        File copy = new File(app.activity.getCacheDir(), "guideline-guideline.pdf");
        try (InputStream asset = app.activity.getAssets().open("www/guideline.pdf")) {
            assertArrayEquals(asset.readAllBytes(), Files.readAllBytes(copy.toPath()));
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        View root = dialog.getWindow().getDecorView();
        assertNotNull(Views.find(root, TextView.class, "体检导则"));
        // PdfRenderer cannot run under Robolectric, so the dialog says the document cannot open.
        assertNotNull(Views.find(root, TextView.class, "无法打开导则文档"));
        ImageButton close = Views.find(root, ImageButton.class, "关闭导则");
        assertNotNull(close);
        close.performClick();
        App.idle();
        assertFalse(dialog.isShowing());
    }

    @Test public void refusesANameOutsideTheAssets() {
        App app = new App();
        // A name with a parent step is refused before any copy or dialog.
        app.call("openGuideline", "../x.pdf", "x");
        assertEquals("无法打开导则文档", ShadowToast.getTextOfLatestToast());
        assertEquals(null, ShadowDialog.getLatestDialog());
    }
}
