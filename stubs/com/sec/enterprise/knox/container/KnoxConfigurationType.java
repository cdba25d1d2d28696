/*
 * Stand-in for the device's vendor framework class KnoxConfigurationType (the type a container
 * was created with). The instances live in android.os.PersonaDeviceState (configurationTypes,
 * defaultConfigurationTypes); their values are the fields below, which a test may set.
 */
package com.sec.enterprise.knox.container;

import java.util.ArrayList;
import java.util.List;

public class KnoxConfigurationType {
    public boolean userManaged;
    public boolean layoutSwitchingAllowed = true;
    public List<String> appInstallationList = new ArrayList<String>();
    public String customHomeScreenWallpaper;

    public boolean isUserManaged() {
        return userManaged;
    }

    public boolean isLayoutSwitchingAllowed() {
        return layoutSwitchingAllowed;
    }

    public List<String> getAppInstallationList() {
        return appInstallationList;
    }

    public String getCustomHomeScreenWallpaper() {
        return customHomeScreenWallpaper;
    }

    public void setCustomHomeScreenWallpaper(String path) {
        customHomeScreenWallpaper = path;
    }
}
