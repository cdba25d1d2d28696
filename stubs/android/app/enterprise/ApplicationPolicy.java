/*
 * Stand-in for the device's vendor framework class ApplicationPolicy. The applications an admin
 * disabled are kept in android.os.PersonaDeviceState.disabledApplications.
 */
package android.app.enterprise;

import android.os.PersonaDeviceState;

public class ApplicationPolicy {

    public boolean getApplicationStateEnabled(String packageName) {
        return !PersonaDeviceState.disabledApplications.contains(packageName);
    }
}
