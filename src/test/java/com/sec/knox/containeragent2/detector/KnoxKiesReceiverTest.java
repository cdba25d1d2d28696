/*
 * Plays the backup app against KnoxKiesReceiver. request broadcasts a REQUEST action with SOURCE,
 * SAVE_PATH and SESSION_KEY extras and waits for the RESPONSE_KNOX_SETTINGS broadcast that comes
 * back. setUp makes the process run as container 100, registers the listener that collects
 * responses, and seeds three settings in PersonaDeviceState. Backups are checked by decrypting
 * knoxsettings.az and reading the single XML entry inside; restores are checked through the
 * settings they write back.
 */
package com.sec.knox.containeragent2.detector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.os.Environment;
import android.os.Looper;
import android.os.PersonaDeviceState;
import android.os.UserManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowProcess;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipInputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/** The container's settings backed up and restored on the backup app's broadcasts. */
@RunWith(RobolectricTestRunner.class)
public class KnoxKiesReceiverTest {
    /**
     * Requests must name this SOURCE; requestsFromAnotherAppAreIgnored shows that any other value
     * gets no answer.
     */
    private static final String BNR = "com.samsung.knox.bnr";
    private static final String PERMISSION = "com.sec.knox.containeragent2.permission.BACKUP_RESTORE_KNOX_SETTINGS";
    /**
     * Holds every response in arrival order; request reads only the first one that arrives after
     * its own send.
     */
    private final List<Intent> responses = new ArrayList<>();
    private Application app;

    @Before
    public void setUp() {
        // 100 * 100000 + 10000 is app id 10000 in user 100, so the receiver sees itself running
        // inside container 100.
        ShadowProcess.setUid(100 * 100000 + 10000);
        PersonaDeviceState.addContainer(100, "Work").isUserManaged = true;
        app = RuntimeEnvironment.getApplication();
        shadowOf((UserManager) app.getSystemService(Context.USER_SERVICE)).addUser(100, "Work", 0);
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                responses.add(intent);
            }
        }, new IntentFilter("com.sec.knox.containeragent2.RESPONSE_KNOX_SETTINGS"), Context.RECEIVER_EXPORTED);
        // These three values are the ones the backup XML is checked for: timeout 300000,
        // switchNotif false and the Calendar import policy "true".
        PersonaDeviceState.securityTimeouts.put(100, 300000);
        PersonaDeviceState.switchNotif.put(100, false);
        PersonaDeviceState.rcpDataPolicies.put("Calendar/knox-import-data", "true");
    }

    /** Sends the backup app's request; the response broadcast, or null when none comes. */
    private Intent request(String action, String source, String key, String path) throws InterruptedException {
        // n is taken before sending, so an answer to an earlier request is not mistaken for this
        // one.
        int n = responses.size();
        app.sendBroadcast(new Intent("com.sec.knox.containeragent2." + action).putExtra("SOURCE", source)
                .putExtra("SAVE_PATH", path).putExtra("SESSION_KEY", key));
        // The main looper is idled and the thread sleeps 10 ms per round for up to 300 rounds, so
        // about 3 seconds pass before giving up with null.
        for (int i = 0; i < 300 && responses.size() == n; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return responses.size() > n ? responses.get(n) : null;
    }

    private Intent backup(String path) throws InterruptedException {
        return request("REQUEST_BACKUP_KNOX_SETTINGS", BNR, "abc", path);
    }

    private Intent restore(String key, String path) throws InterruptedException {
        // The restore action is spelled REQUEST.RESTORE_KNOX_SETTINGS, with a dot, unlike the
        // backup action.
        return request("REQUEST.RESTORE_KNOX_SETTINGS", BNR, key, path);
    }

    private static File az(String path) {
        // For example, "/kies_test" gives the file kies_test/knoxsettings.az under external
        // storage.
        return new File(Environment.getExternalStorageDirectory(), path + "/knoxsettings.az");
    }

    /** The backup app's side: IV, then AES-CBC under the first 16 bytes of SHA-256 of the key. */
    private static byte[] decrypt(File az, String key) throws Exception {
        byte[] all = Files.readAllBytes(az.toPath());
        // SHA-256 yields 32 bytes, and copyOf keeps the first 16, giving an AES-128 key.
        byte[] k = Arrays.copyOf(MessageDigest.getInstance("SHA-256")
                .digest(key.getBytes(StandardCharsets.UTF_8)), 16);
        Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
        // The IV is the file's first 16 bytes, and the ciphertext is everything after it.
        c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(k, "AES"), new IvParameterSpec(all, 0, 16));
        return c.doFinal(all, 16, all.length - 16);
    }

    @Test
    public void backupWritesTheEncryptedSettingsAndAnswers() throws Exception {
        Intent response = backup("/kies_test");
        // 0 means success; the default of -9 keeps a missing RESULT extra distinct from the -1
        // failure.
        assertEquals(0, response.getIntExtra("RESULT", -9));
        assertEquals("BACKUP", response.getStringExtra("OPERATION"));
        assertEquals(BNR, response.getStringExtra("SOURCE"));

        ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(decrypt(az("/kies_test"), "abc")));
        assertEquals("knox.settings.backup.data.xml", zip.getNextEntry().getName());
        String xml = new String(zip.readAllBytes(), StandardCharsets.UTF_8);
        assertNull(zip.getNextEntry());
        // Splitting on name=" gives one piece more than there are occurrences, so 9 pieces mean 8
        // settings.
        assertEquals(8, xml.split("name=\"").length - 1);
        assertTrue(xml, xml.contains("name=\"pref_security_time_out\" value=\"300000\""));
        assertTrue(xml, xml.contains("name=\"pref_quickmode_change\" value=\"false\""));
        // The Calendar import policy "true" comes out as pref_showingoption_personalcalendar, and
        // switchNotif false as pref_quickmode_change.
        assertTrue(xml, xml.contains("name=\"pref_showingoption_personalcalendar\" value=\"true\""));
    }

    @Test
    public void requestsFromAnotherAppAreIgnored() throws Exception {
        assertNull(request("REQUEST_BACKUP_KNOX_SETTINGS", "com.evil", "abc", "/kies_test"));
        assertFalse(az("/kies_test").exists());
        // A request with no extras at all, delivered by one idle; the test only goes on.
        app.sendBroadcast(new Intent("com.sec.knox.containeragent2.REQUEST_BACKUP_KNOX_SETTINGS"));
        shadowOf(Looper.getMainLooper()).idle();

        // Any app can name the backup app as its source: Android delivers only to senders that
        // hold the receiver's permission, which only apps signed with this app's key get.
        // (Robolectric registers manifest receivers by action alone, so the manifest is checked.)
        PackageManager pm = app.getPackageManager();
        assertEquals(PERMISSION, pm.getReceiverInfo(new ComponentName(app, KnoxKiesReceiver.class), 0).permission);
        assertEquals(PermissionInfo.PROTECTION_SIGNATURE, pm.getPermissionInfo(PERMISSION, 0).getProtection());
    }

    @Test
    public void restorePutsTheBackedUpSettingsBack() throws Exception {
        backup("/kies_test");
        // The live values are changed after the backup, so the restore has something visible to
        // put back.
        PersonaDeviceState.securityTimeouts.put(100, 5000);
        PersonaDeviceState.switchNotif.clear();
        PersonaDeviceState.rcpDataPolicies.clear();

        Intent response = restore("abc", "/kies_test");
        assertEquals(0, response.getIntExtra("RESULT", -9));
        assertEquals("RESTORE", response.getStringExtra("OPERATION"));
        assertEquals(300000, (int) PersonaDeviceState.securityTimeouts.get(100));
        assertFalse(PersonaDeviceState.switchNotif.get(100));
        assertEquals("true", PersonaDeviceState.rcpDataPolicies.get("Calendar/knox-import-data"));
        // Contacts/knox-export-data was never seeded, yet after the restore it reads "false",
        // which the restore sets.
        assertEquals("false", PersonaDeviceState.rcpDataPolicies.get("Contacts/knox-export-data"));
        // The restore also calls launchPersonaHome with 0, which the "launchPersonaHome 0" entry
        // in PersonaDeviceState.calls shows.
        assertTrue(PersonaDeviceState.calls.contains("launchPersonaHome 0"));
    }

    @Test
    public void restoreAppliesOnlyTheFileItIsGivenAndItsKey() throws Exception {
        // Two backups at different paths: /old holds timeout 300000 and /new holds 120000.
        backup("/old");
        PersonaDeviceState.securityTimeouts.put(100, 120000);
        backup("/new");
        // Restoring /old brings back 300000, not the newer file's value.
        restore("abc", "/old");
        assertEquals(300000, (int) PersonaDeviceState.securityTimeouts.get(100));

        // With PKCS5 padding, a wrong key can still decrypt without error by chance, at about one
        // key in 256. The loop picks a key the decryption rejects, so the -1 case is certain.
        String wrongKey = "abd";
        for (int i = 0; decrypts(az("/new"), wrongKey); i++) {
            wrongKey = "abd" + i;
        }
        PersonaDeviceState.securityTimeouts.put(100, 5000);
        // A failed restore answers -1 and leaves the timeout at 5000.
        assertEquals(-1, restore(wrongKey, "/new").getIntExtra("RESULT", -9));
        assertEquals(5000, (int) PersonaDeviceState.securityTimeouts.get(100));
        // The right key then restores /new's 120000.
        assertEquals(0, restore("abc", "/new").getIntExtra("RESULT", -9));
        assertEquals(120000, (int) PersonaDeviceState.securityTimeouts.get(100));
    }

    /**
     * A bad key shows up as a padding failure, a GeneralSecurityException, and gives false.
     */
    private static boolean decrypts(File az, String key) throws Exception {
        try {
            decrypt(az, key);
            return true;
        } catch (GeneralSecurityException e) {
            return false;
        }
    }
}
