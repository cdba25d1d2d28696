/*
 * Starts the reset service in user 100's process and checks what it restores. With container 100
 * present, the security timeout goes back to 600000 ms (10 minutes) from 5000. Two system settings
 * of user 100, the owner's air button and setup-complete, and the global mobile data and
 * provisioned flags take their set values, and the service stops itself. Without the container
 * nothing is written, and the service still stops itself.
 */
package com.sec.knox.containeragent2.detector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.Intent;
import android.os.PersonaDeviceState;
import android.provider.Settings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowProcess;

@RunWith(RobolectricTestRunner.class)
public class KnoxResetContainerServiceTest {
    private final ContentResolver cr = RuntimeEnvironment.getApplication().getContentResolver();

    @Before
    public void setUp() {
        ShadowProcess.setUid(100 * 100000 + 10000);
    }

    private KnoxResetContainerService start() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), KnoxResetContainerService.class);
        // create followed by startCommand with flags 0 and startId 1 runs onStartCommand directly,
        // so its effects can be read as soon as start returns.
        return Robolectric.buildService(KnoxResetContainerService.class, intent).create().startCommand(0, 1).get();
    }

    @Test
    public void resetRestoresTheContainersTimeoutAndSettings() {
        PersonaDeviceState.addContainer(100, "Work");
        PersonaDeviceState.securityTimeouts.put(100, 5000);
        KnoxResetContainerService service = start();
        assertEquals(Integer.valueOf(600000), PersonaDeviceState.securityTimeouts.get(100));
        assertEquals(1, Settings.System.getIntForUser(cr, "knox.power_button_instantly_locks", 0, 100));
        assertEquals(1, Settings.System.getIntForUser(cr, "user_dependent_mobile_settings", 0, 100));
        // Each default passed here is the opposite of the expected value (1 for this owner
        // setting, 0 for the others), so every assertion passes only if the service wrote the
        // value.
        assertEquals(0, Settings.System.getIntForUser(cr, "air_button_onoff", 1, 0));
        assertEquals(1, Settings.Secure.getIntForUser(cr, "user_setup_complete", 0, 0));
        assertEquals(1, Settings.Global.getInt(cr, "mobile_data", 0));
        assertEquals(1, Settings.Global.getInt(cr, "device_provisioned", 0));
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void withoutAContainerNothingIsResetAndTheServiceStops() {
        KnoxResetContainerService service = start();
        assertNull(PersonaDeviceState.securityTimeouts.get(100));
        assertEquals(0, Settings.System.getIntForUser(cr, "knox.power_button_instantly_locks", 0, 100));
        assertTrue(shadowOf(service).isStoppedBySelf());
    }
}
