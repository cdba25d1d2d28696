/*
 * Runs the chooser that copies apps into container 100, with five packages given launcher
 * activities in setUp: three plain ones, one system app and one marked for owner-only install.
 * Tests tick rows, press OK and then read the install list, nonSecureApps and component states
 * from PersonaDeviceState and the package manager. Every AsyncTask runs at once on the calling
 * thread, and the main looper is idled after OK so posted work has run before assertions. The last
 * test reaches the chooser from the settings screen to check the notice shown first in a Secure
 * Folder when the customer country is China.
 */
package com.sec.knox.containeragent2.ui.settings;

import static android.os.PersonaDeviceState.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.content.pm.*;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceFragment;
import android.widget.CheckBox;
import android.widget.ListView;

import com.sec.knox.containeragent2.R;

import java.io.File;
import java.io.FileWriter;
import java.time.Duration;
import java.util.*;

import org.junit.*;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.annotation.*;
import org.robolectric.shadows.*;

@RunWith(RobolectricTestRunner.class)
public class KnoxSettingsAppChooserActivityTest {
    /**
     * Holds the customer.xml that writeCsc points the OMC path at.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private Activity activity;

    @Before
    public void setUp() {
        // Runs the process as user 100 (user id times 100000 plus app id 10000), the container
        // added next.
        ShadowProcess.setUid(100 * 100000 + 10000);
        addContainer(100, "Work");
        // Runs every AsyncTask inline instead of on a thread pool.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ShadowSystemClock.advanceBy(Duration.ofSeconds(10));
        ShadowApplicationPackageManager pm = (ShadowApplicationPackageManager) shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        // This agent is a system app of the device, as are its launcher entries.
        pm.getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName())
                .applicationInfo.flags |= ApplicationInfo.FLAG_SYSTEM;
        // Meta-data that marks the owner package as install only by the owner; that package never
        // shows in the list.
        Bundle ownerOnly = new Bundle();
        ownerOnly.putBoolean("com.samsung.android.multiuser.install_only_owner", true);
        // Each row holds a name, application flags and meta-data; the name also serves as the
        // launcher label.
        for (Object[] app : new Object[][] {{"maps", 0, null}, {"notes", 0, null}, {"chat", 0, null},
                {"system", ApplicationInfo.FLAG_SYSTEM, null}, {"owner", 0, ownerOnly}}) {
            String pkg = "com.example." + app[0];
            PackageInfo info = new PackageInfo();
            info.packageName = pkg;
            info.applicationInfo = new ApplicationInfo();
            info.applicationInfo.packageName = pkg;
            info.applicationInfo.flags = (Integer) app[1];
            info.applicationInfo.metaData = (Bundle) app[2];
            ActivityInfo main = new ActivityInfo();
            main.packageName = pkg;
            main.name = pkg + ".Main";
            main.nonLocalizedLabel = (String) app[0];
            // Icon id 1 resolves to a plain drawable through addDrawableResolution, so loading
            // each icon succeeds.
            main.icon = 1;
            main.applicationInfo = info.applicationInfo;
            pm.installPackage(info);
            pm.addOrUpdateActivity(main);
            pm.addDrawableResolution(pkg, 1, new ColorDrawable());
            IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
            launcher.addCategory(Intent.CATEGORY_LAUNCHER);
            pm.addIntentFilterForActivity(new ComponentName(pkg, main.name), launcher);
        }
    }

    private ListView open() {
        activity = Robolectric.setupActivity(KnoxSettingsAppChooserActivity.class);
        return (ListView) activity.findViewById(R.id.applist);
    }

    /**
     * Reads package names from the adapter in display order.
     */
    private List<String> rows(ListView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            names.add(((KnoxSettingsAppChooserActivity.SelectableAppInfo) list.getAdapter().getItem(i)).packageName);
        }
        return names;
    }

    /**
     * Clicks each package's current row; OK must be enabled once rows are ticked, and the looper
     * is idled after it.
     */
    private void tickAndOk(ListView list, String... pkgs) {
        for (String pkg : pkgs) {
            int pos = rows(list).indexOf(pkg);
            list.performItemClick(null, pos, pos);
        }
        assertTrue(activity.findViewById(R.id.btn_ok).isEnabled());
        activity.findViewById(R.id.btn_ok).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void tickedAppsAreInstalledInTheContainer() {
        // chat is already in the container, and only maps and notes are offered: chat as
        // installed, system for its flag and owner for its meta-data are all left out.
        installedApps.put(100, new ArrayList<>(List.of("com.example.chat")));
        ListView list = open();
        assertEquals(List.of("com.example.maps", "com.example.notes"), rows(list));
        // OK starts disabled while nothing is ticked.
        assertFalse(activity.findViewById(R.id.btn_ok).isEnabled());
        tickAndOk(list, "com.example.maps", "com.example.notes");
        // Ticked packages are appended after chat in the container's install list.
        assertEquals(List.of("com.example.chat", "com.example.maps", "com.example.notes"), installedApps.get(100));
        // nonSecureApps receives just the newly added packages.
        assertEquals(List.of("com.example.maps", "com.example.notes"), nonSecureApps);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }

    @Test
    public void disabledAppInTheContainerIsEnabledAgain() {
        installedApps.put(100, new ArrayList<>(List.of("com.example.chat")));
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        ComponentName chat = new ComponentName("com.example.chat", "com.example.chat.Main");
        // With its launcher activity disabled, chat is offered again although it is installed.
        pm.setComponentEnabledSetting(chat, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, 0);
        tickAndOk(open(), "com.example.chat");
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, pm.getComponentEnabledSetting(chat));
        // Re-enabled rather than added a second time.
        assertEquals(List.of("com.example.chat"), installedApps.get(100));
    }

    @Test
    public void appsOnThePersonasInstalledListAreNotOffered() {
        // A package on the container's own installedPkgList is left out, while chat, not installed
        // here, is offered.
        containers.get(100).installedPkgList.add("com.example.notes");
        assertEquals(List.of("com.example.chat", "com.example.maps"), rows(open()));
    }

    @Test
    public void policyRefusingMovesClosesTheScreen() {
        // With moving refused, the chooser finishes as soon as it starts.
        moveAppsToContainerAllowed = false;
        open();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void chinaNoticeComesFirstInASecureFolder() throws Exception {
        containers.get(100).isSecureFolder = true;
        // The finally block writes KOR back, so later tests do not see China.
        writeCsc("China");
        try {
            activity = Robolectric.setupActivity(KnoxSettingsActivity2.class);
            PreferenceFragment f = (PreferenceFragment) activity.getFragmentManager().findFragmentById(android.R.id.content);
            f.findPreference("pref_general_app_installation").performClick(f.getPreferenceScreen());
            // The first click shows a notice instead of starting the chooser.
            assertNull(shadowOf(activity).getNextStartedActivity());
            AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
            ((CheckBox) notice.findViewById(R.id.dont_show_again)).setChecked(true);
            notice.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(attributesOf(100).contains(PersonaAttribute.ALERT_DO_NOT_SHOW_AGAIN));
            assertEquals(KnoxSettingsAppChooserActivity.class.getName(),
                    shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
            // With the attribute stored, a second click starts an activity straight away.
            f.findPreference("pref_general_app_installation").performClick(f.getPreferenceScreen());
            assertNotNull(shadowOf(activity).getNextStartedActivity());
        } finally {
            writeCsc("KOR");
        }
    }

    /**
     * Writes a minimal customer.xml with the given country, points persist.sys.omc_path at its
     * folder, then calls CscParser.getCustomerInstance.
     */
    private void writeCsc(String country) throws Exception {
        try (FileWriter w = new FileWriter(new File(tmp.getRoot(), "customer.xml"))) {
            w.write("<CustomerData><GeneralInfo><Country>" + country + "</Country></GeneralInfo></CustomerData>");
        }
        ShadowSystemProperties.override("persist.sys.omc_path", tmp.getRoot().getPath());
        CscParser.getCustomerInstance();
    }
}
