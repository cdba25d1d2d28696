/*
 * Stand-in for the device's vendor framework class PersonaManager (the "persona" system service).
 * Keeps its state in PersonaDeviceState; calls without a user id act for the process's user.
 */
package android.os;

import android.content.Context;
import android.content.IRCPInterface;
import android.content.pm.PersonaAttribute;
import android.content.pm.PersonaInfo;
import android.content.pm.PersonaNewEvent;
import android.content.pm.PersonaState;
import android.graphics.Bitmap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class PersonaManager {
    public static String[] excludedPackages;
    public static String[] excludedPackagesForMyKnox;
    public static String[] mdmPackages;
    public static String[] approvedPackages;
    public static String[] chinaStorePackages;

    /** Container versions, in order; toString gives the dotted form ("2.4.0"). */
    public enum KnoxContainerVersion {
        KNOX_CONTAINER_VERSION_2_2_0,
        KNOX_CONTAINER_VERSION_2_4_0,
        KNOX_CONTAINER_VERSION_2_5_0,
        KNOX_CONTAINER_VERSION_2_6_0,
        KNOX_CONTAINER_VERSION_2_7_0;

        @Override
        public String toString() {
            return name().substring("KNOX_CONTAINER_VERSION_".length()).replace('_', '.');
        }
    }

    public enum AppType {
        IME
    }

    /** A container's state manager (what getStateManager returns). */
    public static class StateManager {
        private final int userId;

        StateManager(int userId) {
            this.userId = userId;
        }

        public PersonaState getState() {
            return PersonaDeviceState.state(userId);
        }

        public boolean inState(PersonaState state) {
            return getState().equals(state);
        }

        public boolean isAttribute(PersonaAttribute attribute) {
            return PersonaDeviceState.attributesOf(userId).contains(attribute);
        }

        public void setAttribute(PersonaAttribute attribute, boolean set) {
            if (set) {
                PersonaDeviceState.attributesOf(userId).add(attribute);
            } else {
                PersonaDeviceState.attributesOf(userId).remove(attribute);
            }
        }

        /** USER_UNLOCK makes the container ACTIVE. */
        public void fireEvent(PersonaNewEvent event) {
            PersonaDeviceState.calls.add("fireEvent " + userId + " " + event);
            if (event == PersonaNewEvent.USER_UNLOCK) {
                PersonaDeviceState.setState(userId, PersonaState.ACTIVE);
            }
        }
    }

    private static int me() {
        return UserHandle.myUserId();
    }

    // Versions and device information.

    public static Bundle getKnoxInfo() {
        return PersonaDeviceState.knoxInfo;
    }

    public static KnoxContainerVersion getKnoxContainerVersion() {
        return PersonaDeviceState.containerVersion;
    }

    public static boolean isKnoxVersionSupported(KnoxContainerVersion version) {
        return PersonaDeviceState.containerVersion.compareTo(version) >= 0;
    }

    public static boolean isKioskModeEnabled(Context context) {
        PersonaInfo info = PersonaDeviceState.containers.get(me());
        return info != null && info.isKioskModeEnabled;
    }

    public static boolean isSecureFolderId() {
        return isSecureFolderId(me());
    }

    public static boolean isSecureFolderId(int userId) {
        PersonaInfo info = PersonaDeviceState.containers.get(userId);
        return info != null ? info.isSecureFolder : PersonaDeviceState.removedSecureFolders.contains(userId);
    }

    public static String getPersonaName(Context context, int userId) {
        PersonaInfo info = PersonaDeviceState.containers.get(userId);
        return info != null ? info.name : null;
    }

    public boolean isKioskModeEnabled(int userId) {
        PersonaInfo info = PersonaDeviceState.containers.get(userId);
        return info != null && info.isKioskModeEnabled;
    }

    public boolean isKioskContainerExistOnDevice() {
        for (PersonaInfo info : PersonaDeviceState.containers.values()) {
            if (info.isKioskModeEnabled) {
                return true;
            }
        }
        return false;
    }

    public boolean getIsQuickAccessUIEnabled() {
        return PersonaDeviceState.quickAccessUIEnabled;
    }

    // Containers.

    public boolean exists(int userId) {
        return PersonaDeviceState.containers.containsKey(userId);
    }

    public PersonaInfo getPersonaInfo(int userId) {
        return PersonaDeviceState.containers.get(userId);
    }

    /** null when there is no container. */
    public List<PersonaInfo> getPersonas() {
        return PersonaDeviceState.containers.isEmpty() ? null
                : new ArrayList<PersonaInfo>(PersonaDeviceState.containers.values());
    }

    public String getPersonaType(int userId) {
        return PersonaDeviceState.personaTypes.get(userId);
    }

    public int getPersonaState(int userId) {
        return PersonaDeviceState.state(userId).code;
    }

    public StateManager getStateManager(int userId) {
        return new StateManager(userId);
    }

    /** "persona_policy" and "persona_state_manager"; null for any other name. */
    public Object getPersonaService(String name) {
        if ("persona_policy".equals(name)) {
            return new PersonaPolicyManager();
        }
        if ("persona_state_manager".equals(name)) {
            return new PersonaStateManager();
        }
        return null;
    }

    public boolean isECContainer(int userId) {
        return PersonaDeviceState.ecNames.containsKey(userId);
    }

    public String getECName(int userId) {
        return PersonaDeviceState.ecNames.get(userId);
    }

    public byte[] getECIcon(int userId) {
        return PersonaDeviceState.ecIcons.get(userId);
    }

    public String getKnoxNameChangedAsUser(int userId) {
        return PersonaDeviceState.knoxNameChangedAsUser.get(userId);
    }

    public String getKnoxNameChanged(String packageName, int userId) {
        return PersonaDeviceState.knoxNameChanged.get(packageName + "/" + userId);
    }

    public Bitmap getPersonaIcon(int userId) {
        return PersonaDeviceState.personaIcons.get(userId);
    }

    public void setPersonaName(int userId, String name) {
        PersonaDeviceState.calls.add("setPersonaName " + userId + " " + name);
        PersonaInfo info = PersonaDeviceState.containers.get(userId);
        if (info != null) {
            info.name = name;
        }
    }

    public void setPersonaIcon(int userId, Bitmap icon) {
        PersonaDeviceState.calls.add("setPersonaIcon " + userId);
        PersonaDeviceState.personaIcons.put(userId, icon);
    }

    /** type 2 makes the container lightweight, type 1 a full one. */
    public void convertContainerType(int userId, int type) {
        PersonaDeviceState.calls.add("convertContainerType " + userId + " " + type);
        PersonaInfo info = PersonaDeviceState.containers.get(userId);
        if (info != null) {
            info.isLightWeightContainer = (type == 2);
        }
    }

    /** type 1 is the launcher help, read back as PersonaInfo.shownLauncherHelp. */
    public void setShownHelp(int userId, int type, boolean shown) {
        PersonaDeviceState.shownHelp.put(userId + "/" + type, shown);
        PersonaInfo info = PersonaDeviceState.containers.get(userId);
        if (type == 1 && info != null) {
            info.shownLauncherHelp = shown;
        }
    }

    // Effects on the device.

    public void switchPersona(int userId) {
        PersonaDeviceState.calls.add("switchPersona " + userId);
        PersonaDeviceState.foregroundUser = userId;
    }

    public void launchPersonaHome(int userId) {
        PersonaDeviceState.calls.add("launchPersonaHome " + userId);
        PersonaDeviceState.foregroundUser = userId;
    }

    /** Leaving the container's keyguard returns to the owner. */
    public void onKeyguardBackPressed(int userId) {
        PersonaDeviceState.calls.add("onKeyguardBackPressed " + userId);
        PersonaDeviceState.foregroundUser = 0;
    }

    public void adminLockPersona(int userId, String reason) {
        PersonaDeviceState.calls.add("adminLockPersona " + userId);
        PersonaDeviceState.adminLocked.add(userId);
    }

    public void hideScrim() {
        PersonaDeviceState.calls.add("hideScrim");
    }

    /** Installs existing packages into the container (a null list installs nothing). */
    public void installApplications(int userId, List<String> packages) {
        PersonaDeviceState.calls.add("installApplications " + userId + " " + packages);
        if (packages != null) {
            PersonaDeviceState.listOf(PersonaDeviceState.installedApps, userId).addAll(packages);
        }
    }

    // Keyguard.

    public void notifyKeyguardShow(int userId, boolean shown) {
        PersonaDeviceState.keyguardShown.put(userId, shown);
    }

    public boolean getKeyguardShowState(int userId) {
        Boolean shown = PersonaDeviceState.keyguardShown.get(userId);
        return shown != null && shown;
    }

    public List<String> getDisabledHomeLaunchers(int userId, boolean clear) {
        return PersonaDeviceState.listOf(PersonaDeviceState.disabledHomeLaunchers, userId);
    }

    /** "" when the container has no account. */
    public String getPersonaSamsungAccount(int userId) {
        String account = PersonaDeviceState.samsungAccounts.get(userId);
        return account != null ? account : "";
    }

    public String getPasswordHint() {
        return PersonaDeviceState.passwordHints.get(me());
    }

    /** Stores a new pattern credential for the process's user. */
    public void resetPassword(String pattern) {
        PersonaDeviceState.calls.add("resetPassword " + me());
        PersonaDeviceState.lockPatterns.put(me(), pattern);
    }

    public void setKnoxBackupPin(int userId, String pin) {
        PersonaDeviceState.backupPins.put(userId, pin);
    }

    public boolean verifyKnoxBackupPin(int userId, String pin) {
        String stored = PersonaDeviceState.backupPins.get(userId);
        return stored != null && stored.equals(pin);
    }

    /** 600000 (10 minutes) until set. */
    public int getKnoxSecurityTimeout() {
        Integer t = PersonaDeviceState.securityTimeouts.get(me());
        return t != null ? t : 600000;
    }

    public void setKnoxSecurityTimeout(int timeout) {
        setKnoxSecurityTimeout(me(), timeout);
    }

    public void setKnoxSecurityTimeout(int userId, int timeout) {
        PersonaDeviceState.securityTimeouts.put(userId, timeout);
    }

    public boolean getIsFingerAsSupplement() {
        Boolean b = PersonaDeviceState.fingerAsSupplement.get(me());
        return b != null && b;
    }

    public void setIsFingerAsSupplement(int userId, boolean supplement) {
        PersonaDeviceState.fingerAsSupplement.put(userId, supplement);
    }

    public boolean isFingerSupplementActivated() {
        return PersonaDeviceState.fingerSupplementActivated;
    }

    public int getFingerCount() {
        return PersonaDeviceState.fingerCount;
    }

    public void setFingerCount(int count) {
        PersonaDeviceState.fingerCount = count;
    }

    public void setLastKeyguardUnlockTime(int userId, long time) {
        PersonaDeviceState.personaFlags.put("lastKeyguardUnlockTime/" + userId, time);
    }

    public void setIsUnlockedAfterTurnOn(int userId, boolean b) {
        PersonaDeviceState.personaFlags.put("isUnlockedAfterTurnOn/" + userId, b);
    }

    public void setIsFingerTimeout(int userId, boolean b) {
        PersonaDeviceState.personaFlags.put("isFingerTimeout/" + userId, b);
    }

    public void setIsFingerReset(int userId, boolean b) {
        PersonaDeviceState.personaFlags.put("isFingerReset/" + userId, b);
    }

    public void setIsAdminLockedJustBefore(int userId, boolean b) {
        PersonaDeviceState.personaFlags.put("isAdminLockedJustBefore/" + userId, b);
    }

    public void setIsFingerIdentifyFailed(boolean b) {
        PersonaDeviceState.personaFlags.put("isFingerIdentifyFailed", b);
    }

    // App lists.

    public List<String> getNonSecureAppList() {
        return new ArrayList<String>(PersonaDeviceState.nonSecureApps);
    }

    public void addPackageToNonSecureAppList(String packageName) {
        PersonaDeviceState.nonSecureApps.add(packageName);
    }

    public void clearNonSecureAppList() {
        PersonaDeviceState.nonSecureApps.clear();
    }

    /** Adds an app id (for IME: "pkg/.Service") to the container's list of that type. */
    public void addAppForPersona(AppType type, String appId, int userId) {
        PersonaDeviceState.listOf(PersonaDeviceState.imeApps, userId).add(appId);
    }

    /** Removes the entries of that package from the container's list of that type. */
    public void removeAppForPersona(AppType type, String packageName, int userId) {
        Iterator<String> it = PersonaDeviceState.listOf(PersonaDeviceState.imeApps, userId).iterator();
        while (it.hasNext()) {
            String id = it.next();
            if (id.equals(packageName) || id.startsWith(packageName + "/")) {
                it.remove();
            }
        }
    }

    // Files across users (each user's /mnt/sdcard, see PersonaDeviceState.mapPath).

    public IRCPInterface getRCPInterface() {
        return PersonaDeviceServices.rcpInterface();
    }

    /** Copies a file or a folder from one user's storage to another's; 0 on success. */
    public int copyFileBNR(int srcUserId, String srcPath, int dstUserId, String dstPath) {
        PersonaDeviceState.calls.add("copyFileBNR " + srcUserId + " " + srcPath + " " + dstUserId + " " + dstPath);
        File src = PersonaDeviceState.mapPath(srcUserId, srcPath);
        if (!src.exists()) {
            return -1;
        }
        try {
            copy(src, PersonaDeviceState.mapPath(dstUserId, dstPath));
            return 0;
        } catch (IOException e) {
            return -1;
        }
    }

    private static void copy(File src, File dst) throws IOException {
        if (src.isDirectory()) {
            dst.mkdirs();
            for (File f : src.listFiles()) {
                copy(f, new File(dst, f.getName()));
            }
            return;
        }
        dst.getParentFile().mkdirs();
        try (InputStream in = new FileInputStream(src); OutputStream out = new FileOutputStream(dst)) {
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0;) {
                out.write(buf, 0, n);
            }
        }
    }

    public boolean deleteFile(String path, int userId) {
        return PersonaDeviceState.mapPath(userId, path).delete();
    }
}
