/*
 * Checks that a settings-usage update made in container 100's process reaches the owner's usage
 * provider as one insert call, whose bundle carries the container id and the menu and submenu
 * passed in.
 */
package com.sec.knox.containeragent2.knoxusage;

import static org.junit.Assert.assertEquals;

import android.os.Bundle;
import android.os.PersonaDeviceState;

import com.sec.knox.containeragent2.ui.settings.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowProcess;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class KnoxUsageStoreTest {

    @Test
    public void settingsUsageFromAContainerReachesTheOwnersProvider() {
        ShadowProcess.setUid(100 * 100000 + 10000);
        Utils.updateKnoxSettingsDb(RuntimeEnvironment.getApplication(), "100", "SHARE", "SHARE-ON");
        // Equality with a one-item list also proves that no other call was logged.
        assertEquals(Arrays.asList("usage update knox_settings_insert"), PersonaDeviceState.calls);
        Bundle b = PersonaDeviceState.usageBundles.get(0);
        assertEquals("100", b.getString("persona_id"));
        assertEquals("SHARE", b.getString("setting_menu"));
        assertEquals("SHARE-ON", b.getString("setting_submenu"));
    }
}
