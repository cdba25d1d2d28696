/*
 * Stand-in for the device's vendor framework class ContainerConfigurationPolicy. Keeps its value
 * in android.os.PersonaDeviceState.
 */
package com.sec.enterprise.knox.container;

import android.os.PersonaDeviceState;

public class ContainerConfigurationPolicy {

    public boolean getEnforceAuthForContainer() {
        return PersonaDeviceState.enforceAuthForContainer;
    }
}
