/*
 * Stand-in for the device's vendor framework class LightweightConfigurationType (the type of a
 * lightweight container); kept in android.os.PersonaDeviceState like its parent.
 */
package com.sec.enterprise.knox.container;

public class LightweightConfigurationType extends KnoxConfigurationType {
    public String folderDisabledChangeLayout;

    public String getFolderDisabledChangeLayout() {
        return folderDisabledChangeLayout;
    }
}
