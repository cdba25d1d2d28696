/*
 * Stand-in for the device's vendor framework class EnterpriseDeviceManager (the
 * "enterprise_policy" system service). Keeps its state in android.os.PersonaDeviceState.
 */
package android.app.enterprise;

import android.app.admin.ProxyDeviceAdminInfo;
import android.os.PersonaDeviceState;
import android.os.UserHandle;

import java.util.List;

public class EnterpriseDeviceManager {

    /** The process's user's failed unlock attempts (the count DevicePolicyManager keeps). */
    public int getCurrentFailedPasswordAttempts() {
        Integer n = PersonaDeviceState.failedAttempts.get(UserHandle.myUserId());
        return n != null ? n : 0;
    }

    public PasswordPolicy getPasswordPolicy() {
        return new PasswordPolicy();
    }

    public BasePasswordPolicy getBasePasswordPolicy() {
        return new BasePasswordPolicy();
    }

    public RestrictionPolicy getRestrictionPolicy() {
        return new RestrictionPolicy();
    }

    public List<ProxyDeviceAdminInfo> getProxyAdmins(int userId) {
        return PersonaDeviceState.proxyAdmins.get(userId);
    }
}
