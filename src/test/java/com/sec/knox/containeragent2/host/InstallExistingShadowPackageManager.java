package com.sec.knox.containeragent2.host;

import android.app.ApplicationPackageManager;
import android.content.pm.PackageManager;
import android.os.PersonaDeviceState;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplicationPackageManager;

/**
 * PackageManager as the device has it for installing a package that is already on the device for
 * another user: the package joins that user's installed apps (PersonaDeviceState.installedApps);
 * a package the device lacks throws NameNotFoundException.
 */
@Implements(value = ApplicationPackageManager.class, isInAndroidSdk = false)
public class InstallExistingShadowPackageManager extends ShadowApplicationPackageManager {

    @Implementation
    @Override
    protected int installExistingPackageAsUser(String packageName, int userId)
            throws PackageManager.NameNotFoundException {
        getPackageInfo(packageName, 0);
        PersonaDeviceState.listOf(PersonaDeviceState.installedApps, userId).add(packageName);
        return PackageManager.INSTALL_SUCCEEDED;
    }
}
