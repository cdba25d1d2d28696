/*
 * Checks the notification settings screen for container 100: the details switch, the lock-screen
 * switch, the secure-folder clipboard and caller-id switches, and the app-notifications row. Flips
 * write Notifications/ policies or settings and add usage bundles, and the details switch also
 * broadcasts to the owner user; lastUsage and sent read the newest of these. Which rows exist
 * depends on the container record returned by addContainer and on the container version held in
 * PersonaDeviceState.
 */
package com.sec.knox.containeragent2.ui.settings;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PersonaInfo;
import android.os.Bundle;
import android.os.PersonaDeviceState;
import android.os.PersonaManager;
import android.os.UserHandle;
import android.os.UserManager;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.SwitchPreference;
import android.provider.Settings;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowProcess;

/** Notification settings, started as the main settings screen starts them (their host activity). */
@RunWith(RobolectricTestRunner.class)
public class KnoxSettingsNotificationsTest {
    /**
     * Prefix of the broadcast actions checked here, e.g. K + "NOTIFICATION_POLICY_CHANGED".
     */
    private static final String K = "samsung.knox.intent.action.";
    /**
     * Prefix of the lines lastUsage builds, e.g. U + "SHOW_DETAILS - OFF".
     */
    private static final String U = "100 NOTIFICATIONS NOTIFICATIONS_";
    private Application app;
    private PersonaInfo info;
    private PreferenceFragment fragment;

    @Before
    public void setUp() {
        ShadowProcess.setUid(100 * 100000 + 10000);
        // Kept so a test can mark the container as a secure folder before opening the screen.
        info = PersonaDeviceState.addContainer(100, "Work");
        app = RuntimeEnvironment.getApplication();
        shadowOf((UserManager) app.getSystemService(Context.USER_SERVICE)).addUser(100, "Work", 0);
    }

    private void open() {
        fragment = (PreferenceFragment) Robolectric.buildActivity(KnoxSettingsNotificationsActivity.class)
                .setup().get().getFragmentManager().findFragmentById(android.R.id.content);
    }

    private SwitchPreference pref(String key) {
        return (SwitchPreference) fragment.findPreference(key);
    }

    private SwitchPreference flip(String key) {
        pref(key).performClick(fragment.getPreferenceScreen());
        return pref(key);
    }

    private String policy(String name) {
        return PersonaDeviceState.rcpDataPolicies.get("Notifications/" + name);
    }

    private Intent sent(String action) {
        // Scans every broadcast sent to the owner user and keeps the last one with the given
        // action; stays null when none matches.
        Intent last = null;
        for (Intent i : shadowOf(app).getBroadcastIntentsForUser(UserHandle.OWNER)) {
            if (action.equals(i.getAction())) {
                last = i;
            }
        }
        return last;
    }

    private String lastUsage() {
        // Throws when no usage bundle was recorded, since the index is then -1.
        Bundle b = PersonaDeviceState.usageBundles.get(PersonaDeviceState.usageBundles.size() - 1);
        return b.getString("persona_id") + " " + b.getString("setting_menu") + " " + b.getString("setting_submenu");
    }

    @Test
    public void detailsSwitchSetsThePolicyTellsTheOwnerAndRulesTheLockScreenSwitch() {
        open();
        SwitchPreference lock = pref("pref_hide_content_on_lockscreen");
        assertTrue(lock.isEnabled());
        // The details row starts on; turning it off sets both sanitize policies to true, forces
        // the lock-screen switch on and greys it out.
        assertFalse(flip("pref_notification_panel_perview").isChecked());
        assertEquals("true", policy("knox-sanitize-data"));
        assertEquals("true", policy("knox-sanitize-data-lockscreen"));
        assertTrue(lock.isChecked());
        assertFalse(lock.isEnabled());
        assertEquals(U + "SHOW_DETAILS - OFF", lastUsage());
        // The owner receives two broadcasts: one carrying the new policy value as a string, one
        // naming the Notifications syncer and the changed policy.
        Intent n = sent(K + "NOTIFICATION_POLICY_CHANGED");
        assertEquals(100, n.getIntExtra("personaId", -1));
        assertEquals("true", n.getStringExtra("policy"));
        Bundle b = sent(K + "RCP_POLICY_CHANGED").getBundleExtra("policyChangedBundle");
        assertEquals(100, b.getInt("personaId"));
        assertEquals(Arrays.asList("Notifications"), b.getStringArrayList("syncerList"));
        assertEquals("knox-sanitize-data", b.getString("policyName"));
        // Turning details back on clears only knox-sanitize-data and re-enables the lock-screen
        // switch, which stays ticked.
        assertTrue(flip("pref_notification_panel_perview").isChecked());
        assertEquals("false", policy("knox-sanitize-data"));
        assertTrue(lock.isEnabled() && lock.isChecked());
        assertEquals("false", sent(K + "NOTIFICATION_POLICY_CHANGED").getStringExtra("policy"));
        assertEquals(U + "SHOW_DETAILS - ON", lastUsage());
    }

    @Test
    public void lockScreenSwitchSetsItsPolicy() {
        open();
        // The lock-screen switch starts off, so the first flip turns it on and the second off.
        flip("pref_hide_content_on_lockscreen");
        assertEquals("true", policy("knox-sanitize-data-lockscreen"));
        assertEquals(U + "HIDE_CONTENT_ON_LOCK_SCREEN - ON", lastUsage());
        flip("pref_hide_content_on_lockscreen");
        assertEquals("false", policy("knox-sanitize-data-lockscreen"));
        assertEquals(U + "HIDE_CONTENT_ON_LOCK_SCREEN - OFF", lastUsage());
    }

    @Test
    public void secureFolderSwitchesCallerIdAndClipboard() {
        info.isSecureFolder = true;
        open();
        // A secure folder has no lock-screen row but does show the clipboard and caller-id rows.
        assertNull(fragment.findPreference("pref_hide_content_on_lockscreen"));
        assertTrue(flip("pref_clipboard_to_show").isChecked());
        assertTrue(PersonaDeviceState.shareClipboardToOwner);
        assertTrue(flip("pref_general_callerid_to_show").isChecked());
        // Caller id is written for user 0 under a name ending in the container name.
        assertEquals(1, Settings.System.getIntForUser(app.getContentResolver(), "caller_id_to_show_Work", 0, 0));
        assertEquals("100 SHOW_KNOX_CALLER_ID ON", lastUsage());
        flip("pref_clipboard_to_show");
        assertFalse(PersonaDeviceState.shareClipboardToOwner);
    }

    @Test
    public void appNotificationsOpensSettingsList() {
        open();
        Preference p = fragment.findPreference("pref_general_app_notifications");
        p.performClick(fragment.getPreferenceScreen());
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals("com.android.settings.Settings$NotificationAppListActivity", next.getComponent().getClassName());
        // A container that is not a secure folder shows no clipboard row.
        assertNull(fragment.findPreference("pref_clipboard_to_show"));
        // With container version 2.2.0 the reopened screen no longer offers the app-notifications
        // row.
        PersonaDeviceState.containerVersion = PersonaManager.KnoxContainerVersion.KNOX_CONTAINER_VERSION_2_2_0;
        open();
        assertNull(fragment.findPreference("pref_general_app_notifications"));
    }
}
