package com.sec.knox.containeragent2.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.admin.DevicePolicyManager;
import android.content.Intent;
import android.os.Looper;
import android.os.PersonaDeviceState;

import com.sec.knox.containeragent2.R;
import com.sec.knox.containeragent2.ui.bnr.BNRKnoxBackupActivity;
import com.sec.knox.containeragent2.ui.settings.password.KnoxSettingsConfirmPasswordActivity;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowProcess;

@RunWith(RobolectricTestRunner.class)
public class KnoxRemoveConfirmActivityTest {
    private Activity activity;

    @Before
    public void setUp() {
        ShadowProcess.setUid(100 * 100000 + 10000);
        PersonaDeviceState.addContainer(100, "Work");
        PersonaDeviceState.lockQualities.put(100, DevicePolicyManager.PASSWORD_QUALITY_NUMERIC);
        PersonaDeviceState.lockPasswords.put(100, "1234");
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        activity = Robolectric.setupActivity(KnoxRemoveConfirmActivity.class);
    }

    private Intent press(int id) {
        activity.findViewById(id).performClick();
        return shadowOf(activity).getNextStartedActivity();
    }

    private void answer(Intent request, int resultCode) {
        shadowOf(activity).receiveResult(request, resultCode, new Intent());
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void okRemovesAfterTheLockIsConfirmed() {
        Intent confirm = press(R.id.btn_ok);
        assertEquals(KnoxSettingsConfirmPasswordActivity.class.getName(), confirm.getComponent().getClassName());
        assertTrue(PersonaDeviceState.removedContainers.isEmpty());
        answer(confirm, Activity.RESULT_OK);
        assertEquals(List.of(100), PersonaDeviceState.removedContainers);
        Dialog uninstalling = ShadowDialog.getLatestDialog();
        assertNotNull(uninstalling);
        assertFalse(uninstalling.isShowing());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backUpNowBacksUpThenRemoves() {
        answer(press(R.id.unistall_popup_backup_btn), Activity.RESULT_OK);
        Intent backup = shadowOf(activity).getNextStartedActivity();
        assertEquals(BNRKnoxBackupActivity.class.getName(), backup.getComponent().getClassName());
        assertTrue(backup.getBooleanExtra("global_settings", false));
        assertTrue(PersonaDeviceState.removedContainers.isEmpty());
        answer(backup, Activity.RESULT_OK);
        assertEquals(List.of(100), PersonaDeviceState.removedContainers);
    }

    @Test
    public void cancelOrNoLockRemovesNothing() {
        answer(press(R.id.btn_ok), Activity.RESULT_CANCELED);
        press(R.id.btn_cancel);
        assertTrue(activity.isFinishing());
        PersonaDeviceState.lockQualities.remove(100);
        activity = Robolectric.setupActivity(KnoxRemoveConfirmActivity.class);
        assertNull(press(R.id.btn_ok));
        assertTrue(activity.isFinishing());
        assertTrue(PersonaDeviceState.removedContainers.isEmpty());
    }
}
