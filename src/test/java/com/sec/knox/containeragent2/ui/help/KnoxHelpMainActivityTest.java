/*
 * Tests the help screen of container 100 in three situations: a first run started by the launcher,
 * a run opened from the menu of a lightweight container, and a skip while the container is locked.
 * Each test drives the screen with clicks, then pauses it, and checks which key appears in
 * shownHelp. A completed first run records "100/1", a run from the menu records "100/2", and a
 * locked container records nothing. tap idles the main looper for one second after each click, so
 * work the click delays also runs before the test checks the result.
 */
package com.sec.knox.containeragent2.ui.help;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PersonaState;
import android.os.Looper;
import android.os.PersonaDeviceState;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

import com.sec.knox.containeragent2.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowProcess;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class KnoxHelpMainActivityTest {

    @Before
    public void setUp() {
        // Android uids are userId * 100000 + appId, and 10000 is the first app id, so the process
        // runs as user 100.
        ShadowProcess.setUid(100 * 100000 + 10000);
        PersonaDeviceState.addContainer(100, "Work");
    }

    private static ActivityController<KnoxHelpMainActivity> help(Intent intent) {
        return Robolectric.buildActivity(KnoxHelpMainActivity.class, intent).setup();
    }

    private static String text(KnoxHelpMainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void tap(KnoxHelpMainActivity activity, int id) {
        activity.findViewById(id).performClick();
        // Idling for a second also runs work that the click posts with a delay.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /**
     * A 320 by 240 dp screen makes the page taller than the screen, so Next has to scroll.
     */
    @Test
    @Config(qualifiers = "w320dp-h240dp")
    public void firstRunHelpScrollsToStartAndIsRecordedAsShown() {
        KnoxHelpLauncher launcher = Robolectric.buildActivity(KnoxHelpLauncher.class).setup().get();
        assertTrue(launcher.isFinishing());
        // The launcher finishes itself, and the intent it started opens the help screen.
        ActivityController<KnoxHelpMainActivity> controller = help(shadowOf(launcher).getNextStartedActivity());
        KnoxHelpMainActivity activity = controller.get();
        assertEquals("Enter and leave Work", text(activity, R.id.help_enter_exit_title_id));
        assertEquals("Next", text(activity, R.id.txt_next));
        // The page is taller than this screen. Robolectric's clock does not run ScrollView's
        // second smooth scroll to its end, so the taps scroll at once.
        ((ScrollView) activity.findViewById(R.id.help_main_scroll)).setSmoothScrollingEnabled(false);

        tap(activity, R.id.btn_next);
        assertFalse(activity.isFinishing());
        // At most 10 more taps, stopping once the button reads Start, so the loop ends even if
        // that label never appears.
        for (int i = 0; i < 10 && !"Start".equals(text(activity, R.id.txt_next)); i++) {
            tap(activity, R.id.btn_next);
        }
        // Skip is disabled on the last step.
        assertFalse(activity.findViewById(R.id.btn_skip).isEnabled());
        tap(activity, R.id.btn_next);
        assertTrue(activity.isFinishing());
        controller.pause();
        // Pausing the finished screen records key "100/1" for the first-run help.
        assertEquals(Boolean.TRUE, PersonaDeviceState.shownHelp.get("100/1"));
    }

    @Test
    public void helpFromTheMenuOfAFolderHidesTheBarAndRecordsTheFolderHelp() {
        // A lightweight container shows the folder wording of the help.
        PersonaDeviceState.containers.get(100).isLightWeightContainer = true;
        ActivityController<KnoxHelpMainActivity> controller =
                help(new Intent().putExtra("launched_from_menu", true));
        KnoxHelpMainActivity activity = controller.get();
        assertEquals("Open Work", text(activity, R.id.help_enter_title_id));
        // Opened from the menu, the help hides the button bar.
        assertEquals(View.GONE, activity.findViewById(R.id.button_layout).getVisibility());
        controller.pause();
        assertEquals(Boolean.TRUE, PersonaDeviceState.shownHelp.get("100/2"));
    }

    @Test
    public void skippingWhileTheContainerIsLockedRecordsNothing() {
        ActivityController<KnoxHelpMainActivity> controller = help(new Intent());
        // The container is locked after the screen is set up and before Skip is tapped.
        PersonaDeviceState.setState(100, PersonaState.LOCKED);
        tap(controller.get(), R.id.btn_skip);
        assertTrue(controller.get().isFinishing());
        controller.pause();
        // Skip still closes the screen, but pausing records no help key.
        assertTrue(PersonaDeviceState.shownHelp.isEmpty());
    }
}
