/*
 * Stand-in for the device's vendor framework class FloatingFeature (the device's feature table).
 * The features are kept in android.os.PersonaDeviceState.floatingFeatures (none by default).
 */
package com.samsung.android.feature;

import android.os.PersonaDeviceState;

public class FloatingFeature {
    private static final FloatingFeature INSTANCE = new FloatingFeature();

    public static FloatingFeature getInstance() {
        return INSTANCE;
    }

    public boolean getEnableStatus(String tag) {
        return Boolean.parseBoolean(PersonaDeviceState.floatingFeatures.get(tag));
    }

    public String getString(String tag) {
        return PersonaDeviceState.floatingFeatures.get(tag);
    }
}
