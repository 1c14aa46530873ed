/*
 * Runs a two-stage flow. onCreate either launches the camera or, after a restart, restores the
 * saved file and caption. A successful camera result switches to a preview screen built in code,
 * while a cancel or an empty file deletes the file and finishes with RESULT_CANCELED. On the
 * preview, pressing the voice button starts a recording under a numbered token, and speech
 * callbacks act only while their token matches the current one, so late events from an ended or
 * cancelled recording are ignored. Retake deletes the file and starts over, and pausing the screen
 * cancels speech.
 */
package cn.bririvio.housingrecord;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;

/**
 * Takes one site photo with the system camera into a cache file that CaptureProvider serves, then
 * shows it with a caption that holding the voice button fills through RealtimePhotoSpeech.
 * "使用照片" returns the photo's URI as data and the trimmed caption as the extra "caption".
 */
public final class PhotoCaptureActivity extends Activity {
    /**
     * Request codes: CAMERA for the capture intent and AUDIO_PERMISSION for the microphone
     * permission request.
     */
    private static final int CAMERA = 1, AUDIO_PERMISSION = 105;
    private File photo;
    /**
     * True once the preview is shown; after a restart it decides whether to rebuild the preview or
     * keep waiting for the camera's result.
     */
    private boolean taken;
    private RealtimePhotoSpeech speech;
    private SpeechLevelRing ring;
    private EditText caption;
    private TextView status;
    /**
     * Token of the recording in progress, null when there is none; speech and level callbacks
     * carrying any other token are dropped.
     */
    private String token;
    /**
     * Counter that makes each token distinct, e.g. photo-1, then photo-2.
     */
    private int recordings;

    @Override protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        speech = new RealtimePhotoSpeech(this, new PhotoSpeechInput.Listener() {
            @Override public void onSpeech(String current, String state, String text) { speech(current, state, text); }

            @Override public void onAudioLevel(String current, float level) { if (current.equals(token)) ring.setAmplitude(level); }
        });
        // Only the file name (and a shown photo's caption) is kept across a restart, so the photo
        // always lies in the cache root.
        String name = saved == null ? null : saved.getString("photo");
        // No saved state means a fresh start, so the camera is launched at once.
        if (name == null) takePhoto();
        else {
            photo = new File(getCacheDir(), new File(name).getName());
            // When the photo was not yet taken, nothing is shown and the activity waits for the
            // camera's result in onActivityResult.
            if (saved.getBoolean("taken")) {
                showPhoto();
                // showPhoto must run first because it creates the caption field.
                caption.setText(saved.getString("caption"));
            }
        }
    }

    /** CaptureProvider serves only files that exist, so the camera writes into a new empty file. */
    private void takePhoto() {
        try {
            // The file is named by the millisecond time; if that file already exists,
            // createNewFile returns false and the capture is abandoned.
            photo = new File(getCacheDir(), "capture-" + System.currentTimeMillis() + ".jpg");
            if (!photo.createNewFile()) throw new IOException();
            Uri uri = CaptureProvider.uriFor(photo);
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT, uri);
            // The URI is also set as ClipData, so the grant flags below cover it for the camera
            // app.
            intent.setClipData(ClipData.newRawUri("现场照片", uri));
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivityForResult(intent, CAMERA);
        } catch (Exception e) {
            // Any failure creating the file or starting the camera ends the activity as cancelled.
            cancelled();
        }
    }

    private void cancelled() {
        // Deletes the file, which may be empty, so a cancelled capture leaves nothing in the
        // cache.
        if (photo != null) photo.delete();
        setResult(RESULT_CANCELED);
        finish();
    }

    @Override protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        if (request != CAMERA) return;
        // A zero-length file means the camera wrote nothing even if it reported success, so it
        // counts as cancelled.
        if (result != RESULT_OK || photo.length() == 0) cancelled();
        else showPhoto();
    }

    /**
     * Converts dp to pixels with rounding, e.g. 16 dp at density 2.5 is 40 px.
     */
    private int dp(float value) { return Math.round(value * getResources().getDisplayMetrics().density); }

    private TextView text(String value, int sp, int color) {
        TextView view = new TextView(this);
        view.setText(value);
        view.setTextSize(sp);
        view.setTextColor(color);
        return view;
    }

    private void showPhoto() {
        taken = true;
        boolean dark = AppAppearance.dark(this);
        int ink = dark ? 0xFFF2F2F0 : 0xFF1A1A1A;
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(dp(16), dp(16), dp(16), dp(16));
        // The caller's "target" extra titles the screen; null or empty falls back to the default
        // heading.
        String target = getIntent().getStringExtra("target");
        TextView heading = text(target == null || target.isEmpty() ? "现场照片" : target, 20, ink);
        heading.setTypeface(null, Typeface.BOLD);
        root.addView(heading);
        // The preview is decoded at most about 1600 px on its longer side.
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass reads only the image's dimensions into options.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(photo.getPath(), options);
        options.inJustDecodeBounds = false;
        options.inSampleSize = 1;
        while (Math.max(options.outWidth, options.outHeight) / options.inSampleSize > 1600) options.inSampleSize *= 2;
        ImageView image = new ImageView(this);
        image.setImageBitmap(BitmapFactory.decodeFile(photo.getPath(), options));
        // Zero height with weight 1 lets the photo take whatever space the other rows leave.
        root.addView(image, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));
        caption = new EditText(this);
        caption.setHint("照片描述");
        caption.setTextColor(ink);
        caption.setHintTextColor(dark ? 0xFF989894 : 0xFF8A8A86);
        root.addView(caption, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        status = text("", 13, dark ? 0xFFC9C9C4 : 0xFF474744);
        root.addView(status);
        FrameLayout voiceBox = new FrameLayout(this);
        ring = new SpeechLevelRing(this);
        // The level ring fills the box behind the voice button, which is inset 14 dp on each side.
        voiceBox.addView(ring, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        Button voice = new Button(this);
        voice.setText("按住说话");
        voice.setAllCaps(false);
        // Holding starts a recording, releasing ends it; the button keeps its own pressed state.
        voice.setOnTouchListener((view, event) -> {
            int action = event.getActionMasked();
            if (action == MotionEvent.ACTION_DOWN) startSpeech();
            else if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) && token != null) speech.stop(token);
            return false;
        });
        FrameLayout.LayoutParams voiceParams = new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT, Gravity.CENTER);
        voiceParams.setMargins(dp(14), dp(14), dp(14), dp(14));
        voiceBox.addView(voice, voiceParams);
        root.addView(voiceBox, new LinearLayout.LayoutParams(MATCH_PARENT, dp(76)));
        LinearLayout buttons = new LinearLayout(this);
        Button retake = new Button(this);
        retake.setText("重拍");
        retake.setOnClickListener(view -> {
            // Speech is stopped before the file is deleted; the new capture gets a fresh file, and
            // the next preview builds a new caption field.
            stopSpeech();
            photo.delete();
            taken = false;
            takePhoto();
        });
        buttons.addView(retake, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        Button use = new Button(this);
        use.setText("使用照片");
        use.setOnClickListener(view -> {
            stopSpeech();
            // The result carries the CaptureProvider URI and the trimmed caption; the file itself
            // stays in the cache for the caller to read.
            setResult(RESULT_OK, new Intent().setData(CaptureProvider.uriFor(photo))
                    .putExtra("caption", caption.getText().toString().trim()));
            finish();
        });
        buttons.addView(use, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        root.addView(buttons);
        root.setBackgroundColor(AppAppearance.canvas(dark));
        setContentView(root);
    }

    private void startSpeech() {
        // Without the microphone permission, a press only requests it and returns without
        // recording.
        if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[] {Manifest.permission.RECORD_AUDIO}, AUDIO_PERMISSION);
            return;
        }
        // A new token for each press, so events from any earlier recording no longer match.
        token = "photo-" + (++recordings);
        status.setText("");
        speech.start(token);
    }

    private void speech(String current, String state, String text) {
        // Events for any other token, e.g. photo-1 after photo-2 has started, are ignored.
        if (!current.equals(token)) return;
        switch (state) {
            case "listening":
                ring.setListening(true);
                ring.setGlow(true);
                break;
            // partial shows interim text on the status line; segment appends finished text to the
            // caption and clears that line.
            case "partial":
                status.setText(text);
                break;
            case "segment":
                caption.append(text);
                status.setText("");
                break;
            // ended and error both close the recording: clearing the token drops later events, and
            // only an error leaves its text on the status line.
            case "ended":
            case "error":
                token = null;
                ring.setListening(false);
                ring.setGlow(false);
                status.setText("error".equals(state) ? text : "");
                break;
            default:
                break;
        }
    }

    private void stopSpeech() {
        // The token is cleared first, so any event arriving after the cancel is ignored by
        // speech().
        token = null;
        speech.cancel();
        // ring exists only after showPhoto, while stopSpeech also runs from onPause before any
        // preview exists.
        if (ring != null) {
            ring.setListening(false);
            ring.setGlow(false);
        }
    }

    @Override protected void onSaveInstanceState(Bundle out) {
        super.onSaveInstanceState(out);
        if (photo != null) {
            // Only the name is saved, which matches how onCreate resolves it; the caption is saved
            // only once the preview exists.
            out.putString("photo", photo.getName());
            out.putBoolean("taken", taken);
            if (taken) out.putString("caption", caption.getText().toString());
        }
    }

    @Override protected void onPause() {
        // Leaving the foreground cancels any recording and resets the ring.
        stopSpeech();
        super.onPause();
    }

    @Override protected void onDestroy() {
        speech.cancel();
        super.onDestroy();
    }
}
