/*
 * Stand-in for the device's vendor framework class RestrictionPolicy. Keeps its values in
 * android.os.PersonaDeviceState.
 */
package android.app.enterprise;

import android.os.PersonaDeviceState;

public class RestrictionPolicy {

    public boolean isWallpaperChangeAllowed(boolean showMsg) {
        return PersonaDeviceState.wallpaperChangeAllowed;
    }

    public boolean isSettingsChangesAllowed(boolean showMsg) {
        return PersonaDeviceState.settingsChangesAllowed;
    }
}
