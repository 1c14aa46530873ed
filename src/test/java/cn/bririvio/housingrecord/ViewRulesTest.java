/*
 * Tests DrawerDrag's drag to dismiss and StartupScreen's timing. Synthetic touches are sent, and
 * the main looper's fake clock is advanced under Robolectric. Both behaviours depend on posted or
 * animated work, so each step idles the looper before the check.
 */
package cn.bririvio.housingrecord;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The sheet's drag to dismiss and the splash's timing, which jobs 1 and 11 rest on. */
@RunWith(RobolectricTestRunner.class)
public class ViewRulesTest {
    private static void idle(long millis) {
        // Runs every main-looper task due within the given fake time, so animations and delayed
        // removals finish without real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static void drag(View handle, float distance) {
        // Down, move and up all sit at x = 0, so the drag is purely vertical by distance pixels.
        // The 300 ms idle afterwards lets the settle animation end.
        handle.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        handle.dispatchTouchEvent(MotionEvent.obtain(0, 5, MotionEvent.ACTION_MOVE, 0, distance, 0));
        handle.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 0, distance, 0));
        idle(300);
    }

    @Test public void aDragPastTheLimitDismissesTheSheetAndAShorterOneSpringsBack() {
        App app = new App();
        View panel = new View(app.activity);
        // Gives the panel a height, 500 px, for the percentage limit to work from.
        panel.layout(0, 0, 500, 500);
        int[] closed = {0}, taps = {0};
        panel.setOnClickListener(v -> taps[0]++);
        // The panel serves as both the drag handle and the sheet that moves.
        DrawerDrag.attach(panel, panel, () -> closed[0]++);
        // The limit is the smaller of 18% of 500 px and 120 dp: 90 px.
        drag(panel, 80);
        // 80 px is short of the 90 px limit. The sheet does not close, springs back to 0, and the
        // drag is not counted as a tap.
        assertEquals(0, closed[0]);
        assertEquals(0, taps[0]);
        assertEquals(0f, panel.getTranslationY(), 0f);
        // 100 px passes the limit. The close callback runs once and the sheet slides down its full
        // 500 px height.
        drag(panel, 100);
        assertEquals(1, closed[0]);
        assertEquals(500f, panel.getTranslationY(), 0f);
    }

    @Test public void theSplashStaysAtLeast800msAfterReadyAndLeavesAt8sWithoutIt() {
        App app = new App();
        FrameLayout root = new FrameLayout(app.activity);
        StartupScreen early = new StartupScreen(app.activity, new View(app.activity));
        root.addView(early);
        early.ready();
        idle(700);
        // Ready came at once, and the screen is still there at 700 ms.
        assertEquals(root, early.getParent());
        idle(400);
        // By 1100 ms it is gone, which fits the 800 ms minimum.
        assertNull(early.getParent());

        StartupScreen never = new StartupScreen(app.activity, new View(app.activity));
        root.addView(never);
        idle(7900);
        // Never ready, the screen is still shown at 7900 ms but gone by 8100 ms.
        assertEquals(root, never.getParent());
        idle(200);
        assertNull(never.getParent());
        StartupScreen late = new StartupScreen(app.activity, new View(app.activity));
        root.addView(late);
        idle(1000);
        late.ready();
        idle(200);
        // Ready at 1000 ms, and gone 200 ms later. The 800 ms minimum had already passed since the
        // screen was created, so it is measured from creation, not from ready.
        assertTrue(late.getParent() == null);
    }
}
