/*
 * Stand-in for the device's vendor SDK class SDualScreen. The device's dual-screen features are
 * kept in android.os.PersonaDeviceState.dualScreenFeatures (none by default).
 */
package com.samsung.android.sdk.dualscreen;

import android.os.PersonaDeviceState;

public class SDualScreen {

    public boolean isFeatureEnabled(int feature) {
        return PersonaDeviceState.dualScreenFeatures.contains(feature);
    }
}
