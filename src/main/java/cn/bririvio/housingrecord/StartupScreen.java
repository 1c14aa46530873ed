/*
 * Full-screen splash laid over the app's content. It paints a background image and a house logo,
 * and hides the content from accessibility while it is shown. The caller calls ready() once the
 * content is usable; the splash then stays until at least 800 ms after construction, fades out
 * over 160 ms, and removes itself from its parent. If ready() never comes, an 8-second timeout
 * removes it without fading. Detaching cancels every pending callback and animation.
 */
package cn.bririvio.housingrecord;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;

import java.io.InputStream;

final class StartupScreen extends View {

    private final View content;
    private final boolean dark;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * timeout removes the splash at once, while finish fades it first.
     */
    private final Runnable timeout = () -> dismiss(true);
    private final Runnable finish = () -> dismiss(false);
    /**
     * The construction time is the base for the 800 ms minimum display.
     */
    private final long shownAt = SystemClock.uptimeMillis();
    private Bitmap background;
    /**
     * closing makes dismiss take effect only once.
     */
    private boolean closing;

    StartupScreen(Context context, View content) {
        super(context);
        this.content = content;
        dark = AppAppearance.dark(context);
        // Being clickable lets the splash consume touches so that they do not reach the content
        // beneath.
        setClickable(true);
        setFocusableInTouchMode(true);
        setContentDescription("房屋体检助手正在打开");
        content.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
        // If the image fails to load, background stays null and only the plain colour and the logo
        // are drawn.
        try (InputStream input = context.getAssets().open("splash-background.webp")) {
            background = BitmapFactory.decodeStream(input);
        } catch (Exception ignored) {
        }
        handler.postDelayed(timeout, 8000L);
    }

    void ready() {
        handler.removeCallbacks(finish);
        // The delay is 800 ms minus the time already shown, never below 0: ready at 300 ms waits
        // 500 ms, and ready at 1000 ms finishes at once. A repeat call reschedules.
        handler.postDelayed(finish, Math.max(0L, 800L - (SystemClock.uptimeMillis() - shownAt)));
    }

    private void dismiss(boolean timedOut) {
        if (closing) {
            return;
        }
        closing = true;
        // Clearing both pending runnables stops the other dismissal path from running later.
        handler.removeCallbacksAndMessages(null);
        content.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_AUTO);
        // When animators are disabled, for example because system animations are turned off, the
        // splash is removed without a fade.
        if (timedOut || !ValueAnimator.areAnimatorsEnabled()) {
            remove();
            return;
        }
        animate().alpha(0f).setDuration(160L).withEndAction(this::remove).start();
    }

    private void remove() {
        // Nothing happens if the view is already detached.
        if (getParent() instanceof ViewGroup) {
            ((ViewGroup) getParent()).removeView(this);
        }
    }

    void dispose() {
        handler.removeCallbacksAndMessages(null);
        animate().cancel();
    }

    @Override
    protected void onDetachedFromWindow() {
        dispose();
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawColor(dark ? AppAppearance.canvas(true) : Color.rgb(0xF8, 0xFC, 0xFF));
        if (background != null) {
            // Center-crop: scaling by the larger ratio covers both dimensions. A 1000×1000 image
            // in a 1080×1920 view scales by 1.92 to 1920×1920 and is shifted 420 px to the left.
            float bitmapScale = Math.max(
                    (float) getWidth() / background.getWidth(),
                    (float) getHeight() / background.getHeight()
            );
            float drawnWidth = background.getWidth() * bitmapScale;
            float drawnHeight = background.getHeight() * bitmapScale;
            paint.setStyle(Paint.Style.FILL);
            // In dark mode the image shows faintly, at 32 out of 255.
            paint.setAlpha(dark ? 32 : 255);
            canvas.drawBitmap(background, null, new RectF(
                    (getWidth() - drawnWidth) / 2f,
                    (getHeight() - drawnHeight) / 2f,
                    (getWidth() + drawnWidth) / 2f,
                    (getHeight() + drawnHeight) / 2f
            ), paint);
        }
        paint.setAlpha(255);
        float density = getResources().getDisplayMetrics().density;
        canvas.save();
        canvas.translate(24f * density, 40f * density);
        // The logo is drawn in a 512-unit design space scaled to 76 dp and placed 24 dp and 40 dp
        // from the top-left corner, so the 30-unit stroke is about 4.5 dp.
        canvas.scale(76f * density / 512f, 76f * density / 512f);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(30f);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        // The gradient is set in the same design space and runs diagonally from the roof's left
        // end to the house's bottom-right corner.
        paint.setShader(new LinearGradient(
                99f,
                103f,
                413f,
                383f,
                dark
                        ? new int[]{0xFF83B2FF, 0xFF8BB7FF, 0xFF9EC5FF}
                        : new int[]{0xFF0044B8, 0xFF0056D6, 0xFF008EF5},
                null,
                Shader.TileMode.CLAMP
        ));
        // The roof's peak is rounded by a quadratic curve.
        Path roof = new Path();
        roof.moveTo(99f, 215f);
        roof.lineTo(242f, 103f);
        roof.quadTo(256f, 92f, 270f, 103f);
        roof.lineTo(413f, 215f);
        canvas.drawPath(roof, paint);

        // The walls are open at the top under the roof and have rounded bottom corners.
        Path house = new Path();
        house.moveTo(141f, 218f);
        house.lineTo(141f, 347f);
        house.quadTo(141f, 383f, 177f, 383f);
        house.lineTo(335f, 383f);
        house.quadTo(371f, 383f, 371f, 347f);
        house.lineTo(371f, 218f);
        canvas.drawPath(house, paint);

        // A pulse line crosses the house from wall to wall, and a short bar sits just below the
        // roof's peak.
        Path pulse = new Path();
        pulse.moveTo(141f, 288f);
        pulse.lineTo(195f, 288f);
        pulse.lineTo(228f, 231f);
        pulse.lineTo(257f, 340f);
        pulse.lineTo(294f, 266f);
        pulse.lineTo(310f, 288f);
        pulse.lineTo(371f, 288f);
        canvas.drawPath(pulse, paint);
        canvas.drawLine(238f, 185f, 274f, 185f, paint);
        // The shader is cleared so the next frame's background pass starts without the gradient.
        paint.setShader(null);
        canvas.restore();
    }
}
