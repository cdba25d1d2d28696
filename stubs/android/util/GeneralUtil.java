/*
 * Stand-in for the device's vendor framework class GeneralUtil. Whether the device is a tablet is
 * kept in android.os.PersonaDeviceState.tablet (a phone by default).
 */
package android.util;

import android.os.PersonaDeviceState;

public class GeneralUtil {

    public static boolean isTablet() {
        return PersonaDeviceState.tablet;
    }
}
