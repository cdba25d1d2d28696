/*
 * Stand-in for the device's vendor framework class ContainerCreationParams (what a container was
 * created with). The instances live in android.os.PersonaDeviceState.creationParams; their values
 * are the fields below, which a test may set.
 */
package com.sec.knox.container;

public class ContainerCreationParams {
    public String backupPin;
    public boolean restoreSelection;
    public boolean isMigrationFlow;

    public String getBackupPin() {
        return backupPin;
    }

    public boolean getRestoreSelection() {
        return restoreSelection;
    }

    public boolean getIsMigrationFlow() {
        return isMigrationFlow;
    }
}
