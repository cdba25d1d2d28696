/*
 * Stand-in for the device's vendor framework class PersonaInfo (a container's description).
 * The instances live in PersonaDeviceState.containers; the rest of its state is kept there too.
 */
package android.content.pm;

import android.os.PersonaDeviceState;

import java.util.ArrayList;
import java.util.List;

public class PersonaInfo {
    public int id;
    public String name;
    public boolean isUserManaged;
    public boolean isLightWeightContainer;
    public boolean isSecureFolder;
    public boolean isKioskModeEnabled;
    public boolean sdpEnabled;
    public boolean isSdpMinor;
    public boolean shownLauncherHelp;

    public boolean isECContainer() {
        return PersonaDeviceState.ecNames.containsKey(id);
    }

    public boolean isMigratedPersona() {
        return PersonaDeviceState.migratedPersonas.contains(id);
    }

    /** The persona's own installed-package list, apart from the apps the container holds. */
    public final List<String> installedPkgList = new ArrayList<String>();

    public List<String> getInstalledPkgList() {
        return installedPkgList;
    }
}
