package com.sec.knox.containeragent2.ui.bnr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.PersonaDeviceState;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class SecureFolderBackupDialogActivityTest {

    @Before
    public void setUp() {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        BnrDevice.container(150, "Secure Folder").isSecureFolder = true;
    }

    @Test
    public void backUpAndUninstall() throws Exception {
        android.content.pm.PackageInfo pi = new android.content.pm.PackageInfo();
        pi.packageName = "com.sec.knox.knoxsetupwizardclient";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(pi);
        BnrDevice.write("Docs/a.txt", "alpha");
        BnrDevice.write("Docs/b.txt", "beta");
        SecureFolderBackupDialogActivity a = Robolectric.buildActivity(SecureFolderBackupDialogActivity.class,
                new Intent()).setup().get();
        AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        Robolectric.buildService(BNRWizardService.class, service).create().startCommand(0, 1);
        BnrDevice.until(() -> !BNRWizardService.isServiceRunning());
        System.out.println(PersonaDeviceState.calls);
        System.out.println(shadowOf((android.app.NotificationManager) RuntimeEnvironment.getApplication().getSystemService("notification")).getAllNotifications());
        System.out.println(ShadowAlertDialog.getLatestDialog());
        System.out.println(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        java.nio.file.Files.walk(PersonaDeviceState.storageDir(0).toPath()).forEach(System.out::println);
        System.out.println(java.util.Arrays.toString(PersonaDeviceState.storageDir(0).list()));
    }
}
