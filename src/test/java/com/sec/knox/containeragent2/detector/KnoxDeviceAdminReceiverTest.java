/*
 * Checks KnoxDeviceAdminReceiver as a device admin. Its manifest meta-data must declare each
 * listed policy, and each standard admin broadcast must reach the matching callback, which the
 * test sees through the callbacks' log lines under the ContainerAgent2 tag.
 */
package com.sec.knox.containeragent2.detector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.admin.DeviceAdminInfo;
import android.app.admin.DeviceAdminReceiver;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class KnoxDeviceAdminReceiverTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final ComponentName admin = new ComponentName(app, KnoxDeviceAdminReceiver.class);

    @Test
    public void declaredAdminWithItsPolicies() throws Exception {
        ResolveInfo ri = new ResolveInfo();
        // DeviceAdminInfo reads the admin's policy XML through the receiver's meta-data, so
        // without GET_META_DATA the constructor would find nothing to parse.
        ri.activityInfo = app.getPackageManager().getReceiverInfo(admin, PackageManager.GET_META_DATA);
        DeviceAdminInfo info = new DeviceAdminInfo(app, ri);
        // All five policies must be declared; a single missing one fails the test.
        for (int policy : new int[] {DeviceAdminInfo.USES_POLICY_LIMIT_PASSWORD, DeviceAdminInfo.USES_POLICY_WATCH_LOGIN,
                DeviceAdminInfo.USES_POLICY_RESET_PASSWORD, DeviceAdminInfo.USES_POLICY_FORCE_LOCK,
                DeviceAdminInfo.USES_POLICY_WIPE_DATA}) {
            assertTrue(info.usesPolicy(policy));
        }
    }

    @Test
    public void callbacksRunForTheDevicesAdminBroadcasts() {
        for (String action : new String[] {DeviceAdminReceiver.ACTION_DEVICE_ADMIN_ENABLED,
                DeviceAdminReceiver.ACTION_PASSWORD_CHANGED, DeviceAdminReceiver.ACTION_PASSWORD_FAILED,
                DeviceAdminReceiver.ACTION_PASSWORD_SUCCEEDED, DeviceAdminReceiver.ACTION_DEVICE_ADMIN_DISABLED}) {
            // setComponent makes each broadcast explicit, so only this receiver gets it.
            app.sendBroadcast(new Intent(action).setComponent(admin));
        }
        // A single idle delivers all five broadcasts, in the order they were sent.
        ShadowLooper.idleMainLooper();
        List<String> seen = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("ContainerAgent2")) {
            seen.add(item.msg);
        }
        // The log must hold exactly these five messages in send order, so an extra line under the
        // tag also fails the test.
        assertEquals(Arrays.asList("onEnabled", "onPasswordChanged", "onPasswordFailed", "onPasswordSucceeded",
                "onDisabled"), seen);
    }
}
