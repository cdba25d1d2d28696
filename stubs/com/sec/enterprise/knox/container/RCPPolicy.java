/*
 * Stand-in for the device's vendor framework class RCPPolicy (the container's data sharing
 * policy). Keeps its values in android.os.PersonaDeviceState.
 */
package com.sec.enterprise.knox.container;

import android.os.PersonaDeviceState;

public class RCPPolicy {

    public boolean isMoveAppsToContainerAllowed() {
        return PersonaDeviceState.moveAppsToContainerAllowed;
    }

    public boolean allowShareClipboardDataToOwner(boolean allow) {
        PersonaDeviceState.shareClipboardToOwner = allow;
        return true;
    }
}
