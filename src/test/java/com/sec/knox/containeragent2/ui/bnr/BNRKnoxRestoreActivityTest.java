/*
 * Tests the restore screen of container 100 against a backup zip placed in the owner's storage.
 * Before each test, setUp gives a fresh user-managed container with empty storages, and ownerZip
 * writes the zip the screen reads. The first test taps Restore and follows the started activity
 * into the wizard. It then runs the wizard's service to state 0 and checks the unpacked files, the
 * vCard import intent, the calendar insert, the removed staging folders and the stored menu flag.
 * The second test checks that the screen starts nothing without the zip, with a zip deleted before
 * the tap, or with a container that is not user-managed.
 */
package com.sec.knox.containeragent2.ui.bnr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.sec.knox.containeragent2.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** The container restore from the owner's backup zip. */
@RunWith(RobolectricTestRunner.class)
public class BNRKnoxRestoreActivityTest {
    /**
     * One card, used both as a zip entry and as the contacts app's only contact.
     */
    private static final String VCF = "BEGIN:VCARD\nFN:Ann\nEND:VCARD\n";

    @Before
    public void setUp() {
        BnrDevice.container(100, "Work");
    }

    /** KnoxBackup_Work.zip on the owner's side, with these name/content pairs. */
    private static void ownerZip(String... entries) throws Exception {
        // The zip name carries the container name "Work", and the file sits under user 0's
        // storage.
        File zip = BnrDevice.owner("knox_backup/KnoxBackup_Work.zip");
        zip.getParentFile().mkdirs();
        try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(zip))) {
            // Entries are read in pairs (name at an even index, content after it), so the argument
            // count must be even; with an odd count the last name has no content and indexing
            // throws.
            for (int i = 0; i < entries.length; i += 2) {
                z.putNextEntry(new ZipEntry(entries[i]));
                z.write(entries[i + 1].getBytes());
                z.closeEntry();
            }
        }
    }

    private static Activity restoreScreen() {
        return Robolectric.buildActivity(BNRKnoxRestoreActivity.class,
                new Intent().putExtra("FromSetupWizard", false)).setup().get();
    }

    @Test
    public void restoreUnpacksTheOwnersZipAndHandsContactsAndCalendarToTheirApps() throws Exception {
        // Besides a plain file and the two app backups, the zip holds an entry whose name climbs
        // out of the target folder with "../".
        ownerZip("Docs/a.txt", "alpha", "knoxbackupfile/contactbackup.vcf", VCF,
                "knoxbackupfile/event.vcs", "BEGIN:VCALENDAR\nEND:VCALENDAR\n", "../evil.txt", "x");
        BnrDevice.contacts(VCF);
        // The calendar starts with 0 events, so the count checked later is exactly what the
        // restore inserted.
        BnrDevice.calendarApp(0);
        Application app = RuntimeEnvironment.getApplication();
        ComponentName importer = new ComponentName("com.android.contacts",
                "com.android.contacts.common.vcard.ImportVCardActivity");
        // Registers a vCard importer that answers ACTION_VIEW for text/x-vcard in the default
        // category, so the restore's view intent resolves to this component.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(importer);
        IntentFilter view = new IntentFilter(Intent.ACTION_VIEW, "text/x-vcard");
        view.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(importer, view);

        Activity restore = restoreScreen();
        restore.findViewById(R.id.btn_restore).performClick();
        assertTrue(restore.isFinishing());
        // Restore finishes the screen and, after its background work, starts the wizard; runWizard
        // waits until the job ends in state 0 with the service stopped.
        BNRWizardActivity w = BnrDevice.runWizard(BnrDevice.nextActivity(restore), 0);

        File ext = new File(BackupAndRestoreConstant.BackupSourcePath);
        assertEquals("alpha", new String(Files.readAllBytes(new File(ext, "Docs/a.txt").toPath())));
        // The "../" entry must not appear beside the storage folder, that is, outside the
        // extraction target.
        assertFalse(new File(ext.getParentFile(), "evil.txt").exists());
        Intent vcardImport = shadowOf(app).getNextStartedActivity();
        assertEquals(importer, vcardImport.getComponent());
        assertEquals("text/x-vcard", vcardImport.getType());
        assertTrue(vcardImport.getData().getPath().endsWith("knoxbackupfile/contactbackup.vcf"));
        // The calendar receiver adds one event per uri in the insert broadcast, so 1 means the one
        // .vcs file was handed over.
        assertEquals(1, BnrDevice.events);
        assertFalse(new File(BackupAndRestoreConstant.BackupZipFileDir).exists());
        assertFalse(new File(BackupAndRestoreConstant.BackupOtherDir).exists());
        assertTrue(w.getSharedPreferences("SHOW_RESTORE_MENU", Context.MODE_PRIVATE).getBoolean("key", false));
        // The wizard finishes on its own once the job is done.
        BnrDevice.until(w::isFinishing);
    }

    @Test
    public void nothingIsRestoredWithoutTheOwnersZipItsCopyOrAUserManagedContainer() throws Exception {
        // With no zip in the owner's storage, the screen closes as soon as it opens.
        assertTrue(restoreScreen().isFinishing());

        ownerZip("Docs/a.txt", "alpha");
        // The owner's zip is gone by the time Restore is tapped, so the copy fails.
        Activity restore = restoreScreen();
        // The zip exists when the screen opens and is removed before the tap.
        BnrDevice.owner("knox_backup/KnoxBackup_Work.zip").delete();
        restore.findViewById(R.id.btn_restore).performClick();
        assertNull(shadowOf(restore).getNextStartedActivity());
        // No activity is started and the job state stays at 0.
        assertEquals(0, BNRWizardService.getBNRState());

        ownerZip("Docs/a.txt", "alpha");
        // With the zip back but the container no longer user-managed, the screen closes at once
        // again.
        android.os.PersonaDeviceState.containers.get(100).isUserManaged = false;
        assertTrue(restoreScreen().isFinishing());
    }
}
