/*
 * Drives the export and share bridge calls the way the page makes them and checks what reaches
 * Android. It covers the save-document intent and its result, the saved-file dialog that opens the
 * copy, the share chooser wrapping a send of content URIs, and the share timestamps written on the
 * record once a target is picked. Export tests answer the save dialog through the shadow activity,
 * then read both the written file and the script returned by app.js(). Share tests read the
 * chooser's inner intent and its stream through the content resolver, then fire the chooser's
 * result sender to act out a pick. The last test probes CaptureProvider directly with accepted and
 * refused paths.
 */
package cn.bririvio.housingrecord;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.IntentSender;
import android.database.Cursor;
import android.net.Uri;
import android.util.Base64;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Jobs 6 and 7: export through the save dialog, share Word through CaptureProvider and the chooser. */
@RunWith(RobolectricTestRunner.class)
public class ExportShareTest {
    /**
     * Word document MIME type. The save intent, the later view intent and the provider's type for
     * a share path must all carry exactly this string.
     */
    private static final String DOCX = "application/vnd.openxmlformats-officedocument.wordprocessingml.document";
    /**
     * Base64 of a short known UTF-8 text, so each test can compare the saved or served bytes
     * against that text after the app decodes them.
     */
    private static final String WORD = Base64.encodeToString("Word 内容".getBytes(UTF_8), Base64.NO_WRAP);

    @Test public void anExportIsCopiedWhereTheSaveDialogSaysAndCanBeOpened() throws Exception {
        App app = new App();
        // The slash in the requested name must come back as an underscore in the title the save
        // dialog proposes.
        app.call("exportBase64", WORD, "东楼/报告.docx", DOCX);
        Intent save = shadowOf(app.activity).getNextStartedActivityForResult().intent;
        // The save request must be the only started activity, so the next started one is the same
        // intent.
        assertEquals(save, shadowOf(app.activity).getNextStartedActivity());
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, save.getAction());
        assertEquals(DOCX, save.getType());
        assertEquals("东楼_报告.docx", save.getStringExtra(Intent.EXTRA_TITLE));
        // A second export while the first save dialog is still pending is refused with a toast
        // instead of starting another dialog.
        app.call("exportBase64", WORD, "second.json", "application/json");
        assertEquals("请先完成当前文件的保存", ShadowToast.getTextOfLatestToast());
        File target = new File(app.activity.getFilesDir(), "saved.docx");
        // Answering with a file URI under the app's files directory lets the test read the written
        // bytes back directly.
        shadowOf(app.activity).receiveResult(save, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(target)));
        // The test waits up to 3000 ms for the saved dialog before it reads the file and the page
        // callback.
        assertTrue(App.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 3000));
        assertEquals("Word 内容", new String(Files.readAllBytes(target.toPath()), UTF_8));
        assertEquals("window.onAndroidExportResult&&window.onAndroidExportResult(\"saved\")", app.js());
        AlertDialog saved = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("文件已保存", shadowOf(saved).getTitle().toString());
        assertEquals("东楼_报告.docx", shadowOf(saved).getMessage().toString());
        // The positive button opens the saved document with a view intent that carries the same
        // URI and type the save used.
        saved.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        App.idle();
        Intent open = shadowOf(app.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals(Uri.fromFile(target), open.getData());
        assertEquals(DOCX, open.getType());
    }

    @Test public void aCancelledSaveOrAnUnknownTypeReportsSo() {
        App app = new App();
        // A MIME type the exporter does not accept reports an error at once, with no save dialog
        // started.
        app.call("exportBase64", WORD, "a.txt", "text/plain");
        assertEquals("window.onAndroidExportResult&&window.onAndroidExportResult(\"error\")", app.js());
        app.call("exportBase64", WORD, "a.json", "application/json");
        Intent save = shadowOf(app.activity).getNextStartedActivityForResult().intent;
        // A cancelled save returns no data intent, and the page still hears a cancelled result.
        shadowOf(app.activity).receiveResult(save, Activity.RESULT_CANCELED, null);
        assertEquals("window.onAndroidExportResult&&window.onAndroidExportResult(\"cancelled\")", app.js());
    }

    /**
     * The chooser may start after the share call returns, so this polls up to 3000 ms before
     * taking it from the started-activity queue.
     */
    private static Intent chooser(App app) {
        App.waitFor(() -> shadowOf(app.activity).peekNextStartedActivity() != null, 3000);
        return shadowOf(app.activity).getNextStartedActivity();
    }

    /** The system chooser reports the picked target through the PendingIntent MainActivity gave it. */
    private static void choose(App app, Intent chooser) throws Exception {
        // Sending the chooser's IntentSender with a fill-in that names a component acts out the
        // system reporting the picked app, and idling lets the app's receiver run.
        IntentSender sender = chooser.getParcelableExtra(Intent.EXTRA_CHOOSER_RESULT_INTENT_SENDER);
        Intent fillIn = new Intent().putExtra(Intent.EXTRA_CHOSEN_COMPONENT, new ComponentName("com.example.mail", "Send"));
        sender.sendIntent(app.activity, 0, fillIn, null, null);
        App.idle();
    }

    @Test public void aSharedWordIsServedReadOnlyAndStampedOnceATargetIsChosen() throws Exception {
        App app = new App();
        // Share stamps are written onto this record, so it must exist before anything is shared.
        app.call("createNumberedRecord", "{\"id\":\"1\",\"values\":{\"name\":\"a\"},\"photos\":{},\"done\":[]}", "26");
        // Shares one Word document for record 1 as its original document, and the slash in the
        // name becomes an underscore in the served file name.
        app.call("shareWordBase64", WORD, "a/b.docx", "1", "original", "");
        Intent chooser = chooser(app);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The served URI sits under the provider's share path with a numeric suffix before the
        // extension, so a/b.docx becomes share/a_b-<digits>.docx.
        assertTrue(stream.toString(), stream.toString().matches("content://cn\\.bririvio\\.housingrecord\\.files/share/a_b-[0-9]+\\.docx"));
        ContentResolver resolver = app.activity.getContentResolver();
        try (InputStream in = resolver.openInputStream(stream)) {
            assertEquals("Word 内容", new String(in.readAllBytes(), UTF_8));
        }
        // Opening the shared URI for writing must fail, because shared files are served for
        // reading only.
        assertThrows(FileNotFoundException.class, () -> resolver.openOutputStream(stream, "w"));
        // Starting the chooser alone stamps nothing, so shareOriginalAt stays 0 until a target is
        // chosen.
        assertEquals(0L, new org.json.JSONArray((String) app.call("listRecords")).getJSONObject(0).getLong("shareOriginalAt"));
        choose(app, chooser);
        JSONObject listed = new org.json.JSONArray((String) app.call("listRecords")).getJSONObject(0);
        assertTrue(listed.getLong("shareOriginalAt") > 0);
        // Only the stamp that matches the original kind is set, and the report stamp stays 0.
        assertEquals(0L, listed.getLong("shareReportAt"));
    }

    @Test public void bothDocumentsGoInOneSendAndAWrongCountIsAnError() throws Exception {
        App app = new App();
        app.call("createNumberedRecord", "{\"id\":\"1\",\"values\":{\"name\":\"a\"},\"photos\":{},\"done\":[]}", "26");
        String one = new JSONObject().put("base64", WORD).put("name", "原始记录.docx").toString();
        // Three documents for the both kind is a wrong count, so the page gets an error instead of
        // a chooser.
        app.call("shareWordsBase64", "[" + one + "," + one + "," + one + "]", "1", "both", "");
        App.waitFor(() -> String.valueOf(app.js()).contains("onAndroidShareResult"), 3000);
        assertEquals("window.onAndroidShareResult&&window.onAndroidShareResult(\"error\")", app.js());
        // Exactly two documents with different names go out as one multiple-send.
        app.call("shareWordsBase64", "[" + one + "," + one.replace("原始记录", "报告") + "]", "1", "both", "");
        Intent chooser = chooser(app);
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        ArrayList<Uri> streams = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(2, streams.size());
        // The two URIs appear both in the stream list and in the clip data.
        assertEquals(2, send.getClipData().getItemCount());
        choose(app, chooser);
        JSONObject listed = new org.json.JSONArray((String) app.call("listRecords")).getJSONObject(0);
        // With the both kind, picking a target stamps both the original and the report times.
        assertTrue(listed.getLong("shareOriginalAt") > 0 && listed.getLong("shareReportAt") > 0);
    }

    @Test public void captureProviderServesOnlyItsOwnExistingFiles() throws Exception {
        App app = new App();
        ContentResolver resolver = app.activity.getContentResolver();
        File cache = app.activity.getCacheDir();
        // uriFor builds the provider URI for a cache file. The file does not exist yet, so reading
        // it must fail.
        Uri photo = CaptureProvider.uriFor(new File(cache, "capture-1.jpg"));
        assertThrows(FileNotFoundException.class, () -> resolver.openInputStream(photo));
        assertTrue(new File(cache, "capture-1.jpg").createNewFile() && new File(cache, "other.jpg").createNewFile());
        // Once the capture file exists it can be opened for writing, which is how a camera fills
        // it.
        resolver.openOutputStream(photo, "w").close();
        assertEquals("image/jpeg", resolver.getType(photo));
        // The query returns one row: the file name in the first column and 0 in the second for
        // this empty file.
        try (Cursor cursor = resolver.query(photo, null, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            assertEquals("capture-1.jpg", cursor.getString(0));
            assertEquals(0L, cursor.getLong(1));
        }
        String base = "content://" + CaptureProvider.AUTHORITY + "/";
        // Refused cases are a cache file without the capture- prefix, a capture name under share/
        // or another folder, and an encoded slash in the name. Each must fail to open and return a
        // null cursor.
        for (String refused : new String[] {"other.jpg", "share/capture-1.jpg", "x/capture-1.jpg", "capture-..%2Fx.jpg"}) {
            assertThrows(refused, FileNotFoundException.class, () -> resolver.openInputStream(Uri.parse(base + refused)));
            assertNull(resolver.query(Uri.parse(base + refused), null, null, null, null));
        }
        // The type comes from the extension alone, since neither of these files exists.
        assertEquals(DOCX, resolver.getType(Uri.parse(base + "share/a.docx")));
        assertEquals("application/pdf", resolver.getType(Uri.parse(base + "a.pdf")));
    }
}
