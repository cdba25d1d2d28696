/*
 * Launches the lock check screen for container 100 and checks three things: which confirmation
 * screen it opens for the stored lock quality, that the confirmation's result code comes back as
 * the screen's own result, and that a device admin policy disabling trust agents makes it cancel
 * without opening anything. setUp stores a numeric PIN lock, and a test may overwrite the quality
 * before each open(), which builds a fresh activity every time.
 */
package com.sec.knox.containeragent2.ui.settings;

import static android.app.admin.DevicePolicyManager.*;
import static android.os.PersonaDeviceState.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.*;

import com.sec.knox.containeragent2.ui.settings.password.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

@RunWith(RobolectricTestRunner.class)
public class KnoxSettingCheckLockTypeActivityTest {
    /**
     * confirmationOutcomeIsReturned expects this action back on the result intent after a
     * successful confirmation.
     */
    private final Intent launch = new Intent("com.example.trustagent.CHECK");
    private Activity activity;

    @Before
    public void setUp() {
        // An Android uid is the user id times 100000 plus the app id, so the process runs as user
        // 100, the container added next, with app id 10000.
        ShadowProcess.setUid(100 * 100000 + 10000);
        addContainer(100, "Work");
        lockQualities.put(100, PASSWORD_QUALITY_NUMERIC);
        lockPasswords.put(100, "1234");
    }

    /**
     * Each call builds and sets up a new activity and replaces the field, so later assertions see
     * the newest instance; returns null when the screen started nothing.
     */
    private Intent open() {
        activity = Robolectric.buildActivity(KnoxSettingCheckLockTypeActivity.class, launch).setup().get();
        return shadowOf(activity).getNextStartedActivity();
    }

    /**
     * One full round: the PIN confirmation must be opened, its reply with this code and the
     * password extra is fed back, and the check screen must then finish with that same code.
     */
    private void answer(int resultCode) {
        Intent confirm = open();
        assertEquals(KnoxSettingsConfirmPasswordActivity.class.getName(), confirm.getComponent().getClassName());
        shadowOf(activity).receiveResult(confirm, resultCode, new Intent().putExtra("password", "1234"));
        assertTrue(activity.isFinishing());
        assertEquals(resultCode, shadowOf(activity).getResultCode());
    }

    @Test
    public void confirmationOutcomeIsReturned() {
        answer(Activity.RESULT_OK);
        assertEquals(launch.getAction(), shadowOf(activity).getResultIntent().getAction());
        // A second, fresh activity shows that a cancelled confirmation is passed on as
        // RESULT_CANCELED.
        answer(Activity.RESULT_CANCELED);
    }

    @Test
    public void everyStoredLockKindIsConfirmed() {
        // The complex numeric quality still goes to the password confirmation, like plain numeric.
        lockQualities.put(100, PASSWORD_QUALITY_NUMERIC_COMPLEX);
        assertEquals(KnoxSettingsConfirmPasswordActivity.class.getName(), open().getComponent().getClassName());
        // Quality SOMETHING together with a stored pattern routes to the pattern confirmation
        // instead.
        lockQualities.put(100, PASSWORD_QUALITY_SOMETHING);
        lockPatterns.put(100, "1259");
        assertEquals(KnoxSettingsConfirmPatternActivity.class.getName(), open().getComponent().getClassName());
        // This quality, with the container listed in fingerprintLock, routes to a confirm screen
        // in the Settings app, named by string because the class is not in this app.
        lockQualities.put(100, 397312);
        fingerprintLock.add(100);
        assertEquals("com.android.settings.fingerprint.FingerprintConfirmPassword", open().getComponent().getClassName());
    }

    @Test
    public void trustAgentsDisabledByPolicyCancelAtOnce() {
        DevicePolicyManager dpm = (DevicePolicyManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.DEVICE_POLICY_SERVICE);
        ComponentName admin = new ComponentName("com.example.mdm", "com.example.mdm.Admin");
        shadowOf(dpm).setActiveAdmin(admin);
        // With this keyguard feature set by an active admin, open() must return null: the screen
        // finishes with RESULT_CANCELED before starting any confirmation.
        dpm.setKeyguardDisabledFeatures(admin, KEYGUARD_DISABLE_TRUST_AGENTS);
        assertNull(open());
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }
}
