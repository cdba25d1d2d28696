/*
 * Walks the layout picker from the main settings screen and checks what each pick does to
 * container 100. pick starts the main settings activity, follows its launcher-type entry into the
 * picker with the same intent, selects a list row and presses done, returning that intent so a
 * test can hand the picker's result back. Tests idle the main looper after confirming so posted
 * work finishes before they read the recorded calls, usage bundles and container records held in
 * PersonaDeviceState's static fields, plus component settings and broadcasts from the shadows.
 */
package com.sec.knox.containeragent2.ui.settings;

import static android.content.pm.PackageManager.*;
import static android.os.PersonaDeviceState.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.content.pm.*;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceFragment;
import android.widget.ListView;

import com.sec.knox.containeragent2.R;

import java.util.List;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

@RunWith(RobolectricTestRunner.class)
public class KnoxSettingsContainerTypeTest {
    private static final String LAUNCHER = "com.sec.android.app.launcher";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Wallpaper component whose enabled state follows the layout: disabled by the folder
     * conversion, enabled again when converting back.
     */
    private final ComponentName imageWallpaper = new ComponentName("com.android.systemui", "com.android.systemui.ImageWallpaper");
    private Activity settings;
    private Activity activity;

    @Before
    public void setUp() {
        ShadowProcess.setUid(100 * 100000 + 10000);
        addContainer(100, "Work");
        // Runs each AsyncTask's background work at once on the calling thread, so a conversion
        // completes within the click plus one main-looper idle.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // The container's launcher, its home.
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        PackageInfo launcher = new PackageInfo();
        launcher.packageName = LAUNCHER;
        launcher.applicationInfo = new ApplicationInfo();
        launcher.applicationInfo.packageName = LAUNCHER;
        pm.installPackage(launcher);
        ActivityInfo home = new ActivityInfo();
        home.packageName = LAUNCHER;
        home.name = LAUNCHER + ".Launcher";
        home.applicationInfo = launcher.applicationInfo;
        pm.addOrUpdateActivity(home);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_HOME);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Matching ACTION_MAIN with HOME and DEFAULT at priority 100 lets the installed launcher
        // resolve as the home activity.
        filter.setPriority(100);
        pm.addIntentFilterForActivity(new ComponentName(LAUNCHER, home.name), filter);
    }

    /** Opens the screen from the main settings screen's launcher-type entry and picks a layout. */
    private Intent pick(int position) {
        settings = Robolectric.setupActivity(KnoxSettingsActivity2.class);
        PreferenceFragment f = (PreferenceFragment) settings.getFragmentManager().findFragmentById(android.R.id.content);
        f.findPreference("pref_general_launcher_type").performClick(f.getPreferenceScreen());
        // Replaying the intent the main screen started gives the picker the same extras it gets in
        // use, and keeps the request for receiveResult later.
        Intent request = shadowOf(settings).getNextStartedActivity();
        activity = Robolectric.buildActivity(KnoxSettingsContainerType.class, request).setup().get();
        ((ListView) activity.findViewById(R.id.mode_list)).performItemClick(null, position, position);
        activity.findViewById(R.id.menu_done).performClick();
        return request;
    }

    /**
     * True once any usage bundle records the folder style as its submenu; false when none does,
     * including when the list is empty.
     */
    private boolean folderStyleStored() {
        for (Bundle b : usageBundles) {
            if ("KNOX_STYLE_FOLDER".equals(b.getString("setting_submenu"))) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void folderLayoutConvertsTheContainer() {
        Intent request = pick(1);
        // Picking the folder layout first asks for confirmation: no conversion is recorded until
        // the positive button is pressed.
        assertFalse(calls.contains("convertContainerType 100 2"));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling runs the work posted by the conversion so its calls, settings and broadcast are
        // visible to the checks below.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(calls.contains("convertContainerType 100 2"));
        assertTrue(folderStyleStored());
        assertTrue(containers.get(100).isLightWeightContainer);
        assertEquals(COMPONENT_ENABLED_STATE_DISABLED, app.getPackageManager().getComponentEnabledSetting(imageWallpaper));
        assertEquals(COMPONENT_ENABLED_STATE_DISABLED, app.getPackageManager().getApplicationEnabledSetting(LAUNCHER));
        assertTrue(calls.contains("deleteAllHosts"));
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        assertEquals("com.sec.knox.action.KNOX_LAYOUT_CHANGED", sent.get(sent.size() - 1).getAction());
        assertTrue(activity.isFinishing());
        // The picker finishes with 1235 after a conversion; handing that code to the main settings
        // screen makes it finish and record a home launch for user 0.
        assertEquals(1235, shadowOf(activity).getResultCode());

        shadowOf(settings).receiveResult(request, 1235, null);
        assertTrue(settings.isFinishing());
        assertTrue(calls.contains("launchPersonaHome 0"));
    }

    @Test
    public void folderLayoutCancelledStoresNothing() {
        pick(1);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(folderStyleStored());
        assertFalse(containers.get(100).isLightWeightContainer);
    }

    @Test
    public void layoutInForceChangesNothing() {
        pick(0);
        // Row 0 is already the layout in force for a container that is not a folder, so done just
        // cancels.
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        // Searching the whole call list as text catches a conversion with any arguments, not just
        // one particular call.
        assertFalse(calls.toString().contains("convertContainerType"));
    }

    @Test
    public void launcherLayoutConvertsAFolderBack() {
        // Marking the container as a folder makes row 0 a real change; this path converts without
        // the confirmation dialog the folder pick shows.
        containers.get(100).isLightWeightContainer = true;
        // Robolectric 4.18.1's WallpaperManager shadow names an SDK 36 class: keep the policy's
        // wallpaper step out of this run.
        wallpaperChangeAllowed = false;
        pick(0);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(calls.contains("convertContainerType 100 1"));
        assertEquals(COMPONENT_ENABLED_STATE_ENABLED, app.getPackageManager().getComponentEnabledSetting(imageWallpaper));
        assertEquals(1235, shadowOf(activity).getResultCode());
    }
}
