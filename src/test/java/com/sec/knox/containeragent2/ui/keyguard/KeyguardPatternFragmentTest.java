/*
 * Robolectric tests that open LockActivity for user 100, locked with the pattern 1235, and draw
 * strokes on its pattern grid with touch events. draw() maps each cell digit to the centre of its
 * third of the grid, dispatches DOWN, MOVE and UP events, and then idles the looper. The tests
 * check the heading text, the failed-attempt counter and whether the activity finishes.
 */
package com.sec.knox.containeragent2.ui.keyguard;

import android.app.admin.DevicePolicyManager;
import android.content.Intent;
import android.content.pm.PersonaState;
import android.os.Looper;
import android.os.PersonaDeviceState;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.sec.knox.containeragent2.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowProcess;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** LockActivity with a pattern lock: the pattern page (KeyguardPatternView) drawn with a finger. */
@RunWith(RobolectricTestRunner.class)
public class KeyguardPatternFragmentTest {
    private LockActivity a;

    @Before
    public void setUp() {
        ShadowProcess.setUid(100 * 100000 + 10000);
        PersonaDeviceState.addContainer(100, "Work");
        PersonaDeviceState.setState(100, PersonaState.LOCKED);
        PersonaDeviceState.lockPatterns.put(100, "1235");
        // PASSWORD_QUALITY_SOMETHING is the platform quality for a pattern lock.
        PersonaDeviceState.lockQualities.put(100, DevicePolicyManager.PASSWORD_QUALITY_SOMETHING);
        a = Robolectric.buildActivity(LockActivity.class, new Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_HOME)).setup().get();
    }

    /** Draws the cells ('1'-'9', row by row) on the grid in one stroke. */
    private void draw(String cells) {
        View grid = a.findViewById(R.id.lockPatternView);
        // Cell sizes come from the laid-out grid, so the grid must already have a size after
        // setup() for the touches to land on cells.
        float w = grid.getWidth() / 3f, h = grid.getHeight() / 3f;
        long t = SystemClock.uptimeMillis();
        // The loop runs length+1 times, and the extra pass reuses the last cell through the
        // clamped index for the UP event. For "123": i=0 is DOWN on cell 1, i=1 and i=2 MOVE to
        // cells 2 and 3, and i=3 is UP on cell 3.
        for (int i = 0; i <= cells.length(); i++) {
            int d = cells.charAt(Math.min(i, cells.length() - 1)) - '1';
            int action = i == 0 ? MotionEvent.ACTION_DOWN
                    : i == cells.length() ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            // Cell d sits in column d%3 and row d/3, so for '5' (d=4) the centre is (1.5w, 1.5h).
            // Event times grow by 10 ms per step from the shared down time t.
            grid.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, action, (d % 3) * w + w / 2, (d / 3) * h + h / 2, 0));
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private int failed() {
        Integer n = PersonaDeviceState.failedAttempts.get(100);
        return n == null ? 0 : n;
    }

    @Test
    public void rightPatternUnlocks() {
        // Two earlier failures show that a right pattern resets the counter to 0.
        PersonaDeviceState.failedAttempts.put(100, 2);
        draw("1235");
        assertEquals("[postEvent 100 3]", PersonaDeviceState.calls.toString());
        assertEquals(0, failed());
        assertTrue(a.isFinishing());
    }

    @Test
    public void wrongPatternIsCountedFromFourCells() {
        TextView heading = a.findViewById(R.id.pattern_heading1);
        // A three-cell stroke changes the heading to the incorrect text but is not counted, so the
        // counter stays at 0.
        draw("123");
        assertEquals(a.getString(R.string.incorrect_pattern), heading.getText().toString());
        assertEquals(0, failed());

        // A wrong stroke of four cells counts one failure and leaves the lock screen up.
        draw("1236");
        assertEquals(1, failed());
        assertFalse(a.isFinishing());
    }
}
