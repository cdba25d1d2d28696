/*
 * Runs the container backup screen and the backup-now dialog for container 100, named "Work". A
 * backup starts the wizard for KnoxBackup_Work.zip. The wizard leaves a zip of the container's
 * files, contacts and calendar in the owner's knox_backup folder and removes its working folder.
 * In settings mode (global_settings true), an existing zip is flagged for replacement, Skip
 * returns OK without a backup, and the wizard's OK is passed back as the screen's result. Leaving
 * during the storage check, too little free space and two existing backups each keep the wizard
 * from starting.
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
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.sec.knox.containeragent2.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * The container backup, as settings and KnoxRemoveConfirmActivity start it, and the backup-now
 * dialog.
 */
@RunWith(RobolectricTestRunner.class)
public class BNRKnoxBackupActivityTest {
    /**
     * Two one-card vCards; the contacts backup is expected to hold both, joined end to end in this
     * order.
     */
    private static final String ANN = "BEGIN:VCARD\nFN:Ann\nEND:VCARD\n";
    private static final String BOB = "BEGIN:VCARD\nFN:Bob\nEND:VCARD\n";

    @Before
    public void setUp() {
        BnrDevice.container(100, "Work");
    }

    /**
     * global_settings true is how the remove-confirm flow opens this screen and false is how the
     * settings entry opens it; it changes the cancel button's label and the result returned.
     */
    private static Activity backupScreen(boolean globalSettings) {
        return Robolectric.buildActivity(BNRKnoxBackupActivity.class,
                new Intent().putExtra("global_settings", globalSettings)).setup().get();
    }

    @Test
    public void okBacksUpContactsCalendarAndFilesIntoTheOwnersZip() throws Exception {
        BnrDevice.write("Docs/a.txt", "alpha");
        BnrDevice.write("Docs/b.txt", "beta");
        BnrDevice.contacts(ANN, BOB);
        BnrDevice.calendarApp(1);

        Activity backup = backupScreen(false);
        backup.findViewById(R.id.btn_ok).performClick();
        Intent wizard = BnrDevice.nextActivity(backup);
        // The zip name carries the container's name, "Work".
        assertEquals("KnoxBackup_Work.zip", wizard.getStringExtra("filename"));
        BNRWizardActivity w = BnrDevice.runWizard(wizard, 3);

        assertEquals(100, ((ProgressBar) w.findViewById(R.id.bnrprogressBarInstall)).getProgress());
        assertEquals(View.VISIBLE, w.findViewById(R.id.btn_ok).getVisibility());
        assertNotNull(w.getSharedPreferences("BackupFile_Date", Context.MODE_PRIVATE)
                .getString("backup_date", null));
        // The working folder used while the backup is built is gone once the wizard ends.
        assertFalse(new File(BackupAndRestoreConstant.BackupZipFileDir).exists());
        try (ZipFile zip = new ZipFile(BnrDevice.owner("knox_backup/KnoxBackup_Work.zip"))) {
            Set<String> names = new HashSet<>();
            for (ZipEntry e : java.util.Collections.list(zip.entries())) {
                names.add(e.getName());
            }
            assertTrue(names.toString(), names.containsAll(Set.of("Docs/a.txt", "Docs/b.txt",
                    "knoxbackupfile/contactbackup.vcf", "knoxbackupfile/event.vcs")));
            ZipEntry vcf = zip.getEntry("knoxbackupfile/contactbackup.vcf");
            // The vcf read back must equal ANN + BOB byte for byte.
            assertEquals(ANN + BOB, new String(zip.getInputStream(vcf).readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    @Test
    public void backupBeforeUninstallReplacesTheOldZipAndReturnsOk() throws Exception {
        BnrDevice.owner("knox_backup").mkdirs();
        BnrDevice.owner("knox_backup/KnoxBackup_Work.zip").createNewFile();
        BnrDevice.write("Docs/a.txt", "alpha");
        Activity backup = backupScreen(true);
        // The empty zip created above is what makes the replace notice visible.
        assertEquals(View.VISIBLE, backup.findViewById(R.id.knox_replace_text).getVisibility());
        backup.findViewById(R.id.btn_ok).performClick();
        Intent wizard = BnrDevice.nextActivity(backup);
        BNRWizardActivity w = BnrDevice.runWizard(wizard, 3);

        w.findViewById(R.id.btn_ok).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(w).getResultCode());
        // 0 is the state the wizard service reports when no backup runs, as the back-press test
        // also checks.
        assertEquals(0, BNRWizardService.getBNRState());
        // The wizard's OK, passed back to the backup screen, makes that screen finish with OK in
        // turn.
        shadowOf(backup).receiveResult(wizard, Activity.RESULT_OK, null);
        assertTrue(backup.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(backup).getResultCode());
        try (ZipFile zip = new ZipFile(BnrDevice.owner("knox_backup/KnoxBackup_Work.zip"))) {
            assertNotNull(zip.getEntry("Docs/a.txt"));
        }
    }

    @Test
    public void skipReturnsOkWithoutBackup() {
        Activity backup = backupScreen(true);
        assertEquals("Skip", ((TextView) backup.findViewById(R.id.btn_cancel_text)).getText().toString());
        backup.findViewById(R.id.btn_cancel).performClick();
        assertTrue(backup.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(backup).getResultCode());
        assertNull(shadowOf(backup).getNextStartedActivity());
    }

    @Test
    public void backWhileTheStorageCheckRunsStartsNoWizard() throws Exception {
        ActivityController<BNRKnoxBackupActivity> screen = Robolectric.buildActivity(BNRKnoxBackupActivity.class,
                new Intent().putExtra("global_settings", false)).setup();
        screen.get().findViewById(R.id.btn_ok).performClick();
        screen.get().onBackPressed();
        // Destroys the screen before the check ends; the sleep and idle then give the check time
        // to finish and post whatever it would, and still no wizard may start.
        screen.pause().stop().destroy();
        Thread.sleep(500);
        ShadowLooper.idleMainLooper();
        assertNull(shadowOf(screen.get()).getNextStartedActivity());
        assertEquals(0, BNRWizardService.getBNRState());
    }

    @Test
    public void tooLittleFreeSpaceShowsTheDialogInsteadOfTheWizard() throws Exception {
        // A sparse file counts 8 TB of data to back up.
        File big = BnrDevice.write("big.bin", "");
        try (RandomAccessFile f = new RandomAccessFile(big, "rw")) {
            // 1L << 43 bytes is 8 TB, which is 1 << 23 = 8388608 MB.
            f.setLength(1L << 43);
        }
        Activity backup = backupScreen(false);
        backup.findViewById(R.id.btn_ok).performClick();
        BnrDevice.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        // Deleted as soon as the dialog appears, so the 8 TB file does not outlast the test.
        big.delete();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(dialog).getMessage().toString()
                .contains("Needed: " + (int) ((1L << 23) * 1.3 + 30) + " MB"));
        assertNull(shadowOf(backup).getNextStartedActivity());
        // The dialog's neutral button closes the screen without a backup.
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(backup.isFinishing());
    }

    @Test
    public void backupNowDialogStartsTheBackupUnlessTwoBackupsExist() throws Exception {
        Activity dialogScreen = Robolectric.buildActivity(BackupDialogActivity.class).setup().get();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        Intent started = shadowOf(dialogScreen).getNextStartedActivity();
        assertEquals(BNRKnoxBackupActivity.class.getName(), started.getComponent().getClassName());
        // The dialog opens the backup in its settings-entry mode, not the one the remove-confirm
        // flow uses.
        assertFalse(started.getBooleanExtra("global_settings", true));

        BnrDevice.owner("knox_backup").mkdirs();
        BnrDevice.owner("knox_backup/KnoxBackup_Work.zip").createNewFile();
        BnrDevice.owner("knox_backup/KnoxBackup_Home.zip").createNewFile();
        dialogScreen = Robolectric.buildActivity(BackupDialogActivity.class).setup().get();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // With two backups already present, the dialog shows its second message and its positive
        // button starts nothing.
        assertEquals(dialogScreen.getString(R.string.bnr_knox_backup_popup_text2),
                shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertNull(shadowOf(dialogScreen).getNextStartedActivity());
    }
}
