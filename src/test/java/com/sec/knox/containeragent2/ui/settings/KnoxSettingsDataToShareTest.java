/*
 * Checks the data-sharing screen's four contacts and calendar switches and its caller-id switch
 * for container 100. Flips write the matching policies and usage bundles, and pausing the activity
 * sends one broadcast naming only the kinds whose state ended up changed, so the tests drive pause
 * and resume through a kept ActivityController. Policies and usage bundles are read from
 * PersonaDeviceState's static fields, and broadcasts from the application shadow filtered by
 * action.
 */
package com.sec.knox.containeragent2.ui.settings;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.PersonaDeviceState;
import android.os.UserManager;
import android.preference.PreferenceFragment;
import android.preference.SwitchPreference;
import android.provider.Settings;

import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowProcess;

/** Data to share, started as the main settings screen starts it (its host activity). */
@RunWith(RobolectricTestRunner.class)
public class KnoxSettingsDataToShareTest {
    /**
     * sent() counts only broadcasts with this action.
     */
    private static final String ACTION = "samsung.knox.intent.action.RCP_POLICY_CHANGED";
    private Application app;
    private ActivityController<KnoxSettingsDataToShareActivity> controller;
    private PreferenceFragment fragment;

    @Before
    public void setUp() {
        ShadowProcess.setUid(100 * 100000 + 10000);
        PersonaDeviceState.addContainer(100, "Work");
        app = RuntimeEnvironment.getApplication();
        shadowOf((UserManager) app.getSystemService(Context.USER_SERVICE)).addUser(100, "Work", 0);
    }

    private void open() {
        // The controller is kept so tests can pause and resume the same activity instance.
        controller = Robolectric.buildActivity(KnoxSettingsDataToShareActivity.class).setup();
        fragment = (PreferenceFragment) controller.get().getFragmentManager()
                .findFragmentById(android.R.id.content);
    }

    private SwitchPreference flip(String key) {
        SwitchPreference p = (SwitchPreference) fragment.findPreference(key);
        p.performClick(fragment.getPreferenceScreen());
        return p;
    }

    private void assertPolicies(String value) {
        // Both directions are checked for each kind, e.g. Contacts/knox-export-data and
        // Contacts/knox-import-data must both equal value.
        for (String a : new String[] {"Contacts/", "Calendar/"}) {
            assertEquals(value, PersonaDeviceState.rcpDataPolicies.get(a + "knox-export-data"));
            assertEquals(value, PersonaDeviceState.rcpDataPolicies.get(a + "knox-import-data"));
        }
    }

    private List<String> usage() {
        List<String> l = new ArrayList<>();
        for (Bundle b : PersonaDeviceState.usageBundles) {
            // Joins a bundle as id, menu and submenu, e.g. "100 SHARE_CONTACTS_AND_CALENDARS
            // SHARE_DATA_CONTACTS_EXPORT_TO_PERSONAL-ON".
            l.add(b.getString("persona_id") + " " + b.getString("setting_menu") + " " + b.getString("setting_submenu"));
        }
        return l;
    }

    private List<Intent> sent() {
        List<Intent> l = new ArrayList<>();
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            if (ACTION.equals(i.getAction())) {
                l.add(i);
            }
        }
        return l;
    }

    private void flipAllAndLeave() {
        // The key order fixes the usage order: container contacts and calendar (export to
        // personal) first, then personal contacts and calendar (import to the container).
        for (String k : new String[] {"knox_contacts", "knox_calendar", "personal_contacts", "personalcalendar"}) {
            flip("pref_showingoption_" + k);
        }
        // Pausing is what sends the change broadcast for this visit.
        controller.pause();
    }

    @Test
    public void eachSwitchSetsItsPolicyAndLeavingTellsTheChanges() {
        open();
        flipAllAndLeave();
        assertPolicies("true");
        String u = "100 SHARE_CONTACTS_AND_CALENDARS SHARE_DATA_";
        assertEquals(Arrays.asList(u + "CONTACTS_EXPORT_TO_PERSONAL-ON", u + "CALENDARS_EXPORT_TO_PERSONAL-ON",
                u + "CONTACTS_IMPORT_TO_KNOX-ON", u + "CALENDARS_IMPORT_TO_KNOX-ON"), usage());
        // All four changes go out in a single broadcast carrying an import bundle and an export
        // bundle, each listing Contacts before Calendar.
        assertEquals(1, sent().size());
        Bundle imp = sent().get(0).getBundleExtra("policyChangedBundle");
        Bundle exp = sent().get(0).getBundleExtra("policyChangedBundleExport");
        assertEquals(100, imp.getInt("personaId"));
        assertEquals("knox-import-data", imp.getString("policyName"));
        assertEquals(Arrays.asList("Contacts", "Calendar"), imp.getStringArrayList("syncerList"));
        assertEquals("knox-export-data", exp.getString("policyName"));
        assertEquals(Arrays.asList("Contacts", "Calendar"), exp.getStringArrayList("syncerList"));
        // Resuming and flipping all four again turns them off; usage then holds eight entries,
        // index 7 being the last flip, and a second broadcast follows.
        controller.resume();
        flipAllAndLeave();
        assertPolicies("false");
        assertEquals(u + "CALENDARS_IMPORT_TO_KNOX-OFF", usage().get(7));
        assertEquals(2, sent().size());
    }

    @Test
    public void onlyTheChangedKindIsToldAndASwitchFlippedTwiceTellsNothing() {
        open();
        flip("pref_showingoption_personalcalendar");
        flip("pref_showingoption_knox_contacts");
        // Flipping container contacts twice returns it to its starting state, so it drops out of
        // the broadcast and no export bundle is attached.
        flip("pref_showingoption_knox_contacts");
        controller.pause();
        Intent i = sent().get(0);
        assertEquals(Arrays.asList("Calendar"), i.getBundleExtra("policyChangedBundle").getStringArrayList("syncerList"));
        assertNull(i.getBundleExtra("policyChangedBundleExport"));
        controller.resume();
        // A switch that ends where it started on this visit sends nothing, so the count stays at
        // one.
        flip("pref_showingoption_personalcalendar");
        flip("pref_showingoption_personalcalendar");
        controller.pause();
        assertEquals(1, sent().size());
    }

    @Test
    public void callerIdIsWrittenForTheOwnerAndStaysOffWhileContactsAreExported() {
        open();
        SwitchPreference caller = flip("pref_general_callerid_to_show");
        assertTrue(caller.isChecked());
        // The value is written to system settings for user 0, the owner, under a name ending in
        // the container name Work.
        assertEquals(1, Settings.System.getIntForUser(app.getContentResolver(), "caller_id_to_show_Work", 0, 0));
        assertEquals("100 SHOW_KNOX_CALLER_ID ON", usage().get(0));
        flip("pref_showingoption_knox_contacts");
        // With contacts exported, the caller-id switch is shown greyed out and unticked after a
        // pause and resume.
        controller.pause().resume();
        assertFalse(caller.isEnabled());
        assertFalse(caller.isChecked());
    }
}
