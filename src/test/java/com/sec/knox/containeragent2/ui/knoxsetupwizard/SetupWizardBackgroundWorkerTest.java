/*
 * Runs SetupWizardBackgroundWorker, started as container 100's HOME, through its AsyncTask setup
 * with the executor swapped for a list. start() creates the activity and queues the background
 * work, and finishSetup() runs the queue in order and then idles the main looper for the work
 * handed back. setUp clears the worker's static TASK_DONE and SHORTCUT_INIT flags, registers the
 * container, and installs two packages whose components or enabled states the worker changes. Each
 * test seeds the configuration type, creation params, settings or files, then checks recorded
 * calls, component states, user 100 settings, the wallpaper, broadcasts, started activities and
 * whether the process was killed.
 */
package com.sec.knox.containeragent2.ui.knoxsetupwizard;

import android.app.Application;
import android.app.StatusBarManager;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PersonaInfo;
import android.graphics.Bitmap;
import android.os.Looper;
import android.os.PersonaDeviceState;
import android.os.Process;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.sec.enterprise.knox.container.KnoxConfigurationType;
import com.sec.knox.container.ContainerCreationParams;
import com.sec.knox.containeragent2.ui.bnr.BNRKnoxRestoreActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowStatusBarManager;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** First-boot setup of container 100, and the Knox 1 sharing settings a migrated container carries over. */
@RunWith(RobolectricTestRunner.class)
public class SetupWizardBackgroundWorkerTest {
    private Application app;
    private PackageManager pm;
    private PersonaInfo info;
    private KnoxConfigurationType type;
    /**
     * Collects the runnables given to the AsyncTask executor, so each test decides when background
     * work runs and how much of it.
     */
    private final List<Runnable> background = new ArrayList<>();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        pm = app.getPackageManager();
        // A fresh process in the new container's user: the once-per-process flags start cleared.
        ReflectionHelpers.setStaticField(SetupWizardBackgroundWorker.class, "TASK_DONE", false);
        ReflectionHelpers.setStaticField(SetupWizardBackgroundWorker.class, "SHORTCUT_INIT", false);
        // From here on, AsyncTask work only queues up in the list.
        ShadowPausedAsyncTask.overrideExecutor(background::add);
        ShadowProcess.setUid(100 * 100000 + 10000);
        info = PersonaDeviceState.addContainer(100, "Work");
        // These packages are installed so their component and application enabled states can be
        // set and read back.
        for (String pkg : new String[] {"com.android.settings", "com.sec.knox.shortcutsms"}) {
            PackageInfo p = new PackageInfo();
            p.packageName = pkg;
            shadowOf(pm).installPackage(p);
        }
        // The configuration type registered for container 100, which tests change before setup
        // runs.
        type = PersonaDeviceState.configurationTypes.get(100);
    }

    /** The device starts the worker as the container's HOME at its first boot. */
    private ActivityController<SetupWizardBackgroundWorker> start() {
        Intent home = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)
                .setClass(app, SetupWizardBackgroundWorker.class);
        return Robolectric.buildActivity(SetupWizardBackgroundWorker.class, home).setup();
    }

    /** The setup task's background work, then what it hands to the main thread. */
    private void finishSetup() {
        // Takes runnables in queue order, and checks the list again after each one, so work queued
        // during a run is also drained.
        while (!background.isEmpty()) {
            background.remove(0).run();
        }
        // Then runs what the task posted to the main thread, such as its completion step.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private ActivityController<SetupWizardBackgroundWorker> runSetup() {
        ActivityController<SetupWizardBackgroundWorker> c = start();
        finishSetup();
        return c;
    }

    private File wallpaperFile(String name) throws IOException {
        File f = new File(app.getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(f)) {
            // An 8×8 PNG at quality 100 is enough for the worker to decode and set a wallpaper.
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return f;
    }

    private Bitmap wallpaper() {
        // Reads the system wallpaper, which is null when none has been set.
        return shadowOf(WallpaperManager.getInstance(app)).getBitmap(WallpaperManager.FLAG_SYSTEM);
    }

    private int state(String pkg, String cls) {
        return pm.getComponentEnabledSetting(new ComponentName(pkg, cls));
    }

    /** The app's entries that the launcher shows. */
    private int launcherEntries() {
        // Counts the activities in this app's own package that match MAIN with the LAUNCHER
        // category.
        return pm.queryIntentActivities(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName()), 0).size();
    }

    @Test
    public void firstBoot_installsAppsCopiesSettingsAndCompletesSetup() throws Exception {
        type.appInstallationList.addAll(Arrays.asList("com.a", "com.b"));
        type.customHomeScreenWallpaper = wallpaperFile("wp.png").getPath();
        // The key is listed for copying, and its value 1.3 is set for user 0, so setup should copy
        // it to user 100.
        PersonaDeviceState.knoxKeys.add("font_scale_knox");
        Settings.System.putStringForUser(app.getContentResolver(), "font_scale_knox", "1.3", 0);

        runSetup();

        assertTrue(PersonaDeviceState.calls.contains("installApplications 100 [com.a, com.b]"));
        // The first settings entry is disabled, leaving exactly one launcher entry for the app.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, state(app.getPackageName(),
                "com.sec.knox.containeragent2.ui.settings.KnoxSettingsActivity"));
        assertEquals(1, launcherEntries());
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                state("com.android.settings", "com.android.settings.UsbSettings"));
        assertEquals("1.3", Settings.System.getStringForUser(app.getContentResolver(), "font_scale_knox", 100));
        assertNotNull(wallpaper());
        assertEquals(Boolean.TRUE, PersonaDeviceState.passwordLockPolicy.get(100));
        assertTrue(PersonaDeviceState.calls.contains("postEvent 100 2"));
        assertEquals(1, Settings.Secure.getIntForUser(app.getContentResolver(),
                Settings.Secure.USER_SETUP_COMPLETE, 0, 100));
        assertTrue(shadowOf(app).getBroadcastIntents().stream()
                .anyMatch(i -> "com.sec.knox.SETUP_COMPLETE".equals(i.getAction())));
        // The worker disables its own component, starts a fresh HOME and kills its process.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                state(app.getPackageName(), SetupWizardBackgroundWorker.class.getName()));
        Intent next = shadowOf(app).getNextStartedActivity();
        assertTrue(next.hasCategory(Intent.CATEGORY_HOME));
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void lightweightContainerNamedKnoxOnDeviceWithoutPhone_switchesToOwner() {
        // A lightweight container named "KNOX", on a device that can neither call nor text, takes
        // a different path.
        info.name = "KNOX";
        info.isLightWeightContainer = true;
        TelephonyManager tm = app.getSystemService(TelephonyManager.class);
        shadowOf(tm).setVoiceCapable(false);
        shadowOf(tm).setIsSmsCapable(false);

        runSetup();

        // Here the second settings entry is disabled instead, and the SMS shortcut app is disabled
        // as a whole.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, state(app.getPackageName(),
                "com.sec.knox.containeragent2.ui.settings.KnoxSettingsActivity2"));
        assertEquals(1, launcherEntries());
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                pm.getApplicationEnabledSetting("com.sec.knox.shortcutsms"));
        assertTrue(PersonaDeviceState.calls.contains("switchPersona 0"));
        // The container hands off to user 0 rather than starting a new home.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void userManagedWithRestoreChosen_startsRestore() {
        info.isUserManaged = true;
        type.userManaged = true;
        ContainerCreationParams params = new ContainerCreationParams();
        params.restoreSelection = true;
        params.backupPin = "1357";
        // A user-managed container whose creation chose restore, with backup PIN 1357.
        PersonaDeviceState.creationParams.put(100, params);

        runSetup();

        // Each getNextStartedActivity call takes one entry, so the first call reads HOME and the
        // second reads the restore screen.
        assertTrue(shadowOf(app).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
        assertEquals(BNRKnoxRestoreActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        // The backup PIN is kept in the BACKUP_PIN preferences under "key".
        assertEquals("1357", app.getSharedPreferences("BACKUP_PIN", 0).getString("key", null));
    }

    @Test
    public void missingWallpaperFile_setupGoesOnAndSwitchBackRetries() throws Exception {
        // The wallpaper path points at a file that does not exist yet.
        type.customHomeScreenWallpaper = new File(app.getCacheDir(), "late.png").getPath();
        SetupWizardBackgroundWorker worker = start().get();
        ShadowStatusBarManager bar = Shadow.extract(app.getSystemService(Context.STATUS_BAR_SERVICE));

        // Only the first queued step runs: with no file no wallpaper is set, and the status bar
        // stays disabled while setup is under way.
        background.remove(0).run();
        assertNull(wallpaper());
        assertEquals(StatusBarManager.DISABLE_EXPAND | StatusBarManager.DISABLE_RECENT, bar.getDisableFlags());
        // The user leaves the container while setup runs; the file is there on the way back.
        wallpaperFile("late.png");
        // The user-switch-complete callback for user 100 retries the wallpaper, which now succeeds
        // because the file exists.
        worker.mSwitchObserver.onUserSwitchComplete(100);
        assertNotNull(wallpaper());

        finishSetup();
        assertTrue(PersonaDeviceState.calls.contains("postEvent 100 2"));
        // The completed setup posts event 2 and clears the status bar flags.
        assertEquals(0, bar.getDisableFlags());
    }

    @Test
    public void engBuildWithoutConfigurationType_completesSetup() {
        // An eng build with no configuration type still installs (with a null list) and completes.
        ShadowSystemProperties.override("ro.build.type", "eng");
        PersonaDeviceState.configurationTypes.remove(100);

        runSetup();

        assertTrue(PersonaDeviceState.calls.contains("installApplications 100 null"));
        assertTrue(PersonaDeviceState.calls.contains("postEvent 100 2"));
    }

    @Test
    public void relaunchAfterSetup_isTurnedAwayWithoutCrash() {
        runSetup();
        PersonaDeviceState.calls.clear();

        // The second launch runs with the static flags as the first run left them. It must record
        // no calls and survive the whole lifecycle.
        runSetup().pause().stop().destroy();

        assertTrue(PersonaDeviceState.calls.isEmpty());
    }

    @Test
    public void migrationFlow_restoresKnox1SharingSettings() throws Exception {
        ContainerCreationParams params = new ContainerCreationParams();
        params.isMigrationFlow = true;
        PersonaDeviceState.creationParams.put(100, params);
        // Container 100 is both created in migration flow and listed as migrated.
        PersonaDeviceState.migratedPersonas.add(100);
        // The old container's wallpaper is moved into the files directory under the name the
        // migration looks for.
        wallpaperFile("knox_1_wallpaper.jpg").renameTo(new File(app.getFilesDir(), "knox_1_wallpaper.jpg"));
        // No XML declaration: the parse must not lean on one.
        try (FileOutputStream out = new FileOutputStream(
                new File(app.getFilesDir(), "container_agent_1_shared_prefs.xml"))) {
            // Only personal_contacts becomes a data policy ("Contacts/knox-import-data" = "true").
            // quick_mode_change false turns off the switch notification, and the other two entries
            // add nothing, so one policy results.
            out.write(("<map>"
                    + "<boolean name=\"personal_contacts\" value=\"true\" />"
                    + "<boolean name=\"quick_mode_change\" value=\"false\" />"
                    + "<boolean name=\"unknown_share\" value=\"true\" />"
                    + "<string name=\"personal_events\">true</string></map>").getBytes("UTF-8"));
        }

        runSetup();

        assertEquals("true", PersonaDeviceState.rcpDataPolicies.get("Contacts/knox-import-data"));
        assertEquals(1, PersonaDeviceState.rcpDataPolicies.size());
        assertEquals(Boolean.FALSE, PersonaDeviceState.switchNotif.get(100));
        assertTrue(PersonaDeviceState.calls.contains("postEvent 100 2"));
        // The old wallpaper is copied to migrated_wallpaper.jpg, and that path is stored in the
        // configuration type.
        File migrated = new File(app.getFilesDir(), "migrated_wallpaper.jpg");
        assertEquals(migrated.getPath(), type.customHomeScreenWallpaper);
        // The 8-pixel source is scaled to the display width before it is set as the wallpaper.
        assertEquals(app.getResources().getDisplayMetrics().widthPixels, wallpaper().getWidth());
    }
}
