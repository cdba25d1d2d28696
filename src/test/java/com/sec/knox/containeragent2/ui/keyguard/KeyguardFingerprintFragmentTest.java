/*
 * Robolectric tests that start LockActivity for container user 100, locked with a fingerprint
 * quality, and feed fingerprint events straight into the client the activity registered with
 * PersonaDeviceState. setUp fakes the process uid, the container, its state, its PIN and quality,
 * and turns on the fingerprint system feature. Each test then builds the activity through start().
 * touch() sends a capture-start event and a result event, then advances the main looper. The
 * assertions read the recorded persona calls, the failed-attempt counter and whether the activity
 * is finishing.
 */
package com.sec.knox.containeragent2.ui.keyguard;

import android.app.admin.DevicePolicyManager;
import android.content.Intent;
import android.content.pm.PersonaState;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.PersonaDeviceState;
import android.provider.Settings;

import com.samsung.android.fingerprint.FingerprintEvent;
import com.sec.knox.containeragent2.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowProcess;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** LockActivity with a fingerprint lock; the test plays the sensor through the registered client. */
@RunWith(RobolectricTestRunner.class)
public class KeyguardFingerprintFragmentTest {

    @Before
    public void setUp() {
        // Android uids are the user id times 100000 plus the app id, so the process runs as an app
        // inside user 100, the container every test addresses.
        ShadowProcess.setUid(100 * 100000 + 10000);
        PersonaDeviceState.addContainer(100, "Work");
        PersonaDeviceState.setState(100, PersonaState.LOCKED);
        PersonaDeviceState.lockPasswords.put(100, "1234");
        PersonaDeviceState.lockQualities.put(100, 397312);
        // Declares the fingerprint manager feature on the shadow package manager, so code that
        // checks for it finds it present.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature("com.sec.feature.fingerprint_manager_service", true);
    }

    private LockActivity start() {
        // setup() runs create, start, resume and visibility, so the fingerprint page has
        // registered its client by the time the activity is returned.
        return Robolectric.buildActivity(LockActivity.class, new Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_HOME)).setup().get();
    }

    /** A finger on the sensor: capture start, then the result (0 match, -1 no match). */
    private void touch(int result) throws Exception {
        PersonaDeviceState.fingerprintClient().onFingerprintEvent(new FingerprintEvent(12, 0, 0));
        // For a match the second field is 0, for any other result 11, and the result itself goes
        // last: touch(0) sends (13, 0, 0) and touch(-1) sends (13, 11, -1).
        PersonaDeviceState.fingerprintClient().onFingerprintEvent(new FingerprintEvent(13, result == 0 ? 0 : 11, result));
        // Advancing the looper two seconds runs work posted with a delay, so the assertions see
        // its effects.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    private int failed() {
        // The map has no entry until a failure is stored, so a missing value reads as 0.
        Integer n = PersonaDeviceState.failedAttempts.get(100);
        return n == null ? 0 : n;
    }

    @Test
    public void matchUnlocks() throws Exception {
        // Starting from two earlier failures shows that a match clears the counter instead of
        // merely not adding to it.
        PersonaDeviceState.failedAttempts.put(100, 2);
        LockActivity a = start();
        // Starting the activity registers exactly one fingerprint client and one identify request.
        assertEquals(1, PersonaDeviceState.fingerprintClients.size());
        assertEquals(1, PersonaDeviceState.identifying.size());
        touch(0);
        // calls holds the persona-service calls in order, and the match makes only this one.
        assertEquals("[postEvent 100 3]", PersonaDeviceState.calls.toString());
        assertEquals(0, failed());
        assertTrue(a.isFinishing());

        // The success mark is drawn from the whole bitmap, whatever the view's size.
        final List<Rect> drawnFrom = new ArrayList<>();
        ((SPassAnimationView) a.findViewById(R.id.fingerAnimation)).onDraw(new Canvas() {
            @Override
            public void drawBitmap(Bitmap bitmap, Rect src, Rect dst, Paint paint) {
                drawnFrom.add(src);
            }
        });
        Bitmap success = ((BitmapDrawable) a.getDrawable(R.drawable.spass_success)).getBitmap();
        // Exactly one bitmap is drawn, and its source spans the success bitmap from (0,0) to its
        // full width and height.
        assertEquals(List.of(new Rect(0, 0, success.getWidth(), success.getHeight())), drawnFrom);
    }

    @Test
    public void missIsCountedAndTheLimitLocks() throws Exception {
        // With eight stored failures, one miss makes nine and leaves the screen open; the next
        // makes ten, which admin-locks the container.
        PersonaDeviceState.failedAttempts.put(100, 8);
        LockActivity a = start();
        touch(-1);
        assertEquals(9, failed());
        assertFalse(a.isFinishing());

        touch(-1);
        assertEquals("[adminLockPersona 100]", PersonaDeviceState.calls.toString());
        // After the lock the counter is reset to 0.
        assertEquals(0, failed());
        assertTrue(a.isFinishing());
    }

    @Test
    public void fingerPlusAsksForThePinAfterTheMatch() throws Exception {
        // Finger plus pairs the finger with the stored PIN: a numeric quality and the
        // knox_finger_print_plus system setting set to 1.
        PersonaDeviceState.lockQualities.put(100, DevicePolicyManager.PASSWORD_QUALITY_NUMERIC);
        Settings.System.putInt(RuntimeEnvironment.getApplication().getContentResolver(), "knox_finger_print_plus", 1);
        LockActivity a = start();
        touch(0);
        // With finger plus on, a match alone makes no persona call and keeps the activity open.
        assertTrue(PersonaDeviceState.calls.isEmpty());
        assertFalse(a.isFinishing());

        for (char c : "1234".toCharArray()) {
            // Keypad ids are looked up by resource name, num1 to num4, built from each digit.
            a.findViewById(a.getResources().getIdentifier("num" + c, "id", a.getPackageName())).performClick();
        }
        a.findViewById(R.id.numOK).performClick();
        assertEquals("[postEvent 100 3]", PersonaDeviceState.calls.toString());
        assertTrue(a.isFinishing());
    }
}
