/*
 * Drives the container settings screen, a PreferenceFragment placed in android.R.id.content,
 * against device state held in PersonaDeviceState's static fields. It checks which preferences
 * appear for plain, user managed, Secure Folder, kiosk and lightweight containers, what each click
 * starts, and how policy, stored lock quality and trust agents change titles, summaries and
 * enabled state. open() rebuilds the activity, so a test changes state first and then opens again
 * to see the change. click() returns the next started intent, and usage logging is read from the
 * newest bundle in usageBundles; the timeout picker is also run on its own and its result fed
 * back.
 */
package com.sec.knox.containeragent2.ui.settings;

import static android.app.admin.DevicePolicyManager.*;
import static android.os.PersonaDeviceState.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.admin.*;
import android.content.*;
import android.content.pm.*;
import android.content.res.*;
import android.os.Bundle;
import android.os.UserManager;
import android.preference.*;
import android.provider.Settings;
import android.util.Xml;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.sec.knox.containeragent2.R;
import com.sec.knox.containeragent2.ui.KnoxRemoveConfirmActivity;
import com.sec.knox.containeragent2.ui.bnr.BNRKnoxRestoreActivity;
import com.sec.knox.containeragent2.ui.bnr.SecureFolderBackupDialogActivity;
import com.sec.knox.containeragent2.ui.help.KnoxHelpMainActivity;
import com.sec.knox.containeragent2.ui.settings.password.KnoxSettingsConfirmPasswordActivity;

import java.io.File;
import java.io.StringReader;
import java.lang.reflect.Proxy;
import java.util.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;
import org.xmlpull.v1.XmlPullParser;

@RunWith(RobolectricTestRunner.class)
public class KnoxSettingsActivity2Test {
    /**
     * Package of the trust agent that installTrustAgent registers; the expected settings activity
     * is this package plus .Settings.
     */
    private static final String AGENT = "com.samsung.knox.knoxtrustagent";
    private final android.app.Application app = RuntimeEnvironment.getApplication();
    private PersonaInfo info;
    /**
     * Kept so assertLockType can pause and resume the same activity instead of building a new one.
     */
    private ActivityController<KnoxSettingsActivity2> controller;
    private Activity activity;
    /**
     * Re-read after every open(), so it always belongs to the newest activity.
     */
    private PreferenceFragment f;

    @Before
    public void setUp() {
        ShadowProcess.setUid(100 * 100000 + 10000);
        info = addContainer(100, "Work");
        // policyDisablesEntries clears this along with other policy flags and then expects the
        // lock type and timeout rows disabled.
        enforceAuthForContainer = true;
    }

    private void open() {
        controller = Robolectric.buildActivity(KnoxSettingsActivity2.class, new Intent()).setup();
        activity = controller.get();
        f = (PreferenceFragment) activity.getFragmentManager().findFragmentById(android.R.id.content);
    }

    /**
     * The key doubles as the assertion message, so a failure names the preference that was wrongly
     * shown or hidden.
     */
    private void assertShown(boolean shown, String... keys) {
        for (String key : keys) {
            assertEquals(key, shown, f.findPreference(key) != null);
        }
    }

    /**
     * Walks the tree depth first, adding a group's own key before its children, so each category
     * key comes just ahead of its entries; keys is filled in place and returned.
     */
    private List<String> shownKeys(PreferenceGroup group, List<String> keys) {
        for (int n = 0; n < group.getPreferenceCount(); n++) {
            keys.add(group.getPreference(n).getKey());
            if (group.getPreference(n) instanceof PreferenceGroup) {
                shownKeys((PreferenceGroup) group.getPreference(n), keys);
            }
        }
        return keys;
    }

    /**
     * performClick needs the screen as its parent; the result is null when nothing was started,
     * and started() then fails on the null.
     */
    private Intent click(String key) {
        f.findPreference(key).performClick(f.getPreferenceScreen());
        return shadowOf(activity).getNextStartedActivity();
    }

    private String started(String key) {
        return click(key).getComponent().getClassName();
    }

    private String summary(String key) {
        return f.findPreference(key).getSummary().toString();
    }

    /**
     * Reads a field from the newest usage bundle; with no bundle logged the index is -1 and get
     * throws.
     */
    private String lastUsage(String field) {
        return usageBundles.get(usageBundles.size() - 1).getString(field);
    }

    @Test
    public void plainContainer() {
        open();
        // The title is the container name, Work, followed by settings.
        assertEquals("Work settings", activity.getActionBar().getTitle().toString());
        // The exact order of every key shown for a plain container; any extra, missing or
        // reordered entry fails here.
        assertEquals(List.of("category_security", "pref_security_locktype", "pref_samsung_timeout",
                "pref_security_other_security_settings", "pref_quickmode_change", "pref_general_launcher_type",
                "category_mamager", "pref_general_app_installation", "pref_general_data_sharing_settings",
                "pref_notifications_notifications", "pref_general_accounts", "pref_general_application_manager",
                "pref_general_datausage", "pref_general_keyboard_input_methods", "category_general",
                "pref_general_help", "pref_general_backup_uninstall", "pref_general_about_knox"),
                shownKeys(f.getPreferenceScreen(), new ArrayList<>()));

        Intent i = click("pref_security_locktype");
        assertEquals("com.android.settings.ChooseLockGeneric", i.getComponent().getClassName());
        // is_knox must be set, while isFromKnoxFinger is absent here and set in the fingerprint
        // case of lockTypeSummaryFollowsStoredLock.
        assertTrue(i.getBooleanExtra("is_knox", false));
        assertFalse(i.hasExtra("isFromKnoxFinger"));
        // The chooser gets the lock type title as a resource id through this extra.
        assertEquals(R.string.knox_security_locktype, i.getIntExtra(":settings:show_fragment_title_resid_knox", 0));
        i = click("pref_general_help");
        assertEquals(KnoxHelpMainActivity.class.getName(), i.getComponent().getClassName());
        assertTrue(i.getBooleanExtra("launched_from_menu", false));
        // Opening help logs a usage bundle whose setting_menu is HELP.
        assertEquals("HELP", lastUsage("setting_menu"));
        assertTrue(click("pref_general_accounts").getBooleanExtra(":settings:show_navigation_up", false));
        assertTrue(click("pref_general_keyboard_input_methods").getBooleanExtra("KnoxContainer", false));
        // Rows whose click is checked only by the class it starts, as pairs of key and expected
        // class name.
        String[][] entries = {
                {"pref_general_application_manager", "com.android.settings.Settings$ManageApplicationsActivity"},
                {"pref_general_datausage", "com.android.settings.Settings$DataUsageSummaryActivity"},
                {"pref_security_other_security_settings", KnoxSettingsOtherSecuritySettingsActivity.class.getName()},
                {"pref_notifications_notifications", KnoxSettingsNotificationsActivity.class.getName()},
                {"pref_general_data_sharing_settings", KnoxSettingsDataToShareActivity.class.getName()},
                {"pref_general_app_installation", KnoxSettingsAppChooserActivity.class.getName()},
                {"pref_general_launcher_type", KnoxSettingsContainerType.class.getName()},
                {"pref_general_backup_uninstall", KnoxRemoveConfirmActivity.class.getName()},
                {"pref_general_about_knox", KnoxSettingsAboutKnoxActivity.class.getName()}};
        for (String[] entry : entries) {
            assertEquals(entry[1], started(entry[0]));
        }

        // The timeout screen's choice is set in the device and shown.
        i = click("pref_samsung_timeout");
        // No timeout is stored for user 100, and the screen passes 600000 ms, ten minutes, as the
        // current value.
        assertEquals(600000L, i.getLongExtra("timeoutValue", 0));
        // The picker is built from the very intent the settings screen started, because starting
        // an activity here does not run it.
        Activity timeout = Robolectric.buildActivity(KnoxSettingsTimeoutActivity.class, i).setup().get();
        ListView list = (ListView) timeout.findViewById(R.id.timeout_list);
        assertEquals("After 5 minutes", list.getAdapter().getItem(2));
        // Picking a row finishes the picker straight away, without a done press.
        list.performItemClick(null, 2, 2);
        assertTrue(timeout.isFinishing());
        // The picker's code and result intent are delivered by hand; the settings screen then
        // stores 300000 ms, five minutes, for user 100 and updates the row summary.
        shadowOf(activity).receiveResult(i, shadowOf(timeout).getResultCode(), shadowOf(timeout).getResultIntent());
        assertEquals(Integer.valueOf(300000), securityTimeouts.get(100));
        assertEquals("After 5 minutes", summary("pref_samsung_timeout"));
        // Storing the timeout logs KNOX_TIMEOUT as the setting_menu.
        assertEquals("KNOX_TIMEOUT", lastUsage("setting_menu"));
    }

    @Test
    public void timeoutScreenKeepsToThePolicyMaximum() {
        DevicePolicyManager dpm = (DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE);
        ComponentName admin = new ComponentName("com.example.mdm", "com.example.mdm.Admin");
        shadowOf(dpm).setActiveAdmin(admin);
        // 450000 ms is 7 minutes 30 seconds, the admin maximum the picker has to respect.
        dpm.setMaximumTimeToLock(admin, 450000L);
        // The current value of 600000 ms is above that maximum.
        Intent request = new Intent().putExtra("timeoutValue", 600000L);
        Activity timeout = Robolectric.buildActivity(KnoxSettingsTimeoutActivity.class, request).setup().get();
        ListAdapter list = ((ListView) timeout.findViewById(R.id.timeout_list)).getAdapter();
        // With the cap, three rows remain: the five minute entry at position 1 and a Maximum row
        // for 450000 ms at position 2.
        assertEquals(3, list.getCount());
        assertEquals("After 5 minutes", list.getItem(1));
        assertEquals("Maximum: 7 minutes 30 seconds", list.getItem(2));
        // Done with no row picked returns the capped 450000 rather than the requested 600000.
        timeout.findViewById(R.id.menu_done).performClick();
        assertEquals(450000, shadowOf(timeout).getResultIntent().getIntExtra("timeoutValue", 0));
        // A fresh picker, so cancel is checked without the earlier done press.
        timeout = Robolectric.buildActivity(KnoxSettingsTimeoutActivity.class, request).setup().get();
        timeout.findViewById(R.id.menu_cancel).performClick();
        assertTrue(timeout.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(timeout).getResultCode());
    }

    @Test
    public void policyDisablesEntries() {
        // All policy inputs are turned off together, so this checks only their combined effect on
        // the four rows below.
        enforceAuthForContainer = false;
        moveAppsToContainerAllowed = false;
        // Sync changes are refused in both directions for contacts and calendar, keyed as provider
        // prefix plus direction name.
        for (String key : new String[] {"Contacts/", "Calendar/"}) {
            allowChangeDataSync.put(key + "knox-export-data", false);
            allowChangeDataSync.put(key + "knox-import-data", false);
        }
        open();
        for (String key : new String[] {"pref_security_locktype", "pref_samsung_timeout",
                "pref_general_app_installation", "pref_general_data_sharing_settings"}) {
            assertFalse(key, f.findPreference(key).isEnabled());
        }
    }

    @Test
    public void userManagedContainerOffersRestoreWhileABackupExists() throws Exception {
        // Without a backup zip a user managed container shows neither app installation nor
        // restore.
        info.isUserManaged = true;
        // Registers user 100 with the user manager under the container name.
        shadowOf((UserManager) app.getSystemService(Context.USER_SERVICE)).addUser(100, "Work", 0);
        open();
        assertShown(false, "pref_general_app_installation", "pref_general_restore");
        // The backup is looked up by container name under user 0's storage, so the name Work gives
        // KnoxBackup_Work.zip.
        File zip = new File(storageDir(0), "knox_backup/KnoxBackup_Work.zip");
        zip.getParentFile().mkdirs();
        zip.createNewFile();
        // Reopened so a new screen is built after the zip exists.
        open();
        Intent i = click("pref_general_restore");
        assertEquals(BNRKnoxRestoreActivity.class.getName(), i.getComponent().getClassName());
        // The default is true, so this passes only when the extra is present and false.
        assertFalse(i.getBooleanExtra("FromSetupWizard", true));
        // Saving SHOW_RESTORE_MENU as true hides restore again although the zip is still there.
        Utils.savePreference(activity, "SHOW_RESTORE_MENU", "key", true);
        open();
        assertShown(false, "pref_general_restore");
    }

    @Test
    public void secureFolderCanBeHidden() {
        info.isSecureFolder = true;
        open();
        // A Secure Folder uses the b2c title for the about row and opens a backup dialog from the
        // backup row.
        assertEquals(activity.getString(R.string.knox_general_about_knox_b2c),
                f.findPreference("pref_general_about_knox").getTitle().toString());
        assertEquals(SecureFolderBackupDialogActivity.class.getName(), started("pref_general_backup_uninstall"));
        // The floating button opens the folder container in lwc mode.
        activity.findViewById(R.id.floating_action_button).performClick();
        Intent i = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.sec.knox.foldercontainer.FolderContainer", i.getComponent().getClassName());
        assertEquals("lwc", i.getStringExtra("folderMode"));

        // Hiding the Secure Folder disables this switcher component and records the state in
        // shared preferences.
        ComponentName switcher = new ComponentName("com.sec.knox.switcher", "com.sec.knox.switcher.SwitchSfActivity");
        SwitchPreference hide = (SwitchPreference) f.findPreference("pref_hide_secure_folder");
        // Two clicks: the first hides (switch checked, component disabled, true saved), the second
        // shows again; the default given to getBoolean is the opposite of the expected value, so a
        // missing key fails.
        for (boolean hidden : new boolean[] {true, false}) {
            click("pref_hide_secure_folder");
            assertEquals(hidden, hide.isChecked());
            assertEquals(hidden ? PackageManager.COMPONENT_ENABLED_STATE_DISABLED
                    : PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                    app.getPackageManager().getComponentEnabledSetting(switcher));
            assertEquals(hidden, Utils.getSharedPreferences(activity, "STATUS_OF_HID_SECUREFOLDER", 0)
                    .getBoolean("STATUS_OF_HID_SECUREFOLDER", !hidden));
        }
    }

    @Test
    public void kioskContainer() {
        info.isKioskModeEnabled = true;
        ComponentName admin = new ComponentName("com.example.kiosk", "com.example.kiosk.Main");
        // The kiosk app is the container's proxy admin, and its package gets a launcher entry that
        // resolves to the admin class, which the launch admin row starts.
        proxyAdmins.put(100, List.of(new ProxyDeviceAdminInfo(admin)));
        ResolveInfo ri = new ResolveInfo();
        ri.activityInfo = new ActivityInfo();
        ri.activityInfo.name = admin.getClassName();
        ri.activityInfo.applicationInfo = new ApplicationInfo();
        ri.activityInfo.applicationInfo.packageName = admin.getPackageName();
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER).setPackage(admin.getPackageName()), ri);
        open();
        // A kiosk container hides these five rows and titles the keyboard row language and input.
        assertShown(false, "pref_quickmode_change", "pref_general_launcher_type", "pref_general_app_installation",
                "pref_general_data_sharing_settings", "pref_general_help");
        assertEquals(activity.getString(R.string.knox_general_language_and_input),
                f.findPreference("pref_general_keyboard_input_methods").getTitle().toString());
        assertEquals(admin, click("pref_general_app_launchadmin").getComponent());
        // Each click flips the setting, writing 1 and then 0 under the knox. prefixed system key;
        // the default of -1 fails if nothing was written.
        for (int on : new int[] {1, 0}) {
            click("power_button_instantly_locks");
            assertEquals(on, Settings.System.getInt(activity.getContentResolver(), "knox.power_button_instantly_locks", -1));
        }
    }

    @Test
    public void lightweightContainer() {
        info.isLightWeightContainer = true;
        open();
        // A lightweight container hides the mode switch and app installation rows and shows its
        // launcher type as Folder.
        assertShown(false, "pref_quickmode_change", "pref_general_app_installation");
        assertEquals("Folder", summary("pref_general_launcher_type"));
    }

    /**
     * Changes the stored quality, then pauses and resumes the same activity so the row summary and
     * the saved EXISTING_LOCK_TYPE value are refreshed on resume.
     */
    private void assertLockType(int quality, String summary, String saved) {
        lockQualities.put(100, quality);
        controller.pause().resume();
        assertEquals(summary, summary("pref_security_locktype"));
        assertEquals(saved, Utils.loadPreferenceAsString(activity, "EXISTING_LOCK_TYPE", "pref_lock_type"));
    }

    @Test
    public void lockTypeSummaryFollowsStoredLock() {
        open();
        assertLockType(PASSWORD_QUALITY_SOMETHING, "Pattern", "LOCK_TYPE_PATTERN");
        // The first refresh, to Pattern, logs no usage bundle.
        assertTrue(usageBundles.isEmpty());
        assertLockType(PASSWORD_QUALITY_NUMERIC, "PIN", "LOCK_TYPE_PIN");
        // The switch to PIN logs LOCK_TYPE with the new type as submenu.
        assertEquals("LOCK_TYPE", lastUsage("setting_menu"));
        assertEquals("LOCK_TYPE_PIN", lastUsage("setting_submenu"));
        assertLockType(PASSWORD_QUALITY_ALPHANUMERIC, "Password", "LOCK_TYPE_PASSWORD");
        fingerprintLock.add(100);
        assertLockType(PASSWORD_QUALITY_ALPHANUMERIC, "Fingerprints", "LOCK_TYPE_FINGERPRINTS");
        // With a fingerprint lock stored, the lock type click adds isFromKnoxFinger.
        assertTrue(click("pref_security_locktype").getBooleanExtra("isFromKnoxFinger", false));
        fingerprintLock.clear();
        // An unspecified quality gives an empty summary and an empty saved type.
        assertLockType(PASSWORD_QUALITY_UNSPECIFIED, "", "");
        // Of the five refreshes three logged a bundle, the first not among them.
        assertEquals(3, usageBundles.size());
    }

    @Test
    public void modeSwitchFlipsThePolicyAndTellsTheOwner() {
        open();
        SwitchPreference modeSwitch = (SwitchPreference) f.findPreference("pref_quickmode_change");
        // The switch starts checked; each click flips it and stores the new value for user 100 in
        // switchNotif.
        assertTrue(modeSwitch.isChecked());
        click("pref_quickmode_change");
        assertEquals(Boolean.FALSE, switchNotif.get(100));
        assertFalse(modeSwitch.isChecked());
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // Only the newest broadcast is checked; it carries the new value, false.
        Intent last = sent.get(sent.size() - 1);
        assertEquals("samsung.knox.intent.action.MODE_SWITCH_CHANGED", last.getAction());
        assertFalse(last.getBooleanExtra("modeSwitcherValue", true));
        click("pref_quickmode_change");
        assertEquals(Boolean.TRUE, switchNotif.get(100));
    }

    /** Installs the trust agent with its meta-data (settingsActivity ".Settings"), enabled for the container. */
    private void installTrustAgent() throws Exception {
        // The service is registered as a trust agent through its meta-data and an intent filter
        // for the trust agent service action.
        ServiceInfo service = new ServiceInfo();
        service.packageName = AGENT;
        service.name = AGENT + ".KnoxTrustAgentService";
        service.nonLocalizedLabel = "Express auth";
        service.metaData = new Bundle();
        service.metaData.putInt("android.service.trust.trustagent", 1);
        PackageInfo pkg = new PackageInfo();
        pkg.packageName = AGENT;
        pkg.applicationInfo = service.applicationInfo = new ApplicationInfo();
        pkg.applicationInfo.packageName = AGENT;
        ShadowPackageManager spm = shadowOf(app.getPackageManager());
        spm.installPackage(pkg);
        spm.addOrUpdateService(service);
        ComponentName agent = new ComponentName(AGENT, service.name);
        spm.addIntentFilterForService(agent, new IntentFilter("android.service.trust.TrustAgentService"));
        // The agent's meta-data XML, which gives settingsActivity relative to the agent package.
        XmlPullParser xml = Xml.newPullParser();
        xml.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
        xml.setInput(new StringReader("<trust-agent xmlns:android=\"http://schemas.android.com/apk/res/android\""
                + " android:settingsActivity=\".Settings\"/>"));
        // Forwards every call to the pull parser except close, which does nothing.
        XmlResourceParser parser = (XmlResourceParser) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {XmlResourceParser.class},
                (proxy, m, args) -> m.getName().equals("close") ? null : m.invoke(xml, args));
        Resources res = app.getResources();
        // Any getXml call on the agent's resources returns this single parser, whatever the id.
        ShadowPackageManager.resources.put(AGENT, new Resources(res.getAssets(), res.getDisplayMetrics(),
                res.getConfiguration()) {
            @Override
            public XmlResourceParser getXml(int id) {
                return parser;
            }
        });
        // Enables the agent for user 100 and stores a numeric PIN, which express auth asks to
        // confirm.
        enabledTrustAgents.put(100, List.of(agent));
        lockQualities.put(100, PASSWORD_QUALITY_NUMERIC);
        lockPasswords.put(100, "1234");
    }

    @Test
    public void expressAuthOpensTheAgentSettingsAfterConfirmation() throws Exception {
        installTrustAgent();
        open();
        assertEquals("Express auth", f.findPreference("pref_express_auth").getTitle().toString());
        // The row takes its title from the agent's label and reads Off.
        assertEquals("Off", summary("pref_express_auth"));
        Intent confirm = click("pref_express_auth");
        assertEquals(KnoxSettingsConfirmPasswordActivity.class.getName(), confirm.getComponent().getClassName());
        // A cancelled confirmation starts nothing.
        shadowOf(activity).receiveResult(confirm, Activity.RESULT_CANCELED, null);
        assertNull(shadowOf(activity).getNextStartedActivity());
        confirm = click("pref_express_auth");
        // After RESULT_OK the agent's settings activity opens, its relative name .Settings
        // resolved against AGENT.
        shadowOf(activity).receiveResult(confirm, Activity.RESULT_OK, new Intent().putExtra("password", "1234"));
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(new ComponentName(AGENT, AGENT + ".Settings"), settings.getComponent());
        assertEquals(Intent.ACTION_MAIN, settings.getAction());
    }
}
