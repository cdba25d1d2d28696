/*
 * Drives KnoxPackageStateReceiver with package added and removed broadcasts and checks the
 * input-method list that PersonaDeviceState holds for container 100. install registers a package
 * with two services, one guarded by BIND_INPUT_METHOD and one not, and records a chosen installer.
 * send builds the package: intent with a user handle extra, confirms the manifest routes that
 * intent to the receiver, and then calls onReceive directly.
 */
package com.sec.knox.containeragent2;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.net.Uri;
import android.os.PersonaDeviceState;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowProcess;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class KnoxPackageStateReceiverTest {
    private static final String STORE = "com.sec.android.app.samsungapps";
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // Android gives each user a uid range of 100000, so 100 * 100000 + 10000 = 10010000 is app
        // id 10000 in user 100, and the process appears to run inside container 100.
        ShadowProcess.setUid(100 * 100000 + 10000);
        PersonaDeviceState.addContainer(100, "Work");
    }

    private void install(String pkg, String installer) {
        ServiceInfo ime = new ServiceInfo();
        ime.packageName = pkg;
        ime.name = pkg + ".Ime";
        // Only this BIND_INPUT_METHOD service is expected in the list; the Sync service next to it
        // shows that other services of the same package are left out.
        ime.permission = "android.permission.BIND_INPUT_METHOD";
        ServiceInfo other = new ServiceInfo();
        other.packageName = pkg;
        other.name = pkg + ".Sync";
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.services = new ServiceInfo[] {ime, other};
        shadowOf(context.getPackageManager()).installPackage(info);
        // The installer recorded here is what separates the store case from
        // imeFromAnotherInstallerIsNotAdded.
        context.getPackageManager().setInstallerPackageName(pkg, installer);
    }

    private void send(String action, String pkg, int user) {
        // Robolectric registers manifest receivers by action only, so it would not match the
        // package: data; the receiver the manifest names for the intent gets it here.
        Intent intent = new Intent(action, Uri.parse("package:" + pkg))
                .putExtra("android.intent.extra.user_handle", user);
        List<ResolveInfo> found = context.getPackageManager().queryBroadcastReceivers(intent, 0);
        // found.get(0) fails the test outright if the manifest declares no receiver for this
        // action and data.
        assertEquals(KnoxPackageStateReceiver.class.getName(), found.get(0).activityInfo.name);
        new KnoxPackageStateReceiver().onReceive(context, intent);
    }

    private List<String> imes() {
        return PersonaDeviceState.listOf(PersonaDeviceState.imeApps, 100);
    }

    @Test
    public void imeFromTheStoreIsAddedAndRemovedWithItsPackage() {
        install("com.x", STORE);
        send(Intent.ACTION_PACKAGE_ADDED, "com.x", 100);
        // Entries take the short component form, package then "/.Ime".
        assertEquals(Arrays.asList("com.x/.Ime"), imes());

        // A removal for user 0 leaves container 100's list as it was; only the removal for user
        // 100 clears the entry.
        send(Intent.ACTION_PACKAGE_REMOVED, "com.x", 0);
        assertEquals(Arrays.asList("com.x/.Ime"), imes());
        send(Intent.ACTION_PACKAGE_REMOVED, "com.x", 100);
        assertEquals(Collections.emptyList(), imes());
    }

    @Test
    public void imeFromAnotherInstallerIsNotAdded() {
        install("com.x", "com.other.store");
        send(Intent.ACTION_PACKAGE_ADDED, "com.x", 100);
        assertEquals(Collections.emptyList(), imes());
    }

    @Test
    public void nonSecureAppClearsTheListInsteadOfAddingItsIme() {
        // com.y is listed as well, and the assertion below expects the whole list emptied, not
        // only com.x taken out.
        PersonaDeviceState.nonSecureApps.add("com.x");
        PersonaDeviceState.nonSecureApps.add("com.y");
        install("com.x", STORE);
        send(Intent.ACTION_PACKAGE_ADDED, "com.x", 100);
        assertEquals(Collections.emptyList(), imes());
        assertEquals(Collections.emptyList(), PersonaDeviceState.nonSecureApps);
    }
}
