package com.sec.knox.containeragent2.host;

import android.app.ApplicationPackageManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.PersonaDeviceState;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplicationPackageManager;

/**
 * PackageManager as the device has it per user, which Robolectric does not keep: the owner (0) has
 * every package, a container those in PersonaDeviceState.installedApps. Installing a package that
 * is already on the device for another user adds it to that user's installed apps; a package the
 * device lacks throws NameNotFoundException.
 */
@Implements(value = ApplicationPackageManager.class, isInAndroidSdk = false)
public class InstallExistingShadowPackageManager extends ShadowApplicationPackageManager {

    @Implementation
    protected List<ResolveInfo> queryIntentActivitiesAsUser(Intent intent, int flags, int userId) {
        if (userId == 0) {
            return queryIntentActivities(intent, flags | PackageManager.MATCH_DISABLED_COMPONENTS);
        }
        List<ResolveInfo> list = new ArrayList<>(queryIntentActivities(intent, flags));
        list.removeIf(ri -> !PersonaDeviceState.listOf(PersonaDeviceState.installedApps, userId)
                .contains(ri.activityInfo.packageName));
        return list;
    }

    @Implementation
    @Override
    protected int installExistingPackageAsUser(String packageName, int userId)
            throws PackageManager.NameNotFoundException {
        getPackageInfo(packageName, 0);
        PersonaDeviceState.listOf(PersonaDeviceState.installedApps, userId).add(packageName);
        return PackageManager.INSTALL_SUCCEEDED;
    }
}
