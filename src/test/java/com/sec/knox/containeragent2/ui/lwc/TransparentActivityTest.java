/*
 * Launches TransparentActivity in container 100 with launchPkg and launchActivity extras, and
 * checks that it starts that component with the LAUNCHER category and finishes. setUp places the
 * process in user 100, adds the container and registers an exported target activity. While the
 * container is locked nothing starts until its state turns ACTIVE, and a non-exported, unknown or
 * incomplete target finishes without a launch. In a secure folder on a device whose customer file
 * names China, a store package gets a dialog first; its do-not-show-again choice is stored on the
 * container so later launches go straight through.
 */
package com.sec.knox.containeragent2.ui.lwc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PersonaAttribute;
import android.content.pm.PersonaState;
import android.os.PersonaDeviceState;
import android.os.PersonaManager;
import android.widget.CheckBox;

import com.sec.knox.containeragent2.R;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowSystemProperties;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class TransparentActivityTest {
    /**
     * A temporary directory that serves as the customer-data path holding customer.xml.
     */
    @Rule
    public TemporaryFolder omc = new TemporaryFolder();
    private static final ComponentName TARGET = new ComponentName("com.x", "com.x.Main");

    @Before
    public void setUp() {
        ShadowProcess.setUid(100 * 100000 + 10000);
        PersonaDeviceState.addContainer(100, "Work");
        addActivity(TARGET, true);
    }

    private static void addActivity(ComponentName cn, boolean exported) {
        ActivityInfo info = new ActivityInfo();
        info.packageName = cn.getPackageName();
        info.name = cn.getClassName();
        info.exported = exported;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addOrUpdateActivity(info);
    }

    private static Intent target(ComponentName cn) {
        return new Intent().putExtra("launchPkg", cn.getPackageName())
                .putExtra("launchActivity", cn.getClassName());
    }

    private static TransparentActivity launch(Intent intent) {
        return Robolectric.buildActivity(TransparentActivity.class, intent).setup().get();
    }

    private static void assertLaunched(TransparentActivity activity) {
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(TARGET, started.getComponent());
        assertTrue(started.hasCategory(Intent.CATEGORY_LAUNCHER));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void startsTheTargetInAnActiveContainer() {
        assertLaunched(launch(target(TARGET)));
    }

    @Test
    public void waitsUntilTheContainerIsActive() {
        PersonaDeviceState.setState(100, PersonaState.LOCKED);
        TransparentActivity activity = launch(target(TARGET));
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(activity.isFinishing());

        // Changing the state alone, with no lifecycle call, starts the launch, so the activity
        // reacts to the state change.
        PersonaDeviceState.setState(100, PersonaState.ACTIVE);
        assertLaunched(activity);
    }

    @Test
    public void finishesWithoutLaunchingWhenTheTargetIsMissingOrClosed() {
        ComponentName hidden = new ComponentName("com.x", "com.x.Hidden");
        addActivity(hidden, false);
        // The three cases are a non-exported target, a class that was never registered, and an
        // intent without launchActivity.
        for (Intent intent : new Intent[] {target(hidden), target(new ComponentName("com.x", "com.x.Gone")),
                new Intent().putExtra("launchPkg", "com.x")}) {
            TransparentActivity activity = launch(intent);
            assertNull(shadowOf(activity).getNextStartedActivity());
            assertTrue(activity.isFinishing());
        }
    }

    @Test
    public void chinaStoreAppInASecureFolderAsksFirstUntilToldNotTo() throws Exception {
        Files.write(new File(omc.getRoot(), "customer.xml").toPath(),
                "<CustomerData><GeneralInfo><Country>China</Country></GeneralInfo></CustomerData>".getBytes());
        // The property points the activity at the temporary folder, where the customer file names
        // China.
        ShadowSystemProperties.override("persist.sys.omc_path", omc.getRoot().getPath());
        PersonaManager.chinaStorePackages = new String[] {"com.x"};
        PersonaDeviceState.containers.get(100).isSecureFolder = true;

        TransparentActivity activity = launch(target(TARGET));
        assertNull(shadowOf(activity).getNextStartedActivity());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((CheckBox) dialog.findViewById(R.id.dont_show_again)).setChecked(true);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(PersonaDeviceState.attributesOf(100).contains(PersonaAttribute.ALERT_DO_NOT_SHOW_AGAIN));
        assertLaunched(activity);

        // With the attribute stored, a new launch starts the target with no dialog.
        assertLaunched(launch(target(TARGET)));
    }
}
