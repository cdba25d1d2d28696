/*
 * Checks the fingerprint-plus-backup-lock flow for container 100, where choosing a lock type and
 * confirming either starts fingerprint enrolment or goes straight to choosing the backup lock.
 * choose opens the activity, checks that confirm stays disabled until a type is picked, picks one
 * and returns the intent started next. Tests then feed results back with receiveResult to step the
 * flow, and read the outcome from the knox_finger_print_plus system setting and the activity's
 * result.
 */
package com.sec.knox.containeragent2.ui.settings;

import static android.os.PersonaDeviceState.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.widget.RadioGroup;

import com.sec.knox.containeragent2.R;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

@RunWith(RobolectricTestRunner.class)
public class KnoxSettingsFingerPlusActivityTest {
    private Activity activity;

    @Before
    public void setUp() {
        ShadowProcess.setUid(100 * 100000 + 10000);
        addContainer(100, "Work");
    }

    private Intent choose(int radio) {
        activity = Robolectric.setupActivity(KnoxSettingsFingerPlusActivity.class);
        assertFalse(activity.findViewById(R.id.knox_two_factor_confirm_btn).isEnabled());
        ((RadioGroup) activity.findViewById(R.id.security_type_group)).check(radio);
        activity.findViewById(R.id.knox_two_factor_confirm_btn).performClick();
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void enrolsAFingerThenSetsTheBackupLock() {
        Intent enrol = choose(R.id.radio_pin);
        assertEquals("com.android.settings.fingerprint.FingerprintDisclaimer", enrol.getComponent().getClassName());
        assertTrue(enrol.getBooleanExtra("is_knox", false));
        // A successful enrolment leads on to the lock chooser, where the PIN radio asks for
        // numeric password quality.
        shadowOf(activity).receiveResult(enrol, Activity.RESULT_OK, null);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.android.settings.ChooseLockPassword", chooser.getComponent().getClassName());
        assertEquals(DevicePolicyManager.PASSWORD_QUALITY_NUMERIC, chooser.getIntExtra("lockscreen.password_type", 0));
        // The chooser's result code here is 1 (Activity.RESULT_FIRST_USER), not RESULT_OK; with it
        // the setting becomes 1 and the activity finishes with RESULT_OK.
        shadowOf(activity).receiveResult(chooser, 1, null);
        assertEquals(1, Settings.System.getInt(activity.getContentResolver(), "knox_finger_print_plus", 0));
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }

    @Test
    public void policyLeavesOnlyThePasswordWhenLettersAreRequired() {
        // One enrolled finger skips enrolment, so choose returns the lock chooser directly.
        enrolledFingers = 1;
        DevicePolicyManager dpm = (DevicePolicyManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.DEVICE_POLICY_SERVICE);
        ComponentName admin = new ComponentName("com.example.mdm", "com.example.mdm.Admin");
        shadowOf(dpm).setActiveAdmin(admin);
        // An admin requiring alphabetic quality leaves only the password radio enabled and makes
        // the chooser ask for that quality.
        dpm.setPasswordQuality(admin, DevicePolicyManager.PASSWORD_QUALITY_ALPHABETIC);
        Intent chooser = choose(R.id.radio_password);
        assertFalse(activity.findViewById(R.id.radio_pin).isEnabled());
        assertFalse(activity.findViewById(R.id.radio_pattern).isEnabled());
        assertEquals(DevicePolicyManager.PASSWORD_QUALITY_ALPHABETIC, chooser.getIntExtra("lockscreen.password_type", 0));
        // Cancelling the chooser keeps the activity open and leaves the setting unset, read back
        // here with a default of 0.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_CANCELED, null);
        assertFalse(activity.isFinishing());
        assertEquals(0, Settings.System.getInt(activity.getContentResolver(), "knox_finger_print_plus", 0));
    }
}
