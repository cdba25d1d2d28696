package com.sec.knox.containeragent2.ui.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PersonaInfo;
import android.os.PersonaDeviceState;
import android.widget.ListView;
import android.widget.TextView;

import com.sec.knox.containeragent2.R;
import com.sec.knox.containeragent2.ui.KnoxRemoveConfirmActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowProcess;

@RunWith(RobolectricTestRunner.class)
public class KnoxSettingsAboutKnoxActivityTest {
    private PersonaInfo info;

    @Before
    public void setUp() {
        ShadowProcess.setUid(100 * 100000 + 10000);
        info = PersonaDeviceState.addContainer(100, "Work");
    }

    private KnoxSettingsAboutKnoxActivity start() {
        return Robolectric.buildActivity(KnoxSettingsAboutKnoxActivity.class,
                new Intent().setClassName("com.sec.knox.containeragent2", KnoxSettingsAboutKnoxActivity.class.getName()))
                .setup().get();
    }

    /** Clicks the About row at the list position and returns the class of the screen it opens. */
    private String clickRow(KnoxSettingsAboutKnoxActivity a, int position) {
        ListView list = a.findViewById(R.id.about_menu_list);
        shadowOf(list).populateItems();
        list.performItemClick(list.getChildAt(position), position, position);
        Intent next = shadowOf(a).getNextStartedActivity();
        return next == null ? null : next.getComponent().getClassName();
    }

    @Test
    public void showsVersionAndRowsOpenTheirScreens() {
        info.isUserManaged = true;
        KnoxSettingsAboutKnoxActivity a = start();
        assertEquals("Version 2.7", ((TextView) a.findViewById(R.id.current_version)).getText().toString());
        assertEquals(KnoxSettingsShowTermsAndConditionsActivity.class.getName(), clickRow(a, 1));
        assertEquals(KnoxSettingsShowOpenSourceLicensesActivity.class.getName(), clickRow(a, 2));
        assertEquals(KnoxRemoveConfirmActivity.class.getName(), clickRow(a, 3));
    }
}
