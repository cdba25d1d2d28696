/*
 * Stand-in for the device's vendor framework class PersonaPolicyManager (the container's data
 * sharing and notification policies). Keeps its state in PersonaDeviceState; an RCP data policy
 * not yet set reads "false".
 */
package android.os;

import java.util.HashSet;

public class PersonaPolicyManager {

    public static void getKnoxKeys(HashSet<String> keys) {
        keys.addAll(PersonaDeviceState.knoxKeys);
    }

    public String getRCPDataPolicy(String app, String policy) {
        String value = PersonaDeviceState.rcpDataPolicies.get(app + "/" + policy);
        return value != null ? value : "false";
    }

    public boolean setRCPDataPolicy(String app, String policy, String value) {
        PersonaDeviceState.rcpDataPolicies.put(app + "/" + policy, value);
        return true;
    }

    /** On until set. */
    public boolean getSwitchNotifEnabled(int userId) {
        Boolean b = PersonaDeviceState.switchNotif.get(userId);
        return b == null || b;
    }

    public void setSwitchNotifEnabled(int userId, boolean enabled) {
        PersonaDeviceState.switchNotif.put(userId, enabled);
    }

    public boolean isShareClipboardDataToOwnerAllowed(int userId) {
        return PersonaDeviceState.shareClipboardToOwner;
    }

    public void setPasswordLockPolicy(int userId, boolean enabled) {
        PersonaDeviceState.passwordLockPolicy.put(userId, enabled);
    }
}
