/*
 * Lets a handle drag its panel downward to dismiss it. Touch moves translate the panel once they
 * pass the touch slop. On release the panel either slides off and runs close, or springs back.
 */
package cn.bririvio.housingrecord;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

final class DrawerDrag {
    static void attach(View handle, View panel, Runnable close) {
        // One-element arrays hold per-gesture state that the lambda can change.
        final float[] downY = {0f};
        final boolean[] dragging = {false};
        final int slop = ViewConfiguration.get(handle.getContext()).getScaledTouchSlop();
        handle.setOnTouchListener((view, event) -> {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    downY[0] = event.getRawY();
                    dragging[0] = false;
                    panel.animate().cancel();
                    return true;
                case MotionEvent.ACTION_MOVE:
                    // Upward motion clamps to zero, so the panel never lifts above its rest
                    // position.
                    float offset = Math.max(0f, event.getRawY() - downY[0]);
                    if (offset > slop) dragging[0] = true;
                    if (dragging[0]) panel.setTranslationY(offset);
                    return true;
                case MotionEvent.ACTION_CANCEL:
                    panel.animate().translationY(0f).setDuration(180).start();
                    return true;
                case MotionEvent.ACTION_UP:
                    // The dismiss threshold is 18% of the panel height, capped at 120dp; e.g. a
                    // 500px panel at density 2 gives min(90, 240) = 90px.
                    float limit = Math.min(panel.getHeight() * 0.18f,
                        120f * panel.getResources().getDisplayMetrics().density);
                    if (dragging[0] && panel.getTranslationY() > limit) {
                        // close runs only after the slide-out animation ends.
                        panel.animate().translationY(panel.getHeight()).setDuration(180)
                            .withEndAction(close).start();
                    } else {
                        panel.animate().translationY(0f).setDuration(180).start();
                        // A release that never passed the slop counts as a tap.
                        if (!dragging[0]) view.performClick();
                    }
                    return true;
                default: return true;
            }
        });
    }
}
