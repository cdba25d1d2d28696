/*
 * Stand-in for the device's vendor framework class com.android.internal.widget.LockPatternUtils
 * (whose members SDK 35's class of that name lacks). Each user's stored password/PIN, pattern,
 * quality and fingerprint/biometric lock are kept in android.os.PersonaDeviceState (lockPasswords,
 * lockPatterns in patternToString form, lockQualities, fingerprintLock, biometricLock,
 * enterpriseIdentityLock, enabledTrustAgents). The current user is the one setCurrentUser set, else the process's.
 */
package com.android.internal.widget.vendor;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.os.PersonaDeviceState;
import android.os.UserHandle;

import com.android.internal.widget.LockPatternView;

import java.util.List;

public class LockPatternUtils {
    public static final String PASSWORD_TYPE_KEY = "lockscreen.password_type";

    private final Context mContext;
    private int mCurrentUser = -1;

    public LockPatternUtils(Context context) {
        mContext = context;
    }

    public void setCurrentUser(int userId) {
        mCurrentUser = userId;
    }

    private int user() {
        return mCurrentUser != -1 ? mCurrentUser : UserHandle.myUserId();
    }

    /** A pattern cell as a digit '1'..'9', row by row. */
    public static String patternToString(List<LockPatternView.Cell> pattern) {
        if (pattern == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (LockPatternView.Cell cell : pattern) {
            sb.append((char) ('1' + cell.getRow() * 3 + cell.getColumn()));
        }
        return sb.toString();
    }

    public boolean checkPassword(String password) {
        String stored = PersonaDeviceState.lockPasswords.get(user());
        return stored != null && stored.equals(password);
    }

    public boolean checkPattern(List<LockPatternView.Cell> pattern) {
        String stored = PersonaDeviceState.lockPatterns.get(user());
        return stored != null && stored.equals(patternToString(pattern));
    }

    /** The backup password of a fingerprint lock is the user's stored password. */
    public boolean checkFingerprintPassword(String password) {
        return checkPassword(password);
    }

    public int getKeyguardStoredPasswordQuality() {
        return getKeyguardStoredPasswordQuality(user());
    }

    public int getKeyguardStoredPasswordQuality(int userId) {
        Integer q = PersonaDeviceState.lockQualities.get(userId);
        return q != null ? q : DevicePolicyManager.PASSWORD_QUALITY_UNSPECIFIED;
    }

    /** The stored quality while its credential exists, else unspecified. */
    public int getActivePasswordQuality() {
        return isSecure() ? getKeyguardStoredPasswordQuality() : DevicePolicyManager.PASSWORD_QUALITY_UNSPECIFIED;
    }

    /** The quality the device policy asks for. */
    public int getRequestedPasswordQuality() {
        DevicePolicyManager dpm = (DevicePolicyManager) mContext.getSystemService(Context.DEVICE_POLICY_SERVICE);
        return dpm.getPasswordQuality(null, user());
    }

    public boolean isSecure() {
        int quality = getKeyguardStoredPasswordQuality();
        if (quality == DevicePolicyManager.PASSWORD_QUALITY_SOMETHING) {
            return savedPatternExists();
        }
        return quality != DevicePolicyManager.PASSWORD_QUALITY_UNSPECIFIED
                && PersonaDeviceState.lockPasswords.containsKey(user());
    }

    public boolean isLockPatternEnabled() {
        return getKeyguardStoredPasswordQuality() == DevicePolicyManager.PASSWORD_QUALITY_SOMETHING;
    }

    public boolean savedPatternExists() {
        return PersonaDeviceState.lockPatterns.containsKey(user());
    }

    public void saveLockFingerprint() {
        PersonaDeviceState.fingerprintLock.add(user());
    }

    public boolean isLockFingerprintEnabled() {
        return isFingerPrintLockscreen(user());
    }

    public boolean isFingerPrintLockscreen(int userId) {
        return PersonaDeviceState.fingerprintLock.contains(userId);
    }

    /** Nonzero when the user's biometric lock includes that type (e.g. 16, iris). */
    public int getBiometricLockscreen(int type, int userId) {
        Integer lock = PersonaDeviceState.biometricLock.get(userId);
        return lock != null ? lock & type : 0;
    }

    public boolean isEnterpriseIdentityLockSet(int userId) {
        return PersonaDeviceState.enterpriseIdentityLock.contains(userId);
    }

    /** null when none is enabled. */
    public List<ComponentName> getEnabledTrustAgents(int userId) {
        return PersonaDeviceState.enabledTrustAgents.get(userId);
    }
}
