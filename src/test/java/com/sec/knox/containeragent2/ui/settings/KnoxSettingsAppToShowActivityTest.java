/*
 * Drives the shortcut-visibility screen as container user 100 and checks that its checkboxes
 * switch the call and message shortcut activities on and off. setUp registers the container, makes
 * the process run as that user and registers both activities with the package manager. open builds
 * a fresh screen, click toggles one row and returns it, and lastBroadcast reads what the toggle
 * announced. Reopening after a toggle shows that a new screen takes its state from what the
 * previous one stored.
 */
package com.sec.knox.containeragent2.ui.settings;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.PersonaDeviceState;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceFragment;
import android.telephony.TelephonyManager;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowProcess;

/** The Phone / Messages shortcuts to show, from the screen's manifest entry. */
@RunWith(RobolectricTestRunner.class)
public class KnoxSettingsAppToShowActivityTest {
    private static final ComponentName CALL =
            new ComponentName("com.sec.knox.shortcutsms", "com.sec.knox.shortcutsms.CallMainActivity");
    private static final ComponentName SMS =
            new ComponentName("com.sec.knox.shortcutsms", "com.sec.knox.shortcutsms.MainActivity");
    private Application app;
    private PackageManager pm;
    private PreferenceFragment fragment;

    @Before
    public void setUp() {
        // Android derives the user from uid / 100000, so 100 * 100000 + 10000 = 10010000 puts the
        // process in user 100 with app id 10000, matching the container added next.
        ShadowProcess.setUid(100 * 100000 + 10000);
        PersonaDeviceState.addContainer(100, "Work");
        app = RuntimeEnvironment.getApplication();
        pm = app.getPackageManager();
        // Both activities must exist in the package manager for their enabled settings to be
        // written and read; SMS is added so the test can show it stays untouched.
        shadowOf(pm).addActivityIfNotPresent(CALL);
        shadowOf(pm).addActivityIfNotPresent(SMS);
    }

    private void open() {
        fragment = (PreferenceFragment) Robolectric.buildActivity(KnoxSettingsAppToShowActivity.class)
                .setup().get().getFragmentManager().findFragmentById(android.R.id.content);
    }

    private CheckBoxPreference click(String key) {
        CheckBoxPreference p = (CheckBoxPreference) fragment.findPreference(key);
        p.performClick(fragment.getPreferenceScreen());
        return p;
    }

    private Intent lastBroadcast() {
        List<Intent> l = shadowOf(app).getBroadcastIntents();
        // Throws when nothing was broadcast, since l.size() - 1 is then -1.
        return l.get(l.size() - 1);
    }

    @Test
    public void untickingPhoneDisablesItsShortcutAndTickingEnablesIt() {
        open();
        // The phone row starts ticked, so one click unticks it; SMS still reports DEFAULT because
        // only the clicked row's component is written.
        assertFalse(click("pref_showingoption_phone").isChecked());
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, pm.getComponentEnabledSetting(CALL));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DEFAULT, pm.getComponentEnabledSetting(SMS));
        Intent changed = lastBroadcast();
        assertEquals(Intent.ACTION_PACKAGE_CHANGED, changed.getAction());
        assertEquals("package:com.sec.knox.shortcutsms", changed.getDataString());
        assertEquals(100, changed.getIntExtra(Intent.EXTRA_USER_HANDLE, -1));
        // A new activity must show the row unticked for this click to tick it, which sets the call
        // shortcut to ENABLED rather than back to DEFAULT.
        open();
        assertTrue(click("pref_showingoption_phone").isChecked());
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, pm.getComponentEnabledSetting(CALL));
    }

    @Test
    public void withoutVoiceCapabilityThePhoneRowIsGone() {
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setVoiceCapable(false);
        open();
        // Without voice capability the phone row is never added, while the messages row still
        // appears ticked.
        assertNull(fragment.findPreference("pref_showingoption_phone"));
        assertTrue(((CheckBoxPreference) fragment.findPreference("pref_showingoption_messages")).isChecked());
    }
}
