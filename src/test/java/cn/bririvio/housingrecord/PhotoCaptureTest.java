/*
 * Follows a photo from the page's image input to PhotoCaptureActivity and back. The file chooser
 * opens a choice dialog, and its first item starts the capture screen with the trimmed target,
 * which then starts the camera on a prepared cache file. After the shot, the screen keeps its
 * caption across recreation, appends voice-recognised text from a speech stub, and returns the
 * photo URI and caption. The app reports these to the page and fills the chooser callback only
 * after the page answers true. A cancelled shot deletes the file and gives the callback null.
 */
package cn.bririvio.housingrecord;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.URI;

import okhttp3.mockwebserver.MockWebServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioRecord;

import stubs.SpeechServiceStub;

@RunWith(RobolectricTestRunner.class)
public class PhotoCaptureTest {
    /**
     * Receives what the WebView file-chooser callback gets. It starts as a non-null value so that
     * a null delivery can be seen.
     */
    private final Uri[][] chosen = {{Uri.EMPTY}};

    /**
     * The audio source is static shadow state, so clearing it keeps one test's fake microphone out
     * of the next.
     */
    @After public void clearAudio() {
        ShadowAudioRecord.clearSource();
    }

    /**
     * Params for an image input with a single accept type, which is all the app reads from them in
     * these tests.
     */
    static WebChromeClient.FileChooserParams accept(String type) {
        return new WebChromeClient.FileChooserParams() {
            @Override public int getMode() { return MODE_OPEN; }
            @Override public String[] getAcceptTypes() { return new String[] {type}; }
            @Override public boolean isCaptureEnabled() { return false; }
            @Override public CharSequence getTitle() { return null; }
            @Override public String getFilenameHint() { return null; }
            @Override public Intent createIntent() { return null; }
        };
    }

    /** The page's image input, answered "拍摄照片": returns the intent that starts PhotoCaptureActivity. */
    private Intent takePhoto(App app) {
        // The target is trimmed before it reaches the capture screen.
        app.call("setCaptureTarget", " 东立面 ");
        shadowOf(app.web).getWebChromeClient().onShowFileChooser(app.web, value -> chosen[0] = value, accept("image/*"));
        // Answers the app's pending page script with a quoted number. That value comes back as the
        // last argument of the captured-photo callback.
        app.answer("\"1700000000000\"");
        // Item 0 of the choice dialog starts the capture screen.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        return shadowOf(app.activity).getNextStartedActivityForResult().intent;
    }

    private static void touch(View view, int action) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 5, 5, 0));
    }

    @Test public void aTakenPhotoWithAVoiceCaptionReachesThePageWhenItKeepsIt() throws Exception {
        App app = new App();
        Intent started = takePhoto(app);
        assertEquals(PhotoCaptureActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("东立面", started.getStringExtra("target"));
        // setup runs create, start and resume, so the capture screen has already started the
        // camera.
        ActivityController<PhotoCaptureActivity> screen = Robolectric.buildActivity(PhotoCaptureActivity.class, started).setup();
        PhotoCaptureActivity capture = screen.get();
        Intent camera = shadowOf(capture).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // Plays the camera's part by writing an 8 by 8 JPEG to the output URI through the
        // provider.
        try (OutputStream out = capture.getContentResolver().openOutputStream(output, "w")) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(capture).receiveResult(camera, Activity.RESULT_OK, null);
        Views.find(capture.getWindow().getDecorView(), EditText.class, null).setText("墙面");
        // Recreating the screen checks that the typed caption and the target label survive.
        capture = screen.recreate().get();
        View root = capture.getWindow().getDecorView();
        EditText caption = Views.find(root, EditText.class, null);
        assertEquals("墙面", caption.getText().toString());
        assertTrue(Views.find(root, TextView.class, "东立面") != null);
        Button voice = Views.find(root, Button.class, "按住说话");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // Without a saved key, pressing the voice button only shows a hint to configure one.
        touch(voice, MotionEvent.ACTION_DOWN);
        assertTrue(Views.find(root, TextView.class, "请先在设置 → AI 整理 → 实时语音中配置百炼 API Key") != null);
        touch(voice, MotionEvent.ACTION_UP);

        // Saves the speech key, which the request to the stub must later carry as a Bearer token.
        app.call("saveAiKey", "fun-asr", "asr-key");
        // A fake microphone that fills each read with a repeating byte pattern and sleeps 20 ms,
        // so audio arrives at a steady pace.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                for (int i = offset; i < offset + size; i++) data[i] = (byte) (i * 37);
                try {
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                return size;
            }
        });
        MockWebServer speech = new MockWebServer();
        speech.setDispatcher(SpeechServiceStub.dispatcher());
        // The stub listens on the loopback port taken from the housing.speech.endpoint system
        // property, which is where the app sends speech.
        speech.start(InetAddress.getByName("127.0.0.1"), URI.create(System.getProperty("housing.speech.endpoint")).getPort());
        try {
            touch(voice, MotionEvent.ACTION_DOWN);
            // Holds the button for about 600 ms so some audio is recorded before release.
            App.waitFor(() -> false, 600);
            touch(voice, MotionEvent.ACTION_UP);
            // The recognised text is appended directly after the existing caption.
            assertTrue(App.waitFor(() -> caption.getText().toString().matches("墙面收到[0-9.]+秒语音"), 8000));
            assertEquals("Bearer asr-key", speech.takeRequest().getHeader("Authorization"));
        } finally {
            speech.shutdown();
        }
        // Using the photo returns RESULT_OK with the output URI as data and the caption as an
        // extra.
        Views.find(root, Button.class, "使用照片").performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(capture).getResultCode());
        Intent result = shadowOf(capture).getResultIntent();
        assertEquals(output, result.getData());

        shadowOf(app.activity).receiveResult(started, Activity.RESULT_OK, result);
        App.idle();
        // The page gets the file name, the caption and the number answered earlier. The chooser
        // callback is filled only after the page answers true.
        assertEquals("window.onNativeCapturedPhoto&&window.onNativeCapturedPhoto(\"" + output.getLastPathSegment()
                + "\",\"" + result.getStringExtra("caption") + "\",\"1700000000000\")", app.js());
        app.answer("true");
        assertArrayEquals(new Uri[] {output}, chosen[0]);
    }

    @Test public void aCancelledShotLeavesNoFileAndGivesThePageNothing() {
        App app = new App();
        Intent started = takePhoto(app);
        PhotoCaptureActivity capture = Robolectric.buildActivity(PhotoCaptureActivity.class, started).setup().get();
        Intent camera = shadowOf(capture).getNextStartedActivityForResult().intent;
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The output file already exists in the cache before the camera returns.
        File photo = new File(capture.getCacheDir(), output.getLastPathSegment());
        assertTrue(photo.isFile());
        // A cancelled camera finishes the capture screen with RESULT_CANCELED and deletes the
        // prepared file.
        shadowOf(capture).receiveResult(camera, Activity.RESULT_CANCELED, null);
        assertTrue(capture.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(capture).getResultCode());
        assertFalse(photo.exists());
        // On a cancelled capture the app hands null to the file chooser and does not call the
        // page.
        shadowOf(app.activity).receiveResult(started, Activity.RESULT_CANCELED, null);
        assertNull(chosen[0]);
        assertFalse(app.js().contains("onNativeCapturedPhoto"));
    }
}
