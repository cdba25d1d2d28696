package com.sec.knox.containeragent2.ui.settings;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.os.Bundle;
import android.util.Xml;
import android.content.pm.PersonaInfo;
import android.os.PersonaDeviceState;
import android.os.UserManager;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.SwitchPreference;
import android.provider.Settings;

import com.sec.knox.containeragent2.R;
import com.sec.knox.containeragent2.ui.KnoxRemoveConfirmActivity;
import com.sec.knox.containeragent2.ui.bnr.BNRKnoxRestoreActivity;
import com.sec.knox.containeragent2.ui.bnr.SecureFolderBackupDialogActivity;
import com.sec.knox.containeragent2.ui.help.KnoxHelpMainActivity;
import com.sec.knox.containeragent2.ui.settings.password.KnoxSettingsConfirmPasswordActivity;

import java.io.File;
import java.io.StringReader;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowProcess;
import org.xmlpull.v1.XmlPullParser;

@RunWith(RobolectricTestRunner.class)
public class KnoxSettingsActivity2Test {
    private static final String TRUST_AGENT_PACKAGE = "com.samsung.knox.knoxtrustagent";
    private PersonaInfo info;
    private Activity activity;
    private PreferenceFragment f;

    @Before
    public void setUp() {
        ShadowProcess.setUid(100 * 100000 + 10000);
        info = PersonaDeviceState.addContainer(100, "Work");
        PersonaDeviceState.enforceAuthForContainer = true;
    }

    private ActivityController<KnoxSettingsActivity2> controller;

    private void open() {
        controller = Robolectric.buildActivity(KnoxSettingsActivity2.class, new Intent()).setup();
        activity = controller.get();
        f = (PreferenceFragment) activity.getFragmentManager().findFragmentById(android.R.id.content);
    }

    private void assertShown(boolean shown, String... keys) {
        for (String key : keys) {
            assertEquals(key, shown, f.findPreference(key) != null);
        }
    }

    private Intent click(String key) {
        Preference p = f.findPreference(key);
        p.performClick(f.getPreferenceScreen());
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void plainContainer() {
        open();
        assertEquals("Work settings", activity.getActionBar().getTitle().toString());
        assertShown(true, "pref_security_locktype", "pref_samsung_timeout", "pref_security_other_security_settings",
                "pref_quickmode_change", "pref_general_launcher_type", "pref_general_app_installation",
                "pref_general_data_sharing_settings", "pref_notifications_notifications", "pref_general_accounts",
                "pref_general_help", "pref_general_backup_uninstall", "pref_general_about_knox");
        assertShown(false, "pref_fingerprint_supplement", "power_button_instantly_locks", "pref_express_auth",
                "pref_hide_secure_folder", "pref_general_callerid_to_show", "pref_general_apps_to_show",
                "pref_general_backup", "pref_general_restore", "pref_general_app_launchadmin",
                "pref_general_myknox_feedback", "pref_general_backup_and_restore");
        assertTrue(f.findPreference("pref_security_locktype").isEnabled());

        Intent i = click("pref_security_locktype");
        assertEquals("com.android.settings.ChooseLockGeneric", i.getComponent().getClassName());
        assertTrue(i.getBooleanExtra("is_knox", false));
        assertEquals(R.string.knox_security_locktype, i.getIntExtra(":settings:show_fragment_title_resid_knox", 0));
        i = click("pref_samsung_timeout");
        assertEquals(KnoxSettingsTimeoutActivity.class.getName(), i.getComponent().getClassName());
        assertEquals(600000L, i.getLongExtra("timeoutValue", 0));
        assertEquals(KnoxSettingsOtherSecuritySettingsActivity.class.getName(),
                click("pref_security_other_security_settings").getComponent().getClassName());
        assertEquals(KnoxSettingsAppChooserActivity.class.getName(),
                click("pref_general_app_installation").getComponent().getClassName());
        i = click("pref_general_accounts");
        assertEquals("com.android.settings.Settings$AccountSettingsActivity", i.getComponent().getClassName());
        assertTrue(i.getBooleanExtra(":settings:show_navigation_up", false));
        assertEquals(KnoxSettingsContainerType.class.getName(),
                click("pref_general_launcher_type").getComponent().getClassName());
        assertEquals(KnoxRemoveConfirmActivity.class.getName(),
                click("pref_general_backup_uninstall").getComponent().getClassName());
        i = click("pref_general_help");
        assertEquals(KnoxHelpMainActivity.class.getName(), i.getComponent().getClassName());
        assertTrue(i.getBooleanExtra("launched_from_menu", false));
        assertEquals("HELP", PersonaDeviceState.usageBundles.get(PersonaDeviceState.usageBundles.size() - 1)
                .getString("setting_menu"));
    }

    @Test
    public void policyDisablesEntries() {
        PersonaDeviceState.enforceAuthForContainer = false;
        PersonaDeviceState.moveAppsToContainerAllowed = false;
        for (String key : new String[] {"Contacts/knox-export-data", "Calendar/knox-export-data",
                "Contacts/knox-import-data", "Calendar/knox-import-data"}) {
            PersonaDeviceState.allowChangeDataSync.put(key, false);
        }
        open();
        assertFalse(f.findPreference("pref_security_locktype").isEnabled());
        assertFalse(f.findPreference("pref_samsung_timeout").isEnabled());
        assertFalse(f.findPreference("pref_general_app_installation").isEnabled());
        assertFalse(f.findPreference("pref_general_data_sharing_settings").isEnabled());
    }

    @Test
    public void userManagedContainer() throws Exception {
        info.isUserManaged = true;
        shadowOf((UserManager) RuntimeEnvironment.getApplication().getSystemService(Context.USER_SERVICE))
                .addUser(100, "Work", 0);
        open();
        assertShown(false, "pref_general_app_installation", "pref_general_restore");
        File zip = new File(PersonaDeviceState.storageDir(0), "knox_backup/KnoxBackup_Work.zip");
        zip.getParentFile().mkdirs();
        zip.createNewFile();
        open();
        Intent i = click("pref_general_restore");
        assertEquals(BNRKnoxRestoreActivity.class.getName(), i.getComponent().getClassName());
        assertFalse(i.getBooleanExtra("FromSetupWizard", true));
        Utils.savePreference(activity, "SHOW_RESTORE_MENU", "key", true);
        open();
        assertShown(false, "pref_general_restore");
    }

    @Test
    public void secureFolder() {
        info.isSecureFolder = true;
        open();
        assertShown(true, "pref_hide_secure_folder");
        assertEquals(activity.getString(R.string.knox_general_about_knox_b2c),
                f.findPreference("pref_general_about_knox").getTitle().toString());
        assertEquals(SecureFolderBackupDialogActivity.class.getName(),
                click("pref_general_backup_uninstall").getComponent().getClassName());
        activity.findViewById(R.id.floating_action_button).performClick();
        Intent i = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.sec.knox.foldercontainer.FolderContainer", i.getComponent().getClassName());
        assertEquals("lwc", i.getStringExtra("folderMode"));
    }

    @Test
    public void kioskContainer() {
        info.isKioskModeEnabled = true;
        open();
        assertShown(true, "power_button_instantly_locks", "pref_general_app_launchadmin");
        assertShown(false, "pref_quickmode_change", "pref_general_launcher_type", "pref_general_app_installation",
                "pref_general_data_sharing_settings", "pref_general_help");
        assertEquals(activity.getString(R.string.knox_general_language_and_input),
                f.findPreference("pref_general_keyboard_input_methods").getTitle().toString());
    }

    @Test
    public void lightweightContainer() {
        info.isLightWeightContainer = true;
        open();
        assertShown(false, "pref_quickmode_change", "pref_general_app_installation");
        assertShown(true, "pref_general_launcher_type");
        assertEquals("Folder", f.findPreference("pref_general_launcher_type").getSummary().toString());
    }

    private String lockSummaryAfterResume() {
        controller.pause().resume();
        return f.findPreference("pref_security_locktype").getSummary().toString();
    }

    private String savedLockType() {
        return Utils.loadPreferenceAsString(activity, "EXISTING_LOCK_TYPE", "pref_lock_type");
    }

    @Test
    public void lockTypeSummaryFollowsStoredLock() {
        PersonaDeviceState.lockQualities.put(100, DevicePolicyManager.PASSWORD_QUALITY_SOMETHING);
        open();
        assertEquals("Pattern", f.findPreference("pref_security_locktype").getSummary().toString());
        assertEquals("LOCK_TYPE_PATTERN", savedLockType());
        assertTrue(PersonaDeviceState.usageBundles.isEmpty());

        PersonaDeviceState.lockQualities.put(100, DevicePolicyManager.PASSWORD_QUALITY_NUMERIC);
        assertEquals("PIN", lockSummaryAfterResume());
        assertEquals("LOCK_TYPE_PIN", savedLockType());
        assertEquals("LOCK_TYPE_PIN", PersonaDeviceState.usageBundles.get(0).getString("setting_submenu"));
        assertEquals("LOCK_TYPE", PersonaDeviceState.usageBundles.get(0).getString("setting_menu"));

        PersonaDeviceState.lockQualities.put(100, DevicePolicyManager.PASSWORD_QUALITY_ALPHANUMERIC);
        assertEquals("Password", lockSummaryAfterResume());
        assertEquals("LOCK_TYPE_PASSWORD", savedLockType());

        PersonaDeviceState.fingerprintLock.add(100);
        assertEquals("Fingerprints", lockSummaryAfterResume());
        assertEquals("LOCK_TYPE_FINGERPRINTS", savedLockType());

        PersonaDeviceState.fingerprintLock.clear();
        PersonaDeviceState.lockQualities.put(100, DevicePolicyManager.PASSWORD_QUALITY_UNSPECIFIED);
        assertEquals("", lockSummaryAfterResume());
        assertEquals("", savedLockType());
        assertEquals(3, PersonaDeviceState.usageBundles.size());
    }

    @Test
    public void lockTypeEntryPassesFingerprintFlag() {
        PersonaDeviceState.fingerprintLock.add(100);
        open();
        assertTrue(click("pref_security_locktype").getBooleanExtra("isFromKnoxFinger", false));
    }

    @Test
    public void timeoutResultIsSetInTheDevice() {
        open();
        Intent request = click("pref_samsung_timeout");
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent().putExtra("timeoutValue", 300000));
        assertEquals(Integer.valueOf(300000), PersonaDeviceState.securityTimeouts.get(100));
        assertEquals("After 5 minutes", f.findPreference("pref_samsung_timeout").getSummary().toString());
        assertEquals("KNOX_TIMEOUT", PersonaDeviceState.usageBundles.get(0).getString("setting_menu"));
    }

    @Test
    public void powerButtonSwitchWritesTheSetting() {
        info.isKioskModeEnabled = true;
        open();
        click("power_button_instantly_locks");
        assertEquals(1, Settings.System.getInt(activity.getContentResolver(), "knox.power_button_instantly_locks", -1));
        click("power_button_instantly_locks");
        assertEquals(0, Settings.System.getInt(activity.getContentResolver(), "knox.power_button_instantly_locks", -1));
    }

    @Test
    public void modeSwitchFlipsThePolicyAndTellsTheOwner() {
        open();
        SwitchPreference modeSwitch = (SwitchPreference) f.findPreference("pref_quickmode_change");
        assertTrue(modeSwitch.isChecked());
        click("pref_quickmode_change");
        assertEquals(Boolean.FALSE, PersonaDeviceState.switchNotif.get(100));
        assertFalse(modeSwitch.isChecked());
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        Intent last = sent.get(sent.size() - 1);
        assertEquals("samsung.knox.intent.action.MODE_SWITCH_CHANGED", last.getAction());
        assertFalse(last.getBooleanExtra("modeSwitcherValue", true));
        click("pref_quickmode_change");
        assertEquals(Boolean.TRUE, PersonaDeviceState.switchNotif.get(100));
    }

    @Test
    public void hidingTheSecureFolderDisablesItsSwitcher() {
        info.isSecureFolder = true;
        open();
        ComponentName switcher = new ComponentName("com.sec.knox.switcher", "com.sec.knox.switcher.SwitchSfActivity");
        PackageManager pm = activity.getPackageManager();
        SwitchPreference hide = (SwitchPreference) f.findPreference("pref_hide_secure_folder");
        click("pref_hide_secure_folder");
        assertTrue(hide.isChecked());
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, pm.getComponentEnabledSetting(switcher));
        assertTrue(Utils.getSharedPreferences(activity, "STATUS_OF_HID_SECUREFOLDER", 0)
                .getBoolean("STATUS_OF_HID_SECUREFOLDER", false));
        click("pref_hide_secure_folder");
        assertFalse(hide.isChecked());
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, pm.getComponentEnabledSetting(switcher));
        assertFalse(Utils.getSharedPreferences(activity, "STATUS_OF_HID_SECUREFOLDER", 0)
                .getBoolean("STATUS_OF_HID_SECUREFOLDER", true));
    }

    /** Installs the trust agent with its meta-data (settingsActivity) and enables it for the container. */
    private void installTrustAgent() throws Exception {
        ComponentName agent = new ComponentName(TRUST_AGENT_PACKAGE, TRUST_AGENT_PACKAGE + ".KnoxTrustAgentService");
        ServiceInfo service = new ServiceInfo();
        service.packageName = agent.getPackageName();
        service.name = agent.getClassName();
        service.nonLocalizedLabel = "Express auth";
        service.metaData = new Bundle();
        service.metaData.putInt("android.service.trust.trustagent", 1);
        PackageInfo pkg = new PackageInfo();
        pkg.packageName = agent.getPackageName();
        pkg.applicationInfo = new ApplicationInfo();
        pkg.applicationInfo.packageName = agent.getPackageName();
        service.applicationInfo = pkg.applicationInfo;
        ShadowPackageManager spm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        spm.installPackage(pkg);
        spm.addOrUpdateService(service);
        spm.addIntentFilterForService(agent, new IntentFilter("android.service.trust.TrustAgentService"));
        final XmlPullParser xml = Xml.newPullParser();
        xml.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
        xml.setInput(new StringReader("<trust-agent xmlns:android=\"http://schemas.android.com/apk/res/android\""
                + " android:settingsActivity=\".Settings\"/>"));
        final XmlResourceParser parser = (XmlResourceParser) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {XmlResourceParser.class},
                (proxy, m, args) -> m.getName().equals("close") ? null : m.invoke(xml, args));
        Resources app = RuntimeEnvironment.getApplication().getResources();
        ShadowPackageManager.resources.put(agent.getPackageName(),
                new Resources(app.getAssets(), app.getDisplayMetrics(), app.getConfiguration()) {
                    @Override
                    public XmlResourceParser getXml(int id) {
                        return parser;
                    }
                });
        PersonaDeviceState.enabledTrustAgents.put(100, new ArrayList<>(List.of(agent)));
        PersonaDeviceState.lockQualities.put(100, DevicePolicyManager.PASSWORD_QUALITY_NUMERIC);
        PersonaDeviceState.lockPasswords.put(100, "1234");
    }

    @Test
    public void expressAuthOpensTheAgentSettingsAfterConfirmation() throws Exception {
        installTrustAgent();
        open();
        Preference express = f.findPreference("pref_express_auth");
        assertEquals("Express auth", express.getTitle().toString());
        assertEquals("Off", express.getSummary().toString());
        Intent confirm = click("pref_express_auth");
        assertEquals(KnoxSettingsConfirmPasswordActivity.class.getName(), confirm.getComponent().getClassName());
        shadowOf(activity).receiveResult(confirm, Activity.RESULT_CANCELED, null);
        assertNull(shadowOf(activity).getNextStartedActivity());
        confirm = click("pref_express_auth");
        shadowOf(activity).receiveResult(confirm, Activity.RESULT_OK, new Intent().putExtra("password", "1234"));
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(new ComponentName(TRUST_AGENT_PACKAGE, TRUST_AGENT_PACKAGE + ".Settings"), settings.getComponent());
        assertEquals(Intent.ACTION_MAIN, settings.getAction());
    }

    @Test
    public void expressAuthIsOffWhenPolicyDisablesTrustAgents() throws Exception {
        installTrustAgent();
        PersonaDeviceState.quickAccessUIEnabled = true;
        DevicePolicyManager dpm = (DevicePolicyManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.DEVICE_POLICY_SERVICE);
        ComponentName admin = new ComponentName("com.example.mdm", "com.example.mdm.Admin");
        shadowOf(dpm).setActiveAdmin(admin);
        dpm.setKeyguardDisabledFeatures(admin, DevicePolicyManager.KEYGUARD_DISABLE_TRUST_AGENTS);
        open();
        Preference express = f.findPreference("pref_express_auth");
        assertFalse(express.isEnabled());
        assertEquals("Off", express.getSummary().toString());
        assertEquals("QUICK_ACCESS_OFF",
                Utils.loadPreferenceAsString(activity, "EXISTING_QUICK_ACCESS_SETTING", "pref_quick_access"));
    }
}
