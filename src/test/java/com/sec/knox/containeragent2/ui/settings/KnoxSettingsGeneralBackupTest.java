/*
 * Opens the general backup screen for container 100 and checks that its back-up-now row shows the
 * last backup date kept in shared preferences and starts the backup activity with global_settings
 * set to false.
 */
package com.sec.knox.containeragent2.ui.settings;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.PersonaDeviceState;
import android.preference.Preference;
import android.preference.PreferenceFragment;

import com.sec.knox.containeragent2.ui.bnr.BNRKnoxBackupActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowProcess;

/** General backup, started as the main settings screen starts it (its host activity). */
@RunWith(RobolectricTestRunner.class)
public class KnoxSettingsGeneralBackupTest {

    @Test
    public void backUpNowStartsTheContainerBackupAndTheSummaryShowsTheLastDate() {
        ShadowProcess.setUid(100 * 100000 + 10000);
        PersonaDeviceState.addContainer(100, "Work");
        Application app = RuntimeEnvironment.getApplication();
        // commit writes synchronously, so the value is stored before the screen reads it for the
        // summary.
        app.getSharedPreferences("BackupFile_Date", Context.MODE_PRIVATE).edit()
                .putString("backup_date", "2016/05/04").commit();
        PreferenceFragment f = (PreferenceFragment) Robolectric.buildActivity(KnoxSettingsGeneralBackupActivity.class)
                .setup().get().getFragmentManager().findFragmentById(android.R.id.content);
        Preference now = f.findPreference("pref_add_general_backup_now");
        // The summary is the fixed text "Last backup: " followed by the stored string exactly as
        // saved.
        assertEquals("Last backup: 2016/05/04", now.getSummary().toString());
        now.performClick(f.getPreferenceScreen());
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(BNRKnoxBackupActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.hasExtra("global_settings"));
        // With a default of true, this check also fails when the extra is absent.
        assertFalse(next.getBooleanExtra("global_settings", true));
    }
}
