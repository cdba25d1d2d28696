/*
 * Checks that the locked screen stays open after setup, with its progress circle invisible and its
 * OK button visible, and finishes only when OK is clicked.
 */
package com.sec.knox.containeragent2.ui.klms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.sec.knox.containeragent2.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ContainerKLMSLockedActivityTest {

    @Test
    public void lockedScreenStaysUpUntilOk() {
        ContainerKLMSLockedActivity activity =
                Robolectric.buildActivity(ContainerKLMSLockedActivity.class).setup().get();
        assertFalse(activity.isFinishing());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.progressCircleInstall).getVisibility());
        View ok = activity.findViewById(R.id.lock_btn_ok);
        assertEquals(View.VISIBLE, ok.getVisibility());
        // The OK click is the only thing that finishes the activity here.
        ok.performClick();
        assertTrue(activity.isFinishing());
    }
}
