/*
 * Checks the About screen for container 100: the version line it shows, which screen each list row
 * opens, and how many rows there are when the container is not user managed. It also checks that
 * the licences screen shows its text resource. setUp keeps the container's PersonaInfo so a test
 * can set flags such as isUserManaged before start() builds the activity.
 */
package com.sec.knox.containeragent2.ui.settings;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PersonaInfo;
import android.os.PersonaDeviceState;
import android.os.PersonaManager;
import android.widget.ListView;
import android.widget.TextView;

import com.sec.knox.containeragent2.R;
import com.sec.knox.containeragent2.ui.KnoxRemoveConfirmActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowProcess;

@RunWith(RobolectricTestRunner.class)
/** The About screen and the licences screen it opens, from their manifest entries. */
public class KnoxSettingsAboutKnoxActivityTest {
    /**
     * Changed by tests before start(), since the activity is only built inside each test.
     */
    private PersonaInfo info;

    @Before
    public void setUp() {
        // Runs the process as user 100, the container added next; the uid is user id times 100000
        // plus app id 10000.
        ShadowProcess.setUid(100 * 100000 + 10000);
        info = PersonaDeviceState.addContainer(100, "Work");
    }

    private KnoxSettingsAboutKnoxActivity start() {
        return Robolectric.buildActivity(KnoxSettingsAboutKnoxActivity.class).setup().get();
    }

    /** Clicks the About row at the list position and returns the class of the screen it opens. */
    private String clickRow(KnoxSettingsAboutKnoxActivity a, int position) {
        // populateItems lays out the adapter's rows as child views, so getChildAt(position) has a
        // view to click; the result is null when the click started no activity.
        ListView list = a.findViewById(R.id.about_menu_list);
        shadowOf(list).populateItems();
        list.performItemClick(list.getChildAt(position), position, position);
        Intent next = shadowOf(a).getNextStartedActivity();
        return next == null ? null : next.getComponent().getClassName();
    }

    @Test
    public void showsVersionAndRowsOpenTheirScreens() {
        // User managed, so the list gets a fourth row at position 3 that opens the remove
        // confirmation.
        info.isUserManaged = true;
        KnoxSettingsAboutKnoxActivity a = start();
        // No containerVersion is set in this test, and the screen shows Version 2.7.
        assertEquals("Version 2.7", ((TextView) a.findViewById(R.id.current_version)).getText().toString());
        assertEquals(KnoxSettingsShowTermsAndConditionsActivity.class.getName(), clickRow(a, 1));
        assertEquals(KnoxSettingsShowOpenSourceLicensesActivity.class.getName(), clickRow(a, 2));
        assertEquals(KnoxRemoveConfirmActivity.class.getName(), clickRow(a, 3));
    }

    @Test
    public void theDevicesVersionShowsAndOnlyAUserManagedContainerCanUninstall() {
        // The 2.2.0 container version is shown with major and minor parts only, as Version 2.2.
        PersonaDeviceState.containerVersion = PersonaManager.KnoxContainerVersion.KNOX_CONTAINER_VERSION_2_2_0;
        KnoxSettingsAboutKnoxActivity a = start();
        assertEquals("Version 2.2", ((TextView) a.findViewById(R.id.current_version)).getText().toString());
        ListView list = a.findViewById(R.id.about_menu_list);
        // Without isUserManaged the list holds three rows, the last, at position 2, being the
        // licences row.
        assertEquals(3, list.getAdapter().getCount());
        shadowOf(list).populateItems();
        assertEquals("Open source licences", ((TextView) list.getChildAt(2)).getText().toString());
    }

    @Test
    public void licencesScreenShowsItsText() {
        // Built without an intent; its TextView must hold exactly the licence text resource.
        Activity a = Robolectric.buildActivity(KnoxSettingsShowOpenSourceLicensesActivity.class).setup().get();
        assertEquals(a.getString(R.string.knox_opensource_licenses_text),
                ((TextView) a.findViewById(R.id.opensource_licenses_text)).getText().toString());
    }
}
