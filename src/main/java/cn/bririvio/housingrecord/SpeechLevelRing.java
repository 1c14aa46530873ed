/*
 * Draws an outline that ripples with speech loudness: a circle when the view is about as wide as
 * it is tall, and a rounded capsule when it is more than 8% wider than tall, with a coloured glow
 * along the capsule's lower half. Callers feed samples through setLevel or setAmplitude, and these
 * count only after setListening(true). onDraw eases a displayed level toward the newest sample and
 * keeps asking for frames while that level or the glow is visible. setGlow animates the glow
 * strength on its own timeline, and onDraw reads it on each frame.
 */
package cn.bririvio.housingrecord;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Shader;
import android.os.SystemClock;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

final class SpeechLevelRing extends View {

    /**
     * The colours are spread across the capsule from left to right at the positions in MIST_STOPS,
     * so both arrays must have the same length.
     */
    private static final int[] MIST_COLORS = {
            0xFF27C8B8, 0xFF6F7CF2, 0xFFEE6FAE, 0xFFA98BF5, 0xFFF4A26A
    };
    private static final float[] MIST_STOPS = {0f, 0.28f, 0.52f, 0.76f, 1f};

    /**
     * paint strokes the rippling outline; mist strokes the glow with additive blending.
     */
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mist = new Paint(Paint.ANTI_ALIAS_FLAG);

    private final Path path = new Path();
    private final Path glowPath = new Path();

    /**
     * The blur filters and the gradient are built on first use and then reused. shaderRightEdge
     * records the right edge the gradient was built for; -1 forces the first build.
     */
    private BlurMaskFilter mistSoft;
    private BlurMaskFilter mistCore;
    private LinearGradient mistShader;
    private int shaderRightEdge = -1;

    private ValueAnimator glowAnimator;

    /**
     * level is the latest sample clamped to 0..1, and displayLevel is the smoothed value that is
     * actually drawn.
     */
    private float level;
    private float displayLevel;
    /**
     * glow runs from 0 to 1 under setGlow. sampleAt and frameAt are uptime milliseconds of the
     * last sample and the last frame, and 0 means none yet.
     */
    private float glow;
    private boolean listening;
    private long sampleAt;
    private long frameAt;

    SpeechLevelRing(Context context) {
        super(context);
        setTag("camera_voice_ring");
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        // A software layer makes the glow's BlurMaskFilter take effect, because hardware rendering
        // ignores mask filters on older Android releases.
        setLayerType(LAYER_TYPE_SOFTWARE, null);

        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(dp(1.2f));

        mist.setStyle(Paint.Style.STROKE);
        mist.setStrokeCap(Paint.Cap.ROUND);
        // ADD blending lets the soft and core glow passes brighten each other and the pixels
        // beneath.
        mist.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.ADD));
    }

    private float dp(float value) {
        return value * getResources().getDisplayMetrics().density;
    }

    /**
     * Switching off resets all motion state, so the next session starts from rest and its first
     * frame uses a 16 ms step.
     */
    void setListening(boolean active) {
        listening = active;
        if (!active) {
            level = 0f;
            displayLevel = 0f;
            sampleAt = 0L;
            frameAt = 0L;
        }
        invalidate();
    }

    /**
     * Maps rmsdB linearly so that 1 becomes 0 and 10 becomes 1; for example, 5.5 gives 0.5. Values
     * outside that range are clamped later, and non-finite input is ignored.
     */
    void setLevel(float rmsdB) {
        if (Float.isFinite(rmsdB)) {
            setAmplitude((rmsdB - 1f) / 9f);
        }
    }

    void setAmplitude(float amount) {
        // Samples that arrive while not listening are dropped, so late callbacks cannot raise the
        // level.
        if (listening && Float.isFinite(amount)) {
            level = Math.max(0f, Math.min(1f, amount));
            sampleAt = SystemClock.uptimeMillis();
            invalidate();
        }
    }

    void setGlow(boolean active) {
        if (glowAnimator != null) {
            glowAnimator.cancel();
        }
        // Starting from the current glow lets a reversal in mid-fade carry on smoothly instead of
        // jumping.
        glowAnimator = ValueAnimator.ofFloat(glow, active ? 1f : 0f).setDuration(420L);
        glowAnimator.setInterpolator(new DecelerateInterpolator());
        glowAnimator.addUpdateListener(animator -> {
            glow = (Float) animator.getAnimatedValue();
            invalidate();
        });
        glowAnimator.start();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        long now = SystemClock.uptimeMillis();
        // The target fades linearly to 0 over 320 ms after the last sample; for example, a level
        // of 0.8 sampled 160 ms ago gives 0.4.
        float target = listening ? level * Math.max(0f, 1f - (now - sampleAt) / 320f) : 0f;
        // The frame gap is clamped to 1..50 ms so that a stalled frame cannot snap the level.
        float deltaMs = frameAt == 0L
                ? 16f
                : Math.max(1, Math.min(50, now - frameAt));
        frameAt = now;
        // Rise quickly, fall slowly.
        float timeConstant = target > displayLevel ? 45f : 110f;
        // Exponential smoothing: at 16 ms, a rising level moves 1 − e^(−16/45) ≈ 30% of the way to
        // the target, and a falling one only about 13.5%.
        float blend = 1f - (float) Math.exp(-deltaMs / timeConstant);
        displayLevel += (target - displayLevel) * blend;
        if (!listening) {
            displayLevel = 0f;
        }
        // A 200×100 view draws the capsule, while 100×100 draws the circle.
        if (getWidth() > getHeight() * 1.08f) {
            drawCapsule(canvas, now, displayLevel);
        } else {
            drawCircle(canvas, now, displayLevel);
        }
        // Frames stop once nothing is visible, and the next invalidate restarts them.
        if (displayLevel > 0.005f || glow > 0.01f) {
            postInvalidateOnAnimation();
        }
    }

    private void drawCircle(Canvas canvas, long now, float amount) {
        float centerX = getWidth() / 2f;
        float centerY = getHeight() / 2f;
        // The 5 dp margin leaves room for the outline's swing of at most 3 dp.
        float radius = Math.min(centerX, centerY) - dp(5f);
        paint.setColor(listening ? 0xFF8BBCFF : 0xFF526780);
        int steps = 120;
        path.reset();
        // Running i up to steps inclusive makes the last point land on the first, at 2π.
        for (int i = 0; i <= steps; ++i) {
            double angle = Math.PI * 2.0 * i / steps;
            // Two ripples with 7 and 11 lobes drift in opposite directions. Their weights add up
            // to 1, so the wave stays within ±1.
            float wave = (float) (Math.sin(7.0 * angle + now / 110.0) * 0.65
                    + Math.sin(11.0 * angle - now / 160.0) * 0.35);
            float radial = radius + dp(3.0f) * amount * wave;
            float x = centerX + (float) Math.cos(angle) * radial;
            float y = centerY + (float) Math.sin(angle) * radial;
            if (i == 0) {
                path.moveTo(x, y);
            } else {
                path.lineTo(x, y);
            }
        }
        path.close();
        canvas.drawPath(path, paint);
    }

    private void drawCapsule(Canvas canvas, long now, float amount) {
        float inset = dp(12f);
        float width = getWidth() - inset * 2f;
        float height = getHeight() - inset * 2f;
        // Nothing is drawn when the view is under 24 dp in either dimension.
        if (width <= 0f || height <= 0f) {
            return;
        }
        float radius = height / 2f;
        // Each flat edge is the width minus the two end radii, and the perimeter is two edges plus
        // two half circles. For example, at 200×60 the radius is 30, each edge is 140, each arc is
        // about 94.2, and the perimeter is about 468.5.
        float straight = width - radius * 2f;
        float arc = (float) (Math.PI * radius);
        float perimeter = straight * 2f + arc * 2f;
        paint.setColor(listening ? 0xFF8BBCFF : 0xFF526780);
        int steps = 150;
        path.reset();
        for (int i = 0; i <= steps; ++i) {
            // Sampling by distance along the outline spaces the points evenly across the edges and
            // the arcs.
            float distance = perimeter * i / steps;
            float[] point = capsulePoint(inset, width, height, radius, straight, distance, now, dp(3f) * amount);
            if (i == 0) {
                path.moveTo(point[0], point[1]);
            } else {
                path.lineTo(point[0], point[1]);
            }
        }
        path.close();
        canvas.drawPath(path, paint);
        // The glow appears only after setGlow has raised it.
        if (glow > 0.01f) {
            drawMist(canvas, inset, width, height, radius, now, amount);
        }
    }

    // Point at the given distance along the capsule outline, pushed out along its normal by a wave.
    private float[] capsulePoint(float inset, float width, float height,
                                 float radius, float straight, float distance, long now, float amplitude) {
        // Walks the top edge left to right, the right arc downward, the bottom edge right to left,
        // then the left arc upward. amplitude is in pixels.
        float arc = (float) (Math.PI * radius);
        float leftCenter = inset + radius;
        float rightCenter = inset + width - radius;
        float top = inset;
        float bottom = inset + height;
        float centerY = inset + height / 2f;
        float x;
        float y;
        float normalX;
        float normalY;
        if (distance < straight) {
            x = leftCenter + distance;
            y = top;
            normalX = 0f;
            normalY = -1f;
        } else if (distance < straight + arc) {
            // The distance past the top edge divided by the radius gives the swept angle. Starting
            // at −π/2 begins at the arc's top, and in y-down screen coordinates this runs
            // clockwise to π/2 at the bottom.
            double angle = -Math.PI / 2.0 + (distance - straight) / radius;
            x = rightCenter + (float) Math.cos(angle) * radius;
            y = centerY + (float) Math.sin(angle) * radius;
            normalX = (float) Math.cos(angle);
            normalY = (float) Math.sin(angle);
        } else if (distance < straight * 2f + arc) {
            x = rightCenter - (distance - straight - arc);
            y = bottom;
            normalX = 0f;
            normalY = 1f;
        } else {
            // This sweeps from π/2 at the bottom of the left arc to 3π/2 at its top, which closes
            // the loop.
            double angle = Math.PI / 2.0 + (distance - straight * 2f - arc) / radius;
            x = leftCenter + (float) Math.cos(angle) * radius;
            y = centerY + (float) Math.sin(angle) * radius;
            normalX = (float) Math.cos(angle);
            normalY = (float) Math.sin(angle);
        }
        // The ripple phase depends on the distance in pixels, so the ripple spacing stays fixed
        // whatever the view's size.
        float wave = (float) (Math.sin(distance * 0.32f + now / 260f) * 0.6
                + Math.sin(distance * 0.85f - now / 400f) * 0.4);
        float offset = amplitude * wave;
        // The normal has unit length, so the offset moves the point by exactly amplitude × wave
        // pixels.
        return new float[]{x + normalX * offset, y + normalY * offset};
    }

    // Glow along the lower half of the capsule: right arc, bottom edge, left arc.
    private void drawMist(Canvas canvas, float inset, float width, float height,
                          float radius, long now, float amount) {
        // breathing swings between 0 and 1 with a period of about 5.3 s (2π × 850 ms).
        float breathing = 0.5f + 0.5f * (float) Math.sin(now / 850.0);
        // Example: glow 1, breathing 0.5 and amount 0 give presence 0.79, so alpha = round(0.79 ×
        // 175) = 138.
        float presence = Math.min(1f, glow * (0.58f + breathing * 0.42f) + 0.45f * amount);
        // Multiplying by glow a second time makes the fade steeper as glow falls, and
        // near-invisible strokes are skipped.
        int alpha = Math.round(presence * 175f * glow);
        if (alpha <= 4) {
            return;
        }

        float straightBottom = inset + height;
        float leftCenter = inset + radius;
        float rightCenter = inset + width - radius;
        float centerY = inset + height / 2f;
        // The glow path runs 2.5 dp outside the resting outline.
        float offset = dp(2.5f);

        glowPath.reset();
        int arcSteps = 18;
        // Angles 0 to π/2 go from the middle of the right arc down to its bottom.
        for (int i = 0; i <= arcSteps; ++i) {
            double angle = Math.PI / 2.0 * i / arcSteps;
            float x = rightCenter + (float) Math.cos(angle) * (radius + offset);
            float y = centerY + (float) Math.sin(angle) * (radius + offset);
            if (i == 0) {
                glowPath.moveTo(x, y);
            } else {
                glowPath.lineTo(x, y);
            }
        }

        int linearSteps = 26;
        // The bottom edge is traced right to left with a ripple of ±1.5 dp. That ripple does not
        // depend on amount, so the glow moves even in silence.
        for (int i = 0; i <= linearSteps; ++i) {
            float fraction = (float) i / linearSteps;
            float distance = (rightCenter - leftCenter) * fraction;
            float wave = (float) (Math.sin(distance * 0.32f + now / 260f) * 0.6
                    + Math.sin(distance * 0.85f - now / 400f) * 0.4);
            glowPath.lineTo(rightCenter - distance,
                    straightBottom + offset + wave * dp(1.5f));
        }

        // Angles π/2 to π go up the left arc to its middle, and the path is left open there.
        for (int i = 0; i <= arcSteps; ++i) {
            double angle = Math.PI / 2.0 + Math.PI / 2.0 * i / arcSteps;
            float x = leftCenter + (float) Math.cos(angle) * (radius + offset);
            float y = centerY + (float) Math.sin(angle) * (radius + offset);
            glowPath.lineTo(x, y);
        }

        if (mistSoft == null) {
            mistSoft = new BlurMaskFilter(dp(13f), BlurMaskFilter.Blur.NORMAL);
            mistCore = new BlurMaskFilter(dp(6f), BlurMaskFilter.Blur.NORMAL);
        }
        int rightEdge = Math.round(inset + width);
        // The gradient is rebuilt only when the rounded right edge moves, which happens when the
        // width changes.
        if (mistShader == null || shaderRightEdge != rightEdge) {
            shaderRightEdge = rightEdge;
            mistShader = new LinearGradient(
                    inset, 0f, inset + width, 0f, MIST_COLORS, MIST_STOPS, Shader.TileMode.CLAMP
            );
        }

        // Two passes are drawn: a wide, heavily blurred stroke at 55% alpha, then a narrow,
        // sharper core at full alpha. An alpha of 138 gives passes at 76 and 138.
        mist.setShader(mistShader);
        mist.setMaskFilter(mistSoft);
        mist.setStrokeWidth(dp(10f));
        mist.setAlpha(Math.round(alpha * 0.55f));
        canvas.drawPath(glowPath, mist);

        mist.setMaskFilter(mistCore);
        mist.setStrokeWidth(dp(4.5f));
        mist.setAlpha(alpha);
        canvas.drawPath(glowPath, mist);
    }
}
