/*
 * Tests confirming the container lock by password and by pattern. Per-user state lives in
 * PersonaDeviceState statics: lock quality, password, pattern, failed-attempt count, disable and
 * wipe limits, plus the adminLocked and removedContainers results. enter() types a password,
 * submits it and returns the attempts label; dialogMessage() reads the latest alert dialog. Each
 * test sets limits before building the activity.
 */
package com.sec.knox.containeragent2.ui.settings.password;

import static android.app.admin.DevicePolicyManager.*;
import static android.os.PersonaDeviceState.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.EditText;
import android.widget.TextView;

import com.android.internal.widget.LockPatternView;
import com.sec.knox.containeragent2.R;

import java.util.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class KnoxSettingsConfirmLockFragmentTest {
    private Activity activity;

    @Before
    public void setUp() {
        ShadowProcess.setUid(100 * 100000 + 10000);
        addContainer(100, "Work");
        // User 100 uses an alphanumeric password "abcd1"; the pattern is stored as 1-based cell
        // digits, "1259".
        lockQualities.put(100, PASSWORD_QUALITY_ALPHANUMERIC);
        lockPasswords.put(100, "abcd1");
        lockPatterns.put(100, "1259");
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
        assertEquals(Integer.valueOf(1), failedAttempts.get(100));
        enter("abcd1");
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("abcd1", shadowOf(activity).getResultIntent().getStringExtra("password"));
        // A correct entry resets the count to 0 and returns the password in the "password" extra.
        assertEquals(Integer.valueOf(0), failedAttempts.get(100));
    }

    @Test
    public void failuresWarnThenLockAtTheDisableLimit() {
        maxFailedForDisable = 3;
        activity = Robolectric.setupActivity(KnoxSettingsConfirmPasswordActivity.class);
        // With a disable limit of 3, one failure leaves 3 - 1 = 2 attempts, and the dialog warns
        // about the limit.
        assertEquals("2 attempts left", enter("x"));
        assertEquals("After 3 failed attempts the container will be locked. 2 attempts left.", dialogMessage());
        // The singular case puts the count first in the dialog text, unlike the plural case.
        assertEquals("1 attempt left", enter("y"));
        assertEquals("1 attempt left. After 3 failed attempts the container will be locked.", dialogMessage());
        // The third failure reaches the limit: the container is admin-locked but not removed.
        enter("z");
        assertTrue(adminLocked.contains(100));
        assertTrue(containers.containsKey(100));
    }

    @Test
    public void countAlreadyPastTheLimitLocks() {
        maxFailedForDisable = 3;
        // A count of 5 is already past the limit of 3, so one more failure locks.
        failedAttempts.put(100, 5);
        activity = Robolectric.setupActivity(KnoxSettingsConfirmPasswordActivity.class);
        enter("x");
        assertTrue(adminLocked.contains(100));
    }

    @Test
    public void userManagedWithoutWipeLimitKeepsTheDefaultLimit() {
        configurationTypes.get(100).userManaged = true;
        activity = Robolectric.setupActivity(KnoxSettingsConfirmPasswordActivity.class);
        // A user-managed container with no wipe limit shows 9 attempts left after one failure.
        assertEquals("9 attempts left", enter("x"));
    }

    @Test
    public void wipeLimitRemovesTheContainer() {
        // A wipe limit of 2 below the disable limit of 5: the second failure removes the container
        // instead of locking it.
        maxFailedForWipe = 2;
        maxFailedForDisable = 5;
        activity = Robolectric.setupActivity(KnoxSettingsConfirmPasswordActivity.class);
        enter("x");
        enter("y");
        assertEquals(List.of(100), removedContainers);
        assertFalse(adminLocked.contains(100));
    }

    @Test
    public void patternOfThreeCellsIsNotCounted() {
        lockQualities.put(100, PASSWORD_QUALITY_SOMETHING);
        activity = Robolectric.setupActivity(KnoxSettingsConfirmPatternActivity.class);
        // The listener is read from the view's mOnPatternListener field so patterns can be fed in
        // directly.
        LockPatternView.OnPatternListener listener = ReflectionHelpers.getField(
                activity.findViewById(R.id.confirm_lock_pattern_view), "mOnPatternListener");
        List<LockPatternView.Cell> cells = new ArrayList<>();
        for (int cell : new int[] {0, 1, 2}) {
            // Cell index n maps to row n / 3 and column n % 3, so 0, 1, 2 is the top row.
            cells.add(LockPatternView.Cell.of(cell / 3, cell % 3));
        }
        // A three-cell pattern is ignored and no count is recorded.
        listener.onPatternDetected(cells);
        assertNull(failedAttempts.get(100));
        // Adding cell index 3 (row 1, column 0) gives four cells that don't match, which counts as
        // one failure.
        cells.add(LockPatternView.Cell.of(1, 0));
        listener.onPatternDetected(cells);
        assertEquals(Integer.valueOf(1), failedAttempts.get(100));
        // The cells are now indices 0, 1, 4, 8; adding 1 to each gives "1259", the stored pattern,
        // so the check passes and the pattern is returned as the password.
        cells.set(2, LockPatternView.Cell.of(1, 1));
        cells.set(3, LockPatternView.Cell.of(2, 2));
        listener.onPatternDetected(cells);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("1259", shadowOf(activity).getResultIntent().getStringExtra("password"));
    }
}
