/*
 * Shows the screen's dialog fragment in a plain activity and checks that it is showing again after
 * the activity is recreated.
 */
package com.sec.knox.containeragent2.ui.settings;

import static org.junit.Assert.*;

import android.app.Activity;
import android.app.DialogFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class KnoxSettingsDialogTest {

    @Test
    public void aShownDialogComesBackAfterRecreation() {
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
        KnoxSettingsDialog.getInstance(0, "Title", "Body", null)
                .show(controller.get().getFragmentManager(), "dialog");
        // Applies the show transaction now; otherwise the fragment is not yet in the manager when
        // the activity is recreated, and nothing is restored.
        controller.get().getFragmentManager().executePendingTransactions();
        controller.recreate();
        DialogFragment shown = (DialogFragment) controller.get().getFragmentManager().findFragmentByTag("dialog");
        assertTrue(shown.getDialog().isShowing());
    }
}
