/*
 * Stand-in for the device's vendor framework class PasswordPolicy (the container's password
 * policy). Keeps its values in android.os.PersonaDeviceState.
 */
package android.app.enterprise;

import android.os.PersonaDeviceState;

public class PasswordPolicy {

    /** 0 = none, 1 = change requested, 2 = change that cannot be postponed. */
    public int isChangeRequested() {
        return PersonaDeviceState.pwdChangeRequested;
    }

    public boolean setPwdChangeRequested(int flag) {
        PersonaDeviceState.pwdChangeRequested = flag;
        return true;
    }

    public int getPasswordChangeTimeout() {
        return PersonaDeviceState.passwordChangeTimeout;
    }

    public int getMaximumFailedPasswordsForDeviceDisable() {
        return PersonaDeviceState.maxFailedForDisable;
    }

    public boolean isPasswordVisibilityEnabled() {
        return PersonaDeviceState.passwordVisibility;
    }

    public boolean isScreenLockPatternVisibilityEnabled() {
        return PersonaDeviceState.patternVisibility;
    }

    public int getMinimumCharacterChangeLength() {
        return PersonaDeviceState.minCharChangeLength;
    }

    public String getRequiredPwdPatternRestrictions(boolean allAdmins) {
        return PersonaDeviceState.requiredPwdPatternRestrictions;
    }

    public boolean isBiometricAuthenticationEnabled(int type) {
        return PersonaDeviceState.biometricAuthEnabled.contains(type);
    }
}
