/*
 * Tests the uninstall dialog of container 150, flagged as a secure folder, whose storage holds two
 * files. The positive button asks for the backup service; BnrDevice.startService runs it, the
 * files are copied to a folder in the owner's storage, and the container is then removed. The
 * negative button removes the container without starting a service. A closed contactsGate blocks
 * the backup inside its contacts query, so the tests can hide or cancel the progress mid-job
 * before releasing it. Other tests cover a failed backup followed by a retry, and backups with
 * nothing to copy, which remove the container without the service.
 */
package com.sec.knox.containeragent2.ui.bnr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.PersonaDeviceState;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNotificationManager;

import java.io.File;
import java.util.concurrent.CountDownLatch;

/**
 * A Secure Folder (user 150) backed up to the owner's "Secure Folder" and removed, or removed
 * without a backup.
 */
@RunWith(RobolectricTestRunner.class)
public class SecureFolderBackupDialogActivityTest {
    /**
     * Where the copy lands, relative to the owner's storage: a folder named after the container
     * with the backup folder inside it.
     */
    private static final String COPY = "Secure Folder/KnoxBackup_Secure Folder/";

    @Before
    public void setUp() throws Exception {
        // container resets storage, job state and the contacts and calendar counters before the
        // flag is set.
        BnrDevice.container(150, "Secure Folder").isSecureFolder = true;
        PackageInfo setupWizardClient = new PackageInfo();
        setupWizardClient.packageName = "com.sec.knox.knoxsetupwizardclient";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(setupWizardClient);
        // Two non-empty files, so the backup has content to copy.
        BnrDevice.write("Docs/a.txt", "alpha");
        BnrDevice.write("Docs/b.txt", "beta");
    }

    /** Opens the dialog as settings do (no extras) and presses the given button. */
    private static Activity press(int button) {
        Activity a = Robolectric.buildActivity(SecureFolderBackupDialogActivity.class, new Intent()).setup().get();
        // The latest alert dialog is the one the activity showed during setup.
        click(ShadowAlertDialog.getLatestAlertDialog(), button);
        return a;
    }

    private static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Idling runs the work the click posts to the main looper.
        ShadowLooper.idleMainLooper();
    }

    private static ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE));
    }

    @Test
    public void backUpAndUninstallCopiesTheFilesToTheOwnerThenRemovesTheFolder() throws Exception {
        press(AlertDialog.BUTTON_POSITIVE);
        BnrDevice.startService();
        // The copy is complete only after the service has stopped.
        BnrDevice.until(() -> !BNRWizardService.isServiceRunning());

        assertEquals("alpha", read(BnrDevice.owner(COPY + "Docs/a.txt")));
        assertEquals("beta", read(BnrDevice.owner(COPY + "Docs/b.txt")));
        // Removal can follow the end of the service, so the test waits for it.
        BnrDevice.until(() -> PersonaDeviceState.removedContainers.contains(150));
        // The progress dialog is still the latest one when the container is removed.
        assertTrue(ShadowAlertDialog.getLatestDialog() instanceof ProgressDialog);
    }

    @Test
    public void hiddenProgressGoesToTheNotificationThenTheUninstallingDialog() throws Exception {
        BnrDevice.contacts();
        // An empty contacts provider whose query blocks on this latch, holding the backup mid-way
        // until countDown.
        BnrDevice.contactsGate = new CountDownLatch(1);
        press(AlertDialog.BUTTON_POSITIVE);
        BnrDevice.startService();
        // The positive button on the progress dialog hides it, and notification 100 then shows the
        // progress.
        click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
        assertNotNull(notifications().getNotification(100));

        BnrDevice.contactsGate.countDown();
        BnrDevice.until(() -> !BNRWizardService.isServiceRunning());
        // When the job ends, notification 100 is cancelled and the uninstalling dialog starts with
        // dialog_case 1.
        assertNull(notifications().getNotification(100));
        Intent uninstalling = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(1, uninstalling.getIntExtra("dialog_case", -1));
        BnrDevice.until(() -> PersonaDeviceState.removedContainers.contains(150));
        // The copy survives the container's removal.
        assertTrue(BnrDevice.owner(COPY + "Docs/a.txt").exists());
    }

    @Test
    public void cancelMidwayDeletesTheStagingAndKeepsTheFolder() throws Exception {
        BnrDevice.contacts();
        BnrDevice.contactsGate = new CountDownLatch(1);
        Activity a = press(AlertDialog.BUTTON_POSITIVE);
        BnrDevice.startService();
        // The negative button on the progress dialog cancels the job and closes the activity.
        click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_NEGATIVE);
        assertTrue(a.isFinishing());

        BnrDevice.contactsGate.countDown();
        BnrDevice.until(() -> !BNRWizardService.isServiceRunning());
        assertFalse(new File(BackupAndRestoreConstant.BackupZipFileDir).exists());
        assertFalse(PersonaDeviceState.removedContainers.contains(150));
        // After the cancel, the staging folder is gone, the container stays, and no copy reaches
        // the owner's storage.
        assertFalse(BnrDevice.owner("Secure Folder").exists());
    }

    @Test
    public void retryAfterAFailedBackupBacksUpAndRemoves() throws Exception {
        // Added after setUp cleared the list: openAssetFile throws FileNotFoundException for k0,
        // so the backup fails.
        BnrDevice.cards.add(null); // the contacts app fails to hand over its one contact
        BnrDevice.contacts();
        press(AlertDialog.BUTTON_POSITIVE);
        BnrDevice.startService();
        BnrDevice.until(() -> !BNRWizardService.isServiceRunning());
        // The failure leaves notification 101 and keeps the container.
        assertNotNull(notifications().getNotification(101));
        assertFalse(PersonaDeviceState.removedContainers.contains(150));

        // The provider reads the shared list at query time, so the retry sees no contacts and
        // succeeds.
        BnrDevice.cards.clear();
        // dialog_case 3 opens the dialog in its retry form, and its positive button starts the
        // backup again.
        Robolectric.buildActivity(SecureFolderBackupDialogActivity.class,
                new Intent().putExtra("dialog_case", 3)).setup();
        click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
        BnrDevice.startService();
        BnrDevice.until(() -> !BNRWizardService.isServiceRunning());
        BnrDevice.until(() -> PersonaDeviceState.removedContainers.contains(150));
        assertTrue(BnrDevice.owner(COPY + "Docs/a.txt").exists());
    }

    @Test
    public void uninstallOrNothingToBackUpRemovesTheFolderAtOnce() throws Exception {
        press(AlertDialog.BUTTON_NEGATIVE);
        BnrDevice.until(() -> PersonaDeviceState.removedContainers.contains(150));
        // The negative path removes the container without asking for a service.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());

        // container does not clear removedContainers, so the count keeps growing: 2 here, then 3
        // below.
        BnrDevice.container(150, "Secure Folder").isSecureFolder = true;
        // Only an empty file is present, so there is nothing to back up and no service is started.
        BnrDevice.write("Docs/empty.txt", "");
        press(AlertDialog.BUTTON_POSITIVE);
        BnrDevice.until(() -> PersonaDeviceState.removedContainers.size() == 2);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
        assertTrue(ShadowAlertDialog.getLatestDialog() instanceof ProgressDialog);

        // No storage folder at all: nothing to back up either.
        BnrDevice.container(150, "Secure Folder").isSecureFolder = true;
        // container left this folder empty, so delete succeeds and the storage folder is gone.
        new File(BackupAndRestoreConstant.BackupSourcePath).delete();
        press(AlertDialog.BUTTON_POSITIVE);
        BnrDevice.until(() -> PersonaDeviceState.removedContainers.size() == 3);
    }

    private static String read(File f) throws Exception {
        // Decodes with the platform default charset; the files hold only ASCII.
        return new String(java.nio.file.Files.readAllBytes(f.toPath()));
    }
}
