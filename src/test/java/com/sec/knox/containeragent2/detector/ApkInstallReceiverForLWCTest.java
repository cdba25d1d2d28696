/*
 * Checks ApkInstallReceiverForLWC on the knox.lwc.action.INSTALL_APK broadcast: which packages it
 * installs into container 100, which it re-enables there, and what it broadcasts back. setUp
 * installs com.a and com.b for the owner and disables com.b only in user 100's package manager.
 * request sends the launcher's intent and idles the main looper, so the receiver's work has
 * finished before any assertion.
 */
package com.sec.knox.containeragent2.detector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.PersonaDeviceState;
import android.os.UserHandle;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ApkInstallReceiverForLWCTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private PackageManager containerPm;

    @Before
    public void setUp() {
        // AsyncTask bodies then run on the calling thread, so idling the main looper after the
        // broadcast is enough to finish every step.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        PersonaDeviceState.addContainer(100, "Work");
        for (String pkg : new String[] {"com.a", "com.b"}) {
            PackageInfo info = new PackageInfo();
            info.packageName = pkg;
            shadowOf(app.getPackageManager()).installPackage(info);
        }
        // The package manager of a user-100 context holds that user's enabled settings, which is
        // why the owner's setting for com.b stays DEFAULT in the first test.
        containerPm = app.createContextAsUser(UserHandle.of(100), 0).getPackageManager();
        containerPm.setApplicationEnabledSetting("com.b", PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER, 0);
    }

    /** The launcher's request to move com.a and com.b into container 100. */
    private Intent request() {
        // Each inner list carries one package, and the outer ArrayList travels as a Serializable
        // extra, which the secure folder test compares on the way back.
        ArrayList<ArrayList<String>> packages = new ArrayList<>();
        packages.add(new ArrayList<>(Arrays.asList("com.a")));
        packages.add(new ArrayList<>(Arrays.asList("com.b")));
        Intent intent = new Intent("knox.lwc.action.INSTALL_APK")
                .putExtra("from_app", "Launcher").putExtra("userid", 100).putExtra("packages", packages);
        app.sendBroadcast(intent);
        ShadowLooper.idleMainLooper();
        return intent;
    }

    private Intent lastBroadcast(UserHandle user) {
        List<Intent> sent = shadowOf(app).getBroadcastIntentsForUser(user);
        // Returns the newest intent sent to that user, and throws if nothing was sent to it.
        return sent.get(sent.size() - 1);
    }

    @Test
    public void installsAndReenablesThenTellsTheOwner() {
        request();
        // Only com.a is listed as installed; com.b, already present but disabled in user 100, is
        // handled by enabling it there instead.
        assertEquals(Arrays.asList("com.a"), PersonaDeviceState.installedApps.get(100));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, containerPm.getApplicationEnabledSetting("com.b"));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DEFAULT,
                app.getPackageManager().getApplicationEnabledSetting("com.b"));
        Intent done = lastBroadcast(UserHandle.OWNER);
        assertEquals("com.sec.knox.action.APP_INSTALLED", done.getAction());
        // The owner's notice carries no extras at all.
        assertNull(done.getExtras());
    }

    @Test
    public void policyRefusingMovesInstallsNothing() {
        // With moves refused, nothing is installed, com.b stays disabled, and the owner is told
        // APP_INSTALLATION_INCOMPLETE instead.
        PersonaDeviceState.moveAppsToContainerAllowed = false;
        request();
        assertNull(PersonaDeviceState.installedApps.get(100));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER, containerPm.getApplicationEnabledSetting("com.b"));
        assertEquals("com.sec.knox.action.APP_INSTALLATION_INCOMPLETE",
                lastBroadcast(UserHandle.OWNER).getAction());
    }

    @Test
    public void secureFolderHearsBackWithTheLaunchersRequest() {
        // For a secure folder, the reply goes to the user this process runs as and echoes the
        // userid and packages extras of the request.
        PersonaDeviceState.containers.get(100).isSecureFolder = true;
        Intent sent = request();
        Intent done = lastBroadcast(new UserHandle(UserHandle.myUserId()));
        assertEquals("com.sec.knox.action.APP_INSTALLED", done.getAction());
        assertEquals(100, done.getIntExtra("userid", -1));
        assertEquals(sent.getSerializableExtra("packages"), done.getSerializableExtra("packages"));
    }
}
