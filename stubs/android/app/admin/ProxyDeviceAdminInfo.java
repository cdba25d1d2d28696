/*
 * Stand-in for the device's vendor framework class ProxyDeviceAdminInfo (a container's proxy
 * admin); the lists are kept in android.os.PersonaDeviceState.proxyAdmins.
 */
package android.app.admin;

import android.content.ComponentName;

public class ProxyDeviceAdminInfo {
    private final ComponentName component;

    public ProxyDeviceAdminInfo(ComponentName component) {
        this.component = component;
    }

    public ComponentName getComponent() {
        return component;
    }
}
