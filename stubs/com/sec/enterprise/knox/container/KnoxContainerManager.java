/*
 * Stand-in for the device's vendor framework class KnoxContainerManager. Keeps its state in
 * android.os.PersonaDeviceState; removeContainer removes the container there and records it in
 * removedContainers (a Secure Folder's id also in removedSecureFolders).
 */
package com.sec.enterprise.knox.container;

import android.app.enterprise.ApplicationPolicy;
import android.app.enterprise.PasswordPolicy;
import android.app.enterprise.RestrictionPolicy;
import android.content.pm.PersonaInfo;
import android.os.PersonaDeviceState;

import com.sec.knox.container.ContainerCreationParams;

import java.util.List;

public class KnoxContainerManager {
    public static KnoxConfigurationType getConfigurationType(int containerId) {
        return PersonaDeviceState.configurationTypes.get(containerId);
    }

    public static List<KnoxConfigurationType> getDefaultConfigurationTypes() {
        return PersonaDeviceState.defaultConfigurationTypes;
    }

    public static ContainerCreationParams getContainerCreationParams(int containerId) {
        return PersonaDeviceState.creationParams.get(containerId);
    }

    /** 0 when removed; -1202 (does not exist) when there is no such container. */
    public static int removeContainer(int containerId) {
        PersonaDeviceState.calls.add("removeContainer " + containerId);
        PersonaInfo info = PersonaDeviceState.containers.remove(containerId);
        if (info == null) {
            return -1202;
        }
        if (info.isSecureFolder) {
            PersonaDeviceState.removedSecureFolders.add(containerId);
        }
        PersonaDeviceState.states.remove(containerId);
        PersonaDeviceState.removedContainers.add(containerId);
        return 0;
    }

    public boolean isMultifactorAuthenticationEnforced() {
        return PersonaDeviceState.multifactorAuthEnforced;
    }

    public PasswordPolicy getPasswordPolicy() {
        return new PasswordPolicy();
    }

    public RCPPolicy getRCPPolicy() {
        return new RCPPolicy();
    }

    public ContainerConfigurationPolicy getContainerConfigurationPolicy() {
        return new ContainerConfigurationPolicy();
    }

    public RestrictionPolicy getRestrictionPolicy() {
        return new RestrictionPolicy();
    }

    public ApplicationPolicy getApplicationPolicy() {
        return new ApplicationPolicy();
    }
}
