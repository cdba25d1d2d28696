package com.sec.knox.containeragent2.ui.settings;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.PersonaDeviceState;

import com.sec.knox.containeragent2.ui.settings.password.KnoxSettingsConfirmPasswordActivity;
import com.sec.knox.containeragent2.ui.settings.password.KnoxSettingsConfirmPatternActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowProcess;

@RunWith(RobolectricTestRunner.class)
public class KnoxSettingCheckLockTypeActivityTest {
    private final Intent launch = new Intent("com.example.trustagent.CHECK")
            .setClassName("com.sec.knox.containeragent2", KnoxSettingCheckLockTypeActivity.class.getName());
    private Activity activity;

    @Before
    public void setUp() {
        ShadowProcess.setUid(100 * 100000 + 10000);
        PersonaDeviceState.addContainer(100, "Work");
        PersonaDeviceState.lockQualities.put(100, DevicePolicyManager.PASSWORD_QUALITY_NUMERIC);
        PersonaDeviceState.lockPasswords.put(100, "1234");
    }

    private Intent open() {
        activity = Robolectric.buildActivity(KnoxSettingCheckLockTypeActivity.class, launch).setup().get();
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void confirmedLockReturnsOk() {
        Intent confirm = open();
        assertEquals(KnoxSettingsConfirmPasswordActivity.class.getName(), confirm.getComponent().getClassName());
        shadowOf(activity).receiveResult(confirm, Activity.RESULT_OK, new Intent().putExtra("password", "1234"));
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertSame(launch.getAction(), shadowOf(activity).getResultIntent().getAction());
    }

    @Test
    public void cancelledConfirmationReturnsCanceled() {
        Intent confirm = open();
        shadowOf(activity).receiveResult(confirm, Activity.RESULT_CANCELED, null);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }

    @Test
    public void everyStoredLockKindIsConfirmed() {
        PersonaDeviceState.lockQualities.put(100, DevicePolicyManager.PASSWORD_QUALITY_NUMERIC_COMPLEX);
        assertEquals(KnoxSettingsConfirmPasswordActivity.class.getName(), open().getComponent().getClassName());
        PersonaDeviceState.lockQualities.put(100, DevicePolicyManager.PASSWORD_QUALITY_SOMETHING);
        PersonaDeviceState.lockPatterns.put(100, "1259");
        assertEquals(KnoxSettingsConfirmPatternActivity.class.getName(), open().getComponent().getClassName());
    }

    @Test
    public void trustAgentsDisabledByPolicyCancelAtOnce() {
        DevicePolicyManager dpm = (DevicePolicyManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.DEVICE_POLICY_SERVICE);
        ComponentName admin = new ComponentName("com.example.mdm", "com.example.mdm.Admin");
        shadowOf(dpm).setActiveAdmin(admin);
        dpm.setKeyguardDisabledFeatures(admin, DevicePolicyManager.KEYGUARD_DISABLE_TRUST_AGENTS);
        assertNull(open());
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }
}
