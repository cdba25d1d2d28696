/*
 * Stand-in for the device's vendor SDK class SDualScreenActivity. makeIntent is recorded in
 * android.os.PersonaDeviceState.calls.
 */
package com.samsung.android.sdk.dualscreen;

import android.app.Activity;
import android.content.Intent;
import android.os.PersonaDeviceState;

public class SDualScreenActivity {

    /** The screen an activity shows on. */
    public static class DualScreen {
    }

    private final DualScreen screen = new DualScreen();

    public SDualScreenActivity(Activity activity) {
    }

    public DualScreen getScreen() {
        return screen;
    }

    public static void makeIntent(Activity activity, Intent intent, DualScreen screen, int launchMode) {
        PersonaDeviceState.calls.add("makeIntent " + intent + " " + launchMode);
    }
}
