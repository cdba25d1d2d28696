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
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowApplicationPackageManager;

/**
 * PackageManager as the device has it per user, which Robolectric does not keep: the owner (0) has
 * every package, a container those in PersonaDeviceState.installedApps. Installing a package that
 * is already on the device for another user adds it to that user's installed apps; a package the
 * device lacks throws NameNotFoundException. An app's enabled state is kept per user as well:
 * the owner's is Robolectric's, another user's is in PersonaDeviceState.appEnabledStates.
 */
@Implements(value = ApplicationPackageManager.class, isInAndroidSdk = false)
public class InstallExistingShadowPackageManager extends ShadowApplicationPackageManager {
    @RealObject
    private ApplicationPackageManager realObject;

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

    @Implementation
    @Override
    protected int getApplicationEnabledSetting(String packageName) {
        int userId = realObject.getUserId();
        if (userId == 0) {
            return super.getApplicationEnabledSetting(packageName);
        }
        Integer state = PersonaDeviceState.appEnabledStates.get(userId + "/" + packageName);
        return state == null ? PackageManager.COMPONENT_ENABLED_STATE_DEFAULT : state;
    }

    @Implementation
    @Override
    protected void setApplicationEnabledSetting(String packageName, int newState, int flags) {
        int userId = realObject.getUserId();
        if (userId == 0) {
            super.setApplicationEnabledSetting(packageName, newState, flags);
        } else {
            PersonaDeviceState.appEnabledStates.put(userId + "/" + packageName, newState);
        }
    }
}
