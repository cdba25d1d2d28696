/*
 * Runs the remove-confirm screen for container 100, which has a numeric lock of "1234", and checks
 * when the container is removed. OK first asks for the lock and removes the container only after
 * the confirm screen answers OK. Backing up first confirms the lock, then opens the backup in
 * settings mode and removes the container once that answers OK. A cancelled confirm, the cancel
 * button, or no lock at all remove nothing and finish the screen.
 */
package com.sec.knox.containeragent2.ui;

import static android.os.PersonaDeviceState.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.admin.DevicePolicyManager;
import android.content.Intent;
import android.os.Looper;

import com.sec.knox.containeragent2.R;
import com.sec.knox.containeragent2.ui.bnr.BNRKnoxBackupActivity;
import com.sec.knox.containeragent2.ui.settings.password.KnoxSettingsConfirmPasswordActivity;

import java.util.List;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

@RunWith(RobolectricTestRunner.class)
public class KnoxRemoveConfirmActivityTest {
    private Activity activity;

    @Before
    public void setUp() {
        ShadowProcess.setUid(100 * 100000 + 10000);
        addContainer(100, "Work");
        lockQualities.put(100, DevicePolicyManager.PASSWORD_QUALITY_NUMERIC);
        lockPasswords.put(100, "1234");
        // Runs the screen's AsyncTasks on the calling thread, so the removal has finished by the
        // time answer idles the looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        activity = Robolectric.setupActivity(KnoxRemoveConfirmActivity.class);
    }

    private Intent press(int id) {
        activity.findViewById(id).performClick();
        // Returns null when the click started nothing, which the no-lock case checks.
        return shadowOf(activity).getNextStartedActivity();
    }

    private void answer(Intent request, int resultCode) {
        shadowOf(activity).receiveResult(request, resultCode, new Intent());
        // Delivers the result, then idles so that anything the result posts runs before the
        // assertions.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void okRemovesAfterTheLockIsConfirmed() {
        Intent confirm = press(R.id.btn_ok);
        assertEquals(KnoxSettingsConfirmPasswordActivity.class.getName(), confirm.getComponent().getClassName());
        assertTrue(removedContainers.isEmpty());
        answer(confirm, Activity.RESULT_OK);
        assertEquals(List.of(100), removedContainers);
        Dialog uninstalling = ShadowDialog.getLatestDialog();
        assertNotNull(uninstalling);
        // The uninstall progress dialog was shown and has been dismissed again once the removal
        // ended.
        assertFalse(uninstalling.isShowing());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backUpNowBacksUpThenRemoves() {
        answer(press(R.id.unistall_popup_backup_btn), Activity.RESULT_OK);
        Intent backup = shadowOf(activity).getNextStartedActivity();
        assertEquals(BNRKnoxBackupActivity.class.getName(), backup.getComponent().getClassName());
        assertTrue(backup.getBooleanExtra("global_settings", false));
        assertTrue(removedContainers.isEmpty());
        answer(backup, Activity.RESULT_OK);
        assertEquals(List.of(100), removedContainers);
    }

    @Test
    public void cancelOrNoLockRemovesNothing() {
        answer(press(R.id.btn_ok), Activity.RESULT_CANCELED);
        press(R.id.btn_cancel);
        assertTrue(activity.isFinishing());
        // Without a lock quality, the recreated screen finishes on OK instead of asking for the
        // lock.
        lockQualities.remove(100);
        activity = Robolectric.setupActivity(KnoxRemoveConfirmActivity.class);
        assertNull(press(R.id.btn_ok));
        assertTrue(activity.isFinishing());
        assertTrue(removedContainers.isEmpty());
    }
}
