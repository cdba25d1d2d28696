package com.sec.knox.containeragent2.ui.settings;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.PersonaDeviceState;
import android.preference.PreferenceFragment;
import android.widget.ListView;

import com.android.internal.appwidget.IAppWidgetService;
import com.sec.knox.containeragent2.R;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowServiceManager;

@RunWith(RobolectricTestRunner.class)
public class KnoxSettingsContainerTypeTest {
    private final ComponentName imageWallpaper = new ComponentName("com.android.systemui", "com.android.systemui.ImageWallpaper");
    private int widgetHostsDeleted;
    private Activity settings;
    private Activity activity;

    @Before
    public void setUp() {
        ShadowProcess.setUid(100 * 100000 + 10000);
        PersonaDeviceState.addContainer(100, "Work");
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // The device's app widget service (Robolectric registers none).
        ShadowServiceManager.addBinderService(Context.APPWIDGET_SERVICE, IAppWidgetService.class,
                new IAppWidgetService.Default() {
                    @Override
                    public void deleteAllHosts() {
                        widgetHostsDeleted++;
                    }
                });
        // The container's launcher, its home.
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        PackageInfo launcher = new PackageInfo();
        launcher.packageName = "com.sec.android.app.launcher";
        launcher.applicationInfo = new ApplicationInfo();
        launcher.applicationInfo.packageName = launcher.packageName;
        pm.installPackage(launcher);
        ActivityInfo home = new ActivityInfo();
        home.packageName = launcher.packageName;
        home.name = launcher.packageName + ".Launcher";
        home.applicationInfo = launcher.applicationInfo;
        pm.addOrUpdateActivity(home);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_HOME);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.setPriority(100);
        pm.addIntentFilterForActivity(new ComponentName(home.packageName, home.name), filter);
    }

    /** Opens the screen from the main settings screen's launcher-type entry. */
    private Intent open() {
        settings = Robolectric.setupActivity(KnoxSettingsActivity2.class);
        PreferenceFragment f = (PreferenceFragment) settings.getFragmentManager().findFragmentById(android.R.id.content);
        f.findPreference("pref_general_launcher_type").performClick(f.getPreferenceScreen());
        Intent request = shadowOf(settings).getNextStartedActivity();
        activity = Robolectric.buildActivity(KnoxSettingsContainerType.class, request).setup().get();
        return request;
    }

    private void pick(int position) {
        ListView list = (ListView) activity.findViewById(R.id.mode_list);
        list.performItemClick(null, position, position);
        activity.findViewById(R.id.menu_done).performClick();
    }

    @Test
    public void folderLayoutConvertsTheContainer() {
        Intent request = open();
        pick(1);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertFalse(PersonaDeviceState.calls.contains("convertContainerType 100 2"));
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(PersonaDeviceState.calls.contains("convertContainerType 100 2"));
        assertTrue(PersonaDeviceState.containers.get(100).isLightWeightContainer);
        PackageManager pm = activity.getPackageManager();
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, pm.getComponentEnabledSetting(imageWallpaper));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                pm.getApplicationEnabledSetting("com.sec.android.app.launcher"));
        assertEquals(1, widgetHostsDeleted);
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        assertEquals("com.sec.knox.action.KNOX_LAYOUT_CHANGED", sent.get(sent.size() - 1).getAction());
        assertTrue(activity.isFinishing());
        assertEquals(1235, shadowOf(activity).getResultCode());

        shadowOf(settings).receiveResult(request, 1235, null);
        assertTrue(settings.isFinishing());
        assertTrue(PersonaDeviceState.calls.contains("launchPersonaHome 0"));
    }

    @Test
    public void layoutInForceChangesNothing() {
        open();
        pick(0);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        assertFalse(PersonaDeviceState.calls.toString().contains("convertContainerType"));
    }

    @Test
    public void launcherLayoutConvertsAFolderBack() {
        PersonaDeviceState.containers.get(100).isLightWeightContainer = true;
        // Robolectric 4.18.1's WallpaperManager shadow names an SDK 36 class: keep the policy's
        // wallpaper step out of this run.
        PersonaDeviceState.wallpaperChangeAllowed = false;
        open();
        pick(0);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(PersonaDeviceState.calls.contains("convertContainerType 100 1"));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                activity.getPackageManager().getComponentEnabledSetting(imageWallpaper));
        assertEquals(1235, shadowOf(activity).getResultCode());
    }
}
