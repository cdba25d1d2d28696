/*
 * Stand-in for the device's vendor framework class BasePasswordPolicy. Keeps its values in
 * android.os.PersonaDeviceState.
 */
package android.app.enterprise;

import android.content.ComponentName;
import android.os.PersonaDeviceState;

public class BasePasswordPolicy {

    /** 0 = no limit set. */
    public int getMaximumFailedPasswordsForWipe(ComponentName admin) {
        return PersonaDeviceState.maxFailedForWipe;
    }
}
