/*
 * Drives the boot-completed receiver in container 100's process and checks what it does with a
 * stored backup PIN. setUp gives user 100 an alphabetic lock and saves a firmware version of "OLD"
 * while the build property reads "NEW_1". bootWithPin broadcasts boot and polls until "NEW" is
 * saved, because the receiver's work ends off the main looper. The tests check that a numeric PIN
 * reaches the device's backup PINs, that a non-numeric one does not, and that an unchanged saved
 * version leaves the PIN in place.
 */
package com.sec.knox.containeragent2.detector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.PersonaDeviceState;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowSystemProperties;

@RunWith(RobolectricTestRunner.class)
public class KnoxMigrationReceiverTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // Uid 10010000 is app uid 10000 of user 100, so the receiver runs as the container added
        // next.
        ShadowProcess.setUid(100 * 100000 + 10000);
        PersonaDeviceState.addContainer(100, "Work").isUserManaged = true;
        PersonaDeviceState.lockPasswords.put(100, "abcd1");
        PersonaDeviceState.lockQualities.put(100, DevicePolicyManager.PASSWORD_QUALITY_ALPHABETIC);
        ShadowSystemProperties.override("ro.build.PDA", "NEW_1");
        // The saved "OLD" differs from the "NEW" the receiver saves for "NEW_1", which is what
        // makes this boot count as a firmware change.
        prefs("FIRMWARE_VERSION").edit().putString("KEY_FIRMWARE_VERSION", "OLD").commit();
    }

    private SharedPreferences prefs(String name) {
        return app.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    /** Boots with that backup PIN stored and waits for the receiver's worker to save the version. */
    private void bootWithPin(String pin) throws InterruptedException {
        prefs("BACKUP_PIN").edit().putString("key", pin).commit();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        ShadowLooper.idleMainLooper();
        // Polls at most 500 times with 10 ms sleeps, about 5 s, for the worker's write; the
        // assertion after the loop fails if the write never comes.
        for (int i = 0; i < 500 && !"NEW".equals(prefs("FIRMWARE_VERSION").getString("KEY_FIRMWARE_VERSION", null)); i++) {
            Thread.sleep(10);
        }
        assertEquals("NEW", prefs("FIRMWARE_VERSION").getString("KEY_FIRMWARE_VERSION", null));
        // The stored PIN is removed even when it is not migrated, which the non-numeric test also
        // relies on through this helper.
        assertFalse(prefs("BACKUP_PIN").contains("key"));
    }

    @Test
    public void backupPinMovesToTheDeviceAfterAFirmwareChange() throws Exception {
        bootWithPin("1234");
        assertEquals("1234", PersonaDeviceState.backupPins.get(100));
    }

    @Test
    public void pinThatIsNotANumberIsNotMigrated() throws Exception {
        bootWithPin("abcd");
        assertNull(PersonaDeviceState.backupPins.get(100));
    }

    @Test
    public void sameFirmwareMigratesNothing() throws Exception {
        prefs("FIRMWARE_VERSION").edit().putString("KEY_FIRMWARE_VERSION", "NEW").commit();
        prefs("BACKUP_PIN").edit().putString("key", "1234").commit();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        ShadowLooper.idleMainLooper();
        // With no write to poll for here, a fixed wait gives a worker the chance to run before the
        // checks.
        Thread.sleep(200); // time for a worker, were one started
        assertTrue(prefs("BACKUP_PIN").contains("key"));
        assertNull(PersonaDeviceState.backupPins.get(100));
    }
}
