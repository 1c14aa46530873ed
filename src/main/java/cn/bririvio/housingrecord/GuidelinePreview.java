/*
 * Builds a full-screen dialog in code: a header with the title (the file name when the title is
 * empty) and a close button, over a scroll view of rendered pages. The constructor does all the
 * work. It copies the asset, opens it with PdfRenderer and renders every page into a kept bitmap,
 * falling back to an error message if anything fails. The renderer, descriptor and bitmaps stay in
 * fields until release. release runs when the dialog is dismissed, or when close is called on a
 * dialog that is not showing. show is the only way to create an instance.
 */
package cn.bririvio.housingrecord;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.app.Dialog;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;
import android.view.Gravity;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Full-screen dialog showing a PDF from assets/www, each page rendered to a bitmap, one under
 * another. The asset is copied to cache/guideline-<file> first, since PdfRenderer needs a file.
 */
final class GuidelinePreview {
    private final Dialog dialog;
    /**
     * Every rendered bitmap, kept so release can recycle them once the dialog is gone.
     */
    private final List<Bitmap> pages = new ArrayList<>();
    /**
     * The renderer and descriptor stay open while the dialog lives; release closes and nulls them,
     * so a second release does nothing to them.
     */
    private PdfRenderer renderer;
    private ParcelFileDescriptor descriptor;

    private GuidelinePreview(Activity activity, String file, String title) {
        // Colours follow the app's dark or light setting; ink is the text and icon colour.
        boolean dark = AppAppearance.dark(activity);
        int ink = dark ? 0xFFF2F2F0 : 0xFF1A1A1A;
        float density = activity.getResources().getDisplayMetrics().density;
        dialog = new Dialog(activity, dark ? android.R.style.Theme_Material_NoActionBar
                : android.R.style.Theme_Material_Light_NoActionBar);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(AppAppearance.canvas(dark));
        LinearLayout head = new LinearLayout(activity);
        head.setGravity(Gravity.CENTER_VERTICAL);
        // 12 dp in pixels, e.g. 36 px at density 3; it is reused for the header, the content and
        // the gap below each page.
        int pad = Math.round(12 * density);
        head.setPadding(pad, pad, pad, pad);
        head.setBackgroundColor(AppAppearance.surface(dark));
        TextView heading = new TextView(activity);
        heading.setText(title == null || title.isEmpty() ? file : title);
        heading.setTextSize(18);
        heading.setTypeface(null, Typeface.BOLD);
        heading.setTextColor(ink);
        // Zero width with weight 1 lets the title take all the width the 44 dp close button
        // leaves.
        head.addView(heading, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        ImageButton close = new ImageButton(activity);
        close.setImageResource(R.drawable.ic_ui_close);
        close.setImageTintList(ColorStateList.valueOf(ink));
        close.setBackgroundColor(Color.TRANSPARENT);
        close.setContentDescription("关闭导则");
        close.setOnClickListener(v -> close());
        int size = Math.round(44 * density);
        head.addView(close, new LinearLayout.LayoutParams(size, size));
        root.addView(head);
        LinearLayout content = new LinearLayout(activity);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(pad, pad, pad, pad);
        ScrollView scroll = new ScrollView(activity);
        scroll.addView(content);
        // Zero height with weight 1 gives the scroll view everything below the header.
        root.addView(scroll, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));
        try {
            // The cache copy is rewritten on every opening, replacing any earlier copy of the same
            // file.
            File copy = new File(activity.getCacheDir(), "guideline-" + file);
            try (InputStream in = activity.getAssets().open("www/" + file);
                 OutputStream out = new FileOutputStream(copy)) {
                byte[] buffer = new byte[32768];
                // Copies in 32 KB chunks until read returns -1.
                for (int n; (n = in.read(buffer)) != -1; ) out.write(buffer, 0, n);
            }
            descriptor = ParcelFileDescriptor.open(copy, ParcelFileDescriptor.MODE_READ_ONLY);
            renderer = new PdfRenderer(descriptor);
            // Pages are rendered at the screen's width, less the padding, keeping their aspect.
            int width = activity.getResources().getDisplayMetrics().widthPixels - pad * 2;
            for (int i = 0; i < renderer.getPageCount(); i++) {
                try (PdfRenderer.Page page = renderer.openPage(i)) {
                    // Integer arithmetic keeps the page's aspect, e.g. a width of 1008 for a
                    // 612×792 page gives a height of 1304; max keeps the height at least 1 px.
                    Bitmap bitmap = Bitmap.createBitmap(width,
                            Math.max(1, width * page.getHeight() / page.getWidth()), Bitmap.Config.ARGB_8888);
                    // A new bitmap is transparent, so it is filled white first; otherwise the
                    // canvas colour would show through pages that paint no background.
                    bitmap.eraseColor(Color.WHITE);
                    page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
                    pages.add(bitmap);
                    ImageView view = new ImageView(activity);
                    view.setImageBitmap(bitmap);
                    view.setAdjustViewBounds(true);
                    view.setPadding(0, 0, 0, pad);
                    content.addView(view, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
                }
            }
        } catch (Exception | LinkageError e) {
            release();
            TextView message = new TextView(activity);
            message.setText("无法打开导则文档");
            message.setTextColor(ink);
            message.setTextSize(16);
            content.addView(message);
        }
        dialog.setContentView(root);
        // Every dismissal, whether through the close button, back or close(), releases the
        // renderer and bitmaps.
        dialog.setOnDismissListener(d -> release());
    }

    static GuidelinePreview show(Activity activity, String file, String title) {
        GuidelinePreview preview = new GuidelinePreview(activity, file, title);
        preview.dialog.show();
        return preview;
    }

    private void release() {
        try {
            if (renderer != null) renderer.close();
            if (descriptor != null) descriptor.close();
        } catch (Exception ignored) {
        }
        renderer = null;
        descriptor = null;
        for (Bitmap bitmap : pages) bitmap.recycle();
        pages.clear();
    }

    void close() {
        // A dialog that is not showing fires no dismiss listener, so its resources are released
        // directly.
        if (dialog.isShowing()) dialog.dismiss();
        else release();
    }
}
