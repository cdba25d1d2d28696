package com.sec.knox.containeragent2.detector;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.os.PersonaDeviceState;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowProcess;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class KnoxKiesReceiverTest {
    private final List<Intent> responses = new ArrayList<>();
    private Application app;

    @Before
    public void setUp() {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        ShadowProcess.setUid(100 * 100000 + 10000);
        PersonaDeviceState.addContainer(100, "Work").isUserManaged = true;
        app = RuntimeEnvironment.getApplication();
        shadowOf((android.os.UserManager) app.getSystemService(Context.USER_SERVICE)).addUser(100, "Work", 0);
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                responses.add(intent);
            }
        }, new IntentFilter("com.sec.knox.containeragent2.RESPONSE_KNOX_SETTINGS"), Context.RECEIVER_EXPORTED);
    }

    private Intent request(String action, String source, String key) throws InterruptedException {
        return request(action, source, key, "/kies_test");
    }

    private Intent request(String action, String source, String key, String path) throws InterruptedException {
        int n = responses.size();
        app.sendBroadcast(new Intent("com.sec.knox.containeragent2." + action).putExtra("SOURCE", source)
                .putExtra("SAVE_PATH", path).putExtra("SESSION_KEY", key));
        for (int i = 0; i < 500 && responses.size() == n; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return responses.size() > n ? responses.get(n) : null;
    }

    @Test
    public void olderBackup() throws Exception {
        PersonaDeviceState.securityTimeouts.put(100, 300000);
        request("REQUEST_BACKUP_KNOX_SETTINGS", "com.samsung.knox.bnr", "abc", "/old");
        PersonaDeviceState.securityTimeouts.put(100, 60000);
        request("REQUEST_BACKUP_KNOX_SETTINGS", "com.samsung.knox.bnr", "abc", "/new");
        Intent r = request("REQUEST.RESTORE_KNOX_SETTINGS", "com.samsung.knox.bnr", "abc", "/old");
        System.out.println("OLD " + r.getExtras() + PersonaDeviceState.securityTimeouts);
        PersonaDeviceState.securityTimeouts.put(100, 5);
        r = request("REQUEST.RESTORE_KNOX_SETTINGS", "com.samsung.knox.bnr", "abd", "/new");
        System.out.println("WRONG " + r.getExtras() + PersonaDeviceState.securityTimeouts);
    }

    @Test
    public void roundTrip() throws Exception {
        PersonaDeviceState.securityTimeouts.put(100, 300000);
        PersonaDeviceState.rcpDataPolicies.put("Calendar/knox-import-data", "true");
        PersonaDeviceState.switchNotif.put(100, false);
        Intent r = request("REQUEST_BACKUP_KNOX_SETTINGS", "com.samsung.knox.bnr", "abc");
        System.out.println(r + " " + r.getExtras());
        File az = new File(Environment.getExternalStorageDirectory(), "kies_test/knoxsettings.az");
        System.out.println(az + " " + az.length());
        PersonaDeviceState.securityTimeouts.put(100, 5);
        PersonaDeviceState.rcpDataPolicies.clear();
        PersonaDeviceState.switchNotif.clear();
        r = request("REQUEST.RESTORE_KNOX_SETTINGS", "com.samsung.knox.bnr", "abc");
        System.out.println(r + " " + r.getExtras());
        System.out.println(PersonaDeviceState.securityTimeouts + " " + PersonaDeviceState.rcpDataPolicies + PersonaDeviceState.switchNotif + PersonaDeviceState.calls);
    }
}
