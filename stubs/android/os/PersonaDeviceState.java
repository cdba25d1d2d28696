/*
 * Stand-in for the state that the device's vendor framework keeps (persona service, enterprise
 * policy service, lock settings, fingerprint service, bridge and file services). Every stand-in
 * in stubs/ reads and writes it here, so all instances share it; a test sets it up and reads a
 * job's effects here. reset() puts back the device's defaults (the test host calls it before
 * each test). Keys "a/b" join two parts (e.g. app/policy, user/option).
 */
package android.os;

import android.app.admin.ProxyDeviceAdminInfo;
import android.content.ComponentName;
import android.content.pm.AbstractPersonaObserver;
import android.content.pm.PersonaAttribute;
import android.content.pm.PersonaInfo;
import android.content.pm.PersonaState;
import android.graphics.Bitmap;

import com.samsung.android.fingerprint.IFingerprintClient;
import com.sec.enterprise.knox.container.KnoxConfigurationType;
import com.sec.knox.container.ContainerCreationParams;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class PersonaDeviceState {
    private PersonaDeviceState() {
    }

    /** State of a user with no container. */
    public static final PersonaState NO_STATE = new PersonaState(-1, "NONE");

    // Containers.
    public static final Map<Integer, PersonaInfo> containers = new LinkedHashMap<>();
    public static final Map<Integer, PersonaState> states = new HashMap<>();
    public static final Map<Integer, Set<PersonaAttribute>> attributes = new HashMap<>();
    public static final Map<Integer, Boolean> keyguardShown = new HashMap<>();
    public static final Map<Integer, String> personaTypes = new HashMap<>();
    public static final Map<Integer, Bitmap> personaIcons = new HashMap<>();
    public static final Map<Integer, String> ecNames = new HashMap<>();
    public static final Map<Integer, byte[]> ecIcons = new HashMap<>();
    public static final Map<Integer, String> knoxNameChangedAsUser = new HashMap<>();
    public static final Map<String, String> knoxNameChanged = new HashMap<>(); // "pkg/user"
    public static final Set<Integer> migratedPersonas = new HashSet<>();
    public static final Map<Integer, List<String>> installedApps = new HashMap<>();
    public static final Map<String, Integer> appEnabledStates = new HashMap<>(); // "user/pkg", users other than the owner
    public static final Map<Integer, List<String>> imeApps = new HashMap<>();
    public static final List<String> nonSecureApps = new ArrayList<>();
    public static final Map<Integer, List<String>> disabledHomeLaunchers = new HashMap<>();
    public static final Map<Integer, KnoxConfigurationType> configurationTypes = new HashMap<>();
    public static final List<KnoxConfigurationType> defaultConfigurationTypes = new ArrayList<>();
    public static final Map<Integer, ContainerCreationParams> creationParams = new HashMap<>();
    public static final Map<String, Boolean> shownHelp = new HashMap<>(); // "user/type"
    public static final List<Integer> removedContainers = new ArrayList<>();
    /** Removed Secure Folders: the id stays a Secure Folder's while the removal runs on. */
    public static final Set<Integer> removedSecureFolders = new HashSet<>();
    public static final Set<Integer> adminLocked = new HashSet<>();
    public static final List<AbstractPersonaObserver> observers = new ArrayList<>();
    /** The user in the foreground (switchPersona, launchPersonaHome, leaving the keyguard). */
    public static int foregroundUser;
    /** Log of effect calls, e.g. "removeContainer 100", "postEvent 100 3", "fireEvent 100 USER_UNLOCK". */
    public static final List<String> calls = new ArrayList<>();

    // Timeouts, PINs, accounts, keyguard bookkeeping.
    public static final Map<Integer, Integer> securityTimeouts = new HashMap<>();
    public static final Map<Integer, String> backupPins = new HashMap<>();
    public static final Map<Integer, String> passwordHints = new HashMap<>();
    public static final Map<Integer, String> samsungAccounts = new HashMap<>();
    public static final Map<Integer, String> samsungAccountPasswords = new HashMap<>();
    public static final Map<Integer, Boolean> fingerAsSupplement = new HashMap<>();
    public static final Map<String, Object> personaFlags = new HashMap<>(); // "name/user" or "name"
    public static boolean fingerSupplementActivated;
    public static int fingerCount;
    public static boolean quickAccessUIEnabled;
    public static boolean tablet;
    public static PersonaManager.KnoxContainerVersion containerVersion;
    public static Bundle knoxInfo;

    // Persona policy, RCP and container policies.
    public static final Map<Integer, Boolean> switchNotif = new HashMap<>();
    public static final Map<String, String> rcpDataPolicies = new HashMap<>(); // "app/policy"
    public static final Map<String, Boolean> allowChangeDataSync = new HashMap<>(); // "app/policy"
    public static final Map<Integer, Boolean> passwordLockPolicy = new HashMap<>();
    public static final Set<String> knoxKeys = new HashSet<>();
    public static final Map<String, Boolean> settingsOptions = new HashMap<>(); // "user/option"
    public static boolean shareClipboardToOwner;
    public static boolean moveAppsToContainerAllowed;
    public static boolean enforceAuthForContainer;
    public static boolean multifactorAuthEnforced;

    // Enterprise policy (password, restriction, application policies, proxy admins, CCM/UCM).
    public static int pwdChangeRequested;
    public static int passwordChangeTimeout;
    public static int maxFailedForDisable;
    public static int maxFailedForWipe;
    public static boolean passwordVisibility;
    public static boolean patternVisibility;
    public static int minCharChangeLength;
    public static String requiredPwdPatternRestrictions;
    public static final Set<Integer> biometricAuthEnabled = new HashSet<>();
    public static boolean wallpaperChangeAllowed;
    public static boolean settingsChangesAllowed;
    public static final Set<String> disabledApplications = new HashSet<>();
    public static final Map<Integer, List<ProxyDeviceAdminInfo>> proxyAdmins = new HashMap<>();
    public static String ccmVersion;
    public static boolean ccmEmptyForKeyChain;
    public static final Map<Integer, String> keyguardStorage = new HashMap<>();
    /** Failed unlock attempts per user (DevicePolicyManager's count; the host's shadow keeps it here). */
    public static final Map<Integer, Integer> failedAttempts = new HashMap<>();

    // Lock credentials and enabled trust agents per user (the vendor LockPatternUtils stand-in).
    public static final Map<Integer, String> lockPasswords = new HashMap<>();
    public static final Map<Integer, String> lockPatterns = new HashMap<>(); // LockPatternUtils.patternToString form
    public static final Map<Integer, Integer> lockQualities = new HashMap<>();
    public static final Set<Integer> fingerprintLock = new HashSet<>();
    public static final Map<Integer, Integer> biometricLock = new HashMap<>();
    public static final Set<Integer> enterpriseIdentityLock = new HashSet<>();
    public static final Map<Integer, List<ComponentName>> enabledTrustAgents = new HashMap<>();

    // Fingerprint service.
    public static final Map<IBinder, IFingerprintClient> fingerprintClients = new LinkedHashMap<>();
    public static final Set<IBinder> identifying = new HashSet<>();
    public static int enrolledFingers;
    public static boolean sensorReady;
    public static int sensorType;

    // Device features.
    public static final Map<String, String> floatingFeatures = new HashMap<>();
    public static final Set<Integer> dualScreenFeatures = new HashSet<>();

    /** Bundles the usage provider was called with. */
    public static final List<Bundle> usageBundles = new ArrayList<>();

    /** Puts back the device's defaults. */
    public static void reset() {
        containers.clear();
        states.clear();
        attributes.clear();
        keyguardShown.clear();
        personaTypes.clear();
        personaIcons.clear();
        ecNames.clear();
        ecIcons.clear();
        knoxNameChangedAsUser.clear();
        knoxNameChanged.clear();
        migratedPersonas.clear();
        installedApps.clear();
        appEnabledStates.clear();
        imeApps.clear();
        nonSecureApps.clear();
        disabledHomeLaunchers.clear();
        configurationTypes.clear();
        defaultConfigurationTypes.clear();
        creationParams.clear();
        shownHelp.clear();
        removedContainers.clear();
        removedSecureFolders.clear();
        adminLocked.clear();
        observers.clear();
        foregroundUser = 0;
        calls.clear();
        securityTimeouts.clear();
        backupPins.clear();
        passwordHints.clear();
        samsungAccounts.clear();
        samsungAccountPasswords.clear();
        fingerAsSupplement.clear();
        personaFlags.clear();
        fingerSupplementActivated = false;
        fingerCount = 0;
        quickAccessUIEnabled = false;
        tablet = false;
        containerVersion = PersonaManager.KnoxContainerVersion.KNOX_CONTAINER_VERSION_2_7_0;
        knoxInfo = new Bundle();
        knoxInfo.putString("version", "2");
        PersonaManager.excludedPackages = new String[0];
        PersonaManager.excludedPackagesForMyKnox = new String[0];
        PersonaManager.mdmPackages = new String[0];
        PersonaManager.approvedPackages = new String[0];
        PersonaManager.chinaStorePackages = new String[0];
        switchNotif.clear();
        rcpDataPolicies.clear();
        allowChangeDataSync.clear();
        passwordLockPolicy.clear();
        knoxKeys.clear();
        settingsOptions.clear();
        shareClipboardToOwner = false;
        moveAppsToContainerAllowed = true;
        enforceAuthForContainer = false;
        multifactorAuthEnforced = false;
        pwdChangeRequested = 0;
        passwordChangeTimeout = 0;
        maxFailedForDisable = 0;
        maxFailedForWipe = 0;
        passwordVisibility = true;
        patternVisibility = true;
        minCharChangeLength = 0;
        requiredPwdPatternRestrictions = null;
        biometricAuthEnabled.clear();
        wallpaperChangeAllowed = true;
        settingsChangesAllowed = true;
        disabledApplications.clear();
        proxyAdmins.clear();
        ccmVersion = null;
        ccmEmptyForKeyChain = true;
        keyguardStorage.clear();
        failedAttempts.clear();
        lockPasswords.clear();
        lockPatterns.clear();
        lockQualities.clear();
        fingerprintLock.clear();
        biometricLock.clear();
        enterpriseIdentityLock.clear();
        enabledTrustAgents.clear();
        fingerprintClients.clear();
        identifying.clear();
        enrolledFingers = 0;
        sensorReady = true;
        sensorType = 1;
        floatingFeatures.clear();
        dualScreenFeatures.clear();
        usageBundles.clear();
    }

    static {
        reset();
    }

    /**
     * Creates a container as the device has it after setup: ACTIVE, with a plain
     * KnoxConfigurationType (a test puts a LightweightConfigurationType in configurationTypes for
     * a lightweight one). Returns its PersonaInfo, whose public fields the test may set.
     */
    public static PersonaInfo addContainer(int id, String name) {
        PersonaInfo info = new PersonaInfo();
        info.id = id;
        info.name = name;
        containers.put(id, info);
        states.put(id, PersonaState.ACTIVE);
        configurationTypes.put(id, new KnoxConfigurationType());
        return info;
    }

    /** The container's state as the device sets it; registered observers of that user hear of it. */
    public static void setState(int userId, PersonaState state) {
        PersonaState old = state(userId);
        states.put(userId, state);
        if (!old.equals(state)) {
            for (AbstractPersonaObserver o : new ArrayList<>(observers)) {
                if (o.containerId == userId) {
                    o.onStateChange(state, old);
                }
            }
        }
    }

    public static PersonaState state(int userId) {
        PersonaState s = states.get(userId);
        return s != null ? s : NO_STATE;
    }

    public static Set<PersonaAttribute> attributesOf(int userId) {
        Set<PersonaAttribute> set = attributes.get(userId);
        if (set == null) {
            set = new HashSet<>();
            attributes.put(userId, set);
        }
        return set;
    }

    public static List<String> listOf(Map<Integer, List<String>> map, int userId) {
        List<String> list = map.get(userId);
        if (list == null) {
            list = new ArrayList<>();
            map.put(userId, list);
        }
        return list;
    }

    /** The client most recently registered with the fingerprint service (a test plays the sensor through it). */
    public static IFingerprintClient fingerprintClient() {
        IFingerprintClient last = null;
        for (IFingerprintClient c : fingerprintClients.values()) {
            last = c;
        }
        return last;
    }

    /**
     * A user's /mnt/sdcard: for the process's user, the external-storage directory; for any other
     * user (e.g. the owner, 0), a folder of its own beside it.
     */
    public static File storageDir(int userId) {
        File ext = Environment.getExternalStorageDirectory();
        if (userId == UserHandle.myUserId()) {
            return ext;
        }
        File dir = new File(ext.getParentFile(), "sdcard-user" + userId);
        dir.mkdirs();
        return dir;
    }

    /** Maps a path under /mnt/sdcard to the user's storage; other paths stay as they are. */
    public static File mapPath(int userId, String path) {
        String root = "/mnt/sdcard";
        if (path.equals(root) || path.startsWith(root + "/")) {
            return new File(storageDir(userId), path.substring(root.length()));
        }
        return new File(path);
    }
}
