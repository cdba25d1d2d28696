package com.sec.knox.containeragent2.ui.settings;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ApplicationPackageManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PersonaAttribute;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Looper;
import android.os.PersonaDeviceState;
import android.os.SystemProperties;
import android.widget.CheckBox;
import android.widget.ListView;

import com.sec.knox.containeragent2.R;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplicationPackageManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowSystemProperties;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = KnoxSettingsAppChooserActivityTest.PerUserPackages.class)
public class KnoxSettingsAppChooserActivityTest {
    /**
     * The device's packages per user, which Robolectric does not keep: the owner (0) has every
     * installed package, a container the ones in PersonaDeviceState.installedApps; component
     * states are the process's user's (the container's).
     */
    @Implements(value = ApplicationPackageManager.class, isInAndroidSdk = false)
    public static class PerUserPackages extends ShadowApplicationPackageManager {
        @Implementation
        protected List<ResolveInfo> queryIntentActivitiesAsUser(Intent intent, int flags, int userId) {
            if (userId == 0) {
                return queryIntentActivities(intent, flags | PackageManager.MATCH_DISABLED_COMPONENTS);
            }
            List<ResolveInfo> list = new ArrayList<>(queryIntentActivities(intent, flags));
            for (Iterator<ResolveInfo> it = list.iterator(); it.hasNext();) {
                if (!PersonaDeviceState.listOf(PersonaDeviceState.installedApps, userId)
                        .contains(it.next().activityInfo.packageName)) {
                    it.remove();
                }
            }
            return list;
        }

        @Implementation
        protected int installExistingPackageAsUser(String packageName, int userId)
                throws PackageManager.NameNotFoundException {
            getPackageInfo(packageName, 0);
            PersonaDeviceState.listOf(PersonaDeviceState.installedApps, userId).add(packageName);
            return PackageManager.INSTALL_SUCCEEDED;
        }
    }

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private Activity activity;

    @Before
    public void setUp() {
        ShadowProcess.setUid(100 * 100000 + 10000);
        PersonaDeviceState.addContainer(100, "Work");
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ShadowSystemClock.advanceBy(java.time.Duration.ofSeconds(10));
        // This agent is a system app of the device, as are its launcher entries.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).getInternalMutablePackageInfo(
                RuntimeEnvironment.getApplication().getPackageName()).applicationInfo.flags |= ApplicationInfo.FLAG_SYSTEM;
        installApp("com.example.maps", "Maps", 0, null);
        installApp("com.example.notes", "Notes", 0, null);
        installApp("com.example.chat", "Chat", 0, null);
        installApp("com.example.system", "System", ApplicationInfo.FLAG_SYSTEM, null);
        Bundle ownerOnly = new Bundle();
        ownerOnly.putBoolean("com.samsung.android.multiuser.install_only_owner", true);
        installApp("com.example.owner", "Owner", 0, ownerOnly);
    }

    private void installApp(String pkg, String label, int flags, Bundle metaData) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.flags = flags;
        info.applicationInfo.metaData = metaData;
        ActivityInfo main = new ActivityInfo();
        main.packageName = pkg;
        main.name = pkg + ".Main";
        main.nonLocalizedLabel = label;
        main.icon = 1;
        main.applicationInfo = info.applicationInfo;
        PerUserPackages pm = (PerUserPackages) shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        pm.installPackage(info);
        pm.addOrUpdateActivity(main);
        pm.addDrawableResolution(pkg, 1, new ColorDrawable());
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addIntentFilterForActivity(new ComponentName(pkg, main.name), launcher);
    }

    private ListView open() {
        activity = Robolectric.setupActivity(KnoxSettingsAppChooserActivity.class);
        return (ListView) activity.findViewById(R.id.applist);
    }

    private List<String> rows(ListView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            names.add(((KnoxSettingsAppChooserActivity.SelectableAppInfo) list.getAdapter().getItem(i)).packageName);
        }
        return names;
    }

    private void tick(ListView list, String pkg) {
        int pos = rows(list).indexOf(pkg);
        list.performItemClick(null, pos, pos);
    }

    @Test
    public void tickedAppsAreInstalledInTheContainer() {
        PersonaDeviceState.installedApps.put(100, new ArrayList<>(List.of("com.example.chat")));
        ListView list = open();
        assertEquals(List.of("com.example.maps", "com.example.notes"), rows(list));
        assertFalse(activity.findViewById(R.id.btn_ok).isEnabled());
        tick(list, "com.example.maps");
        tick(list, "com.example.notes");
        assertTrue(activity.findViewById(R.id.btn_ok).isEnabled());
        activity.findViewById(R.id.btn_ok).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("com.example.chat", "com.example.maps", "com.example.notes"),
                PersonaDeviceState.installedApps.get(100));
        assertEquals(List.of("com.example.maps", "com.example.notes"), PersonaDeviceState.nonSecureApps);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }

    @Test
    public void disabledAppInTheContainerIsEnabledAgain() {
        PersonaDeviceState.installedApps.put(100, new ArrayList<>(List.of("com.example.chat")));
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        ComponentName chat = new ComponentName("com.example.chat", "com.example.chat.Main");
        pm.setComponentEnabledSetting(chat, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, 0);
        ListView list = open();
        assertTrue(rows(list).contains("com.example.chat"));
        tick(list, "com.example.chat");
        activity.findViewById(R.id.btn_ok).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, pm.getComponentEnabledSetting(chat));
        assertEquals(List.of("com.example.chat"), PersonaDeviceState.installedApps.get(100));
    }

    @Test
    public void policyRefusingMovesClosesTheScreen() {
        PersonaDeviceState.moveAppsToContainerAllowed = false;
        open();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void chinaNoticeComesFirstInASecureFolder() throws Exception {
        PersonaDeviceState.containers.get(100).isSecureFolder = true;
        writeCsc("China");
        try {
            activity = Robolectric.setupActivity(KnoxSettingsActivity2.class);
            android.preference.PreferenceFragment f = (android.preference.PreferenceFragment)
                    activity.getFragmentManager().findFragmentById(android.R.id.content);
            f.findPreference("pref_general_app_installation").performClick(f.getPreferenceScreen());
            assertNull(shadowOf(activity).getNextStartedActivity());
            AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
            ((CheckBox) notice.findViewById(R.id.dont_show_again)).setChecked(true);
            notice.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(PersonaDeviceState.attributesOf(100).contains(PersonaAttribute.ALERT_DO_NOT_SHOW_AGAIN));
            assertEquals(KnoxSettingsAppChooserActivity.class.getName(),
                    shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
            f.findPreference("pref_general_app_installation").performClick(f.getPreferenceScreen());
            assertNotNull(shadowOf(activity).getNextStartedActivity());
        } finally {
            writeCsc("KOR");
        }
    }

    private void writeCsc(String country) throws Exception {
        File dir = tmp.getRoot();
        try (FileWriter w = new FileWriter(new File(dir, "customer.xml"))) {
            w.write("<CustomerData><GeneralInfo><Country>" + country + "</Country></GeneralInfo></CustomerData>");
        }
        ShadowSystemProperties.override("persist.sys.omc_path", dir.getPath());
        CscParser.getCustomerInstance();
    }
}
