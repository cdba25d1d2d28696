/*
 * Robolectric tests of the other-security-settings screen. Each test builds the host activity,
 * takes the PreferenceFragment at android.R.id.content, and checks preference summaries, the
 * intents that clicks start, and whether reset_credentials is enabled. Device state comes from
 * PersonaDeviceState statics (container 100, "Work") and from the shadowed package manager and
 * content resolver. The tests reopen the screen after every change to that state, so each
 * assertion reflects the state present when the fragment was built.
 */
package com.sec.knox.containeragent2.ui.settings;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.PersonaDeviceState;
import android.preference.PreferenceFragment;

import com.sec.knox.containeragent2.R;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.ShadowProcess;

/** Other security settings, started as the main settings screen starts them (their host activity). */
@RunWith(RobolectricTestRunner.class)
public class KnoxSettingsOtherSecuritySettingsTest {
    /**
     * Intent action that the first test gives a handler for; the second test shows that without a
     * handler the matching entry is dropped.
     */
    private static final String USER_CREDENTIALS = "com.android.settings.USER_CREDENTIALS";
    private Application app;
    private PreferenceFragment fragment;

    @Before
    public void setUp() {
        // Android UIDs are userId * 100000 + appId, so 100 * 100000 + 10000 = 10010000 runs the
        // process as user 100, the container added next.
        ShadowProcess.setUid(100 * 100000 + 10000);
        PersonaDeviceState.addContainer(100, "Work");
        app = RuntimeEnvironment.getApplication();
    }

    /**
     * Builds a fresh activity on every call and replaces fragment, so click() and findPreference
     * act on the most recently opened screen.
     */
    private void open() {
        fragment = (PreferenceFragment) Robolectric.buildActivity(KnoxSettingsOtherSecuritySettingsActivity.class)
                .setup().get().getFragmentManager().findFragmentById(android.R.id.content);
    }

    private Intent click(String key) {
        fragment.findPreference(key).performClick(fragment.getPreferenceScreen());
        // Takes (and consumes) the next activity started through the application; null if the
        // click started nothing.
        return shadowOf(app).getNextStartedActivity();
    }

    /** The enterprise policy provider answers the policy column with the value. */
    private void policy(String uri, String column, String value) {
        // A one-row, one-column cursor registered for the exact URI, so a query on that URI sees
        // value under column.
        RoboCursor c = new RoboCursor();
        c.setColumnNames(Arrays.asList(column));
        c.setResults(new Object[][] {{value}});
        shadowOf(app.getContentResolver()).setCursor(Uri.parse(uri), c);
    }

    /**
     * Reopens first so the enabled state is recomputed from the current device fields and policy
     * cursors.
     */
    private boolean resetEnabled() {
        open();
        return fragment.findPreference("reset_credentials").isEnabled();
    }

    @Test
    public void entriesShowTheStorageTypeAndStartSettingsScreens() {
        // Registers a resolver for USER_CREDENTIALS so the user_credentials entry is kept.
        ResolveInfo ri = new ResolveInfo();
        ri.activityInfo = new ActivityInfo();
        ri.activityInfo.packageName = "com.android.settings";
        ri.activityInfo.name = "UserCredentials";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(USER_CREDENTIALS), ri);
        open();
        assertEquals(app.getString(R.string.credential_storage_type_software),
                fragment.findPreference("credential_storage_type").getSummary());
        // With the hardware keystore feature present, the reopened screen switches the summary to
        // the hardware string.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_HARDWARE_KEYSTORE, true);
        open();
        assertEquals(app.getString(R.string.credential_storage_type_hardware),
                fragment.findPreference("credential_storage_type").getSummary());
        assertEquals("com.android.settings.TRUSTED_CREDENTIALS", click("trusted_credentials").getAction());
        assertEquals(USER_CREDENTIALS, click("user_credentials").getAction());
        // device_admin targets the Settings component explicitly and passes navigation-up and
        // title extras.
        Intent admin = click("device_admin");
        assertEquals("com.android.settings.Settings$DeviceAdminSettingsActivity", admin.getComponent().getClassName());
        assertTrue(admin.getBooleanExtra(":settings:show_navigation_up", false));
        assertEquals(R.string.manage_device_admin, admin.getIntExtra(":settings:show_fragment_title_resid_knox", 0));
    }

    @Test
    public void userCredentialsGoesWhenNothingHandlesIt() {
        open();
        // No handler is registered for USER_CREDENTIALS in this test, so the entry is removed.
        assertNull(fragment.findPreference("user_credentials"));
    }

    @Test
    public void resetNeedsStoredCredentialsAndBothPolicies() {
        assertFalse(resetEnabled());
        // With these two PersonaDeviceState fields set and no policy cursors registered, reset is
        // enabled, so an unanswered policy query counts as allowed.
        PersonaDeviceState.ccmVersion = "3.0";
        PersonaDeviceState.ccmEmptyForKeyChain = false;
        assertTrue(resetEnabled());
        // Certificate removal allowed but VPN profile changes refused still disables reset; both
        // policies must answer true.
        policy("content://com.sec.knox.provider/CertificatePolicy", "isUserRemoveCertificatesAllowed", "true");
        policy("content://com.sec.knox.provider2/vpnPolicy", "isUserChangeProfilesAllowed", "false");
        assertFalse(resetEnabled());
        // Registering a cursor for the same URI replaces the earlier one.
        policy("content://com.sec.knox.provider2/vpnPolicy", "isUserChangeProfilesAllowed", "true");
        assertTrue(resetEnabled());
    }
}
