package com.sec.knox.containeragent2.ui.settings.password;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.os.PersonaDeviceState;
import android.widget.EditText;
import android.widget.TextView;

import com.android.internal.widget.LockPatternView;
import com.sec.knox.containeragent2.R;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class KnoxSettingsConfirmLockFragmentTest {
    private Activity activity;

    @Before
    public void setUp() {
        ShadowProcess.setUid(100 * 100000 + 10000);
        PersonaDeviceState.addContainer(100, "Work");
        PersonaDeviceState.lockQualities.put(100, DevicePolicyManager.PASSWORD_QUALITY_ALPHANUMERIC);
        PersonaDeviceState.lockPasswords.put(100, "abcd1");
        PersonaDeviceState.lockPatterns.put(100, "1259");
    }

    private String enter(String password) {
        ((EditText) activity.findViewById(R.id.confirm_lock_password_entry)).setText(password);
        activity.findViewById(R.id.confirm_lock_next_button).performClick();
        return ((TextView) activity.findViewById(R.id.confirm_lock_attempts)).getText().toString();
    }

    private String dialogMessage() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void rightPasswordIsReturned() {
        activity = Robolectric.setupActivity(KnoxSettingsConfirmPasswordActivity.class);
        enter("wrong");
        assertEquals(Integer.valueOf(1), PersonaDeviceState.failedAttempts.get(100));
        enter("abcd1");
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("abcd1", shadowOf(activity).getResultIntent().getStringExtra("password"));
        assertEquals(Integer.valueOf(0), PersonaDeviceState.failedAttempts.get(100));
    }

    @Test
    public void failuresWarnThenLockAtTheDisableLimit() {
        PersonaDeviceState.maxFailedForDisable = 3;
        activity = Robolectric.setupActivity(KnoxSettingsConfirmPasswordActivity.class);
        assertEquals("2 attempts left", enter("x"));
        assertEquals("After 3 failed attempts the container will be locked. 2 attempts left.", dialogMessage());
        assertEquals("1 attempt left", enter("y"));
        assertEquals("1 attempt left. After 3 failed attempts the container will be locked.", dialogMessage());
        enter("z");
        assertTrue(PersonaDeviceState.adminLocked.contains(100));
        assertTrue(PersonaDeviceState.containers.containsKey(100));
    }

    @Test
    public void noPolicyLocksAfterTenFailures() {
        activity = Robolectric.setupActivity(KnoxSettingsConfirmPasswordActivity.class);
        for (int i = 0; i < 9; i++) {
            enter("x");
        }
        assertFalse(PersonaDeviceState.adminLocked.contains(100));
        enter("x");
        assertTrue(PersonaDeviceState.adminLocked.contains(100));
    }

    @Test
    public void wipeLimitRemovesTheContainer() {
        PersonaDeviceState.maxFailedForWipe = 2;
        PersonaDeviceState.maxFailedForDisable = 5;
        activity = Robolectric.setupActivity(KnoxSettingsConfirmPasswordActivity.class);
        enter("x");
        enter("y");
        assertEquals(List.of(100), PersonaDeviceState.removedContainers);
        assertFalse(PersonaDeviceState.adminLocked.contains(100));
    }

    @Test
    public void patternOfThreeCellsIsNotCounted() {
        PersonaDeviceState.lockQualities.put(100, DevicePolicyManager.PASSWORD_QUALITY_SOMETHING);
        activity = Robolectric.setupActivity(KnoxSettingsConfirmPatternActivity.class);
        LockPatternView.OnPatternListener listener = ReflectionHelpers.getField(
                activity.findViewById(R.id.confirm_lock_pattern_view), "mOnPatternListener");
        listener.onPatternDetected(List.of(LockPatternView.Cell.of(0, 0), LockPatternView.Cell.of(0, 1),
                LockPatternView.Cell.of(0, 2)));
        assertNull(PersonaDeviceState.failedAttempts.get(100));
        listener.onPatternDetected(List.of(LockPatternView.Cell.of(0, 0), LockPatternView.Cell.of(0, 1),
                LockPatternView.Cell.of(0, 2), LockPatternView.Cell.of(1, 0)));
        assertEquals(Integer.valueOf(1), PersonaDeviceState.failedAttempts.get(100));
        listener.onPatternDetected(List.of(LockPatternView.Cell.of(0, 0), LockPatternView.Cell.of(0, 1),
                LockPatternView.Cell.of(1, 1), LockPatternView.Cell.of(2, 2)));
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("1259", shadowOf(activity).getResultIntent().getStringExtra("password"));
    }
}
