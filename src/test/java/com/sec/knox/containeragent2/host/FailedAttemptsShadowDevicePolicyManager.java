/*
 * Counts failed unlock attempts per user id in the shared device state map: each failure adds one
 * and a success sets zero. The count is answered for the calling process's user. The user-taking
 * password policy getters answer with the value Robolectric's shadow keeps for the admin, so a
 * test sets a policy once through the admin forms and every user reads it.
 */
package com.sec.knox.containeragent2.host;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.os.PersonaDeviceState;
import android.os.UserHandle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDevicePolicyManager;

/**
 * DevicePolicyManager as the device has it: failed unlock attempts are counted per user (in
 * android.os.PersonaDeviceState.failedAttempts, which the vendor EnterpriseDeviceManager stand-in
 * reads too), and the per-user policy getters the app calls answer what Robolectric's shadow keeps
 * for the (ComponentName) forms (dpm.setPasswordQuality(admin, q) etc.).
 */
@Implements(DevicePolicyManager.class)
public class FailedAttemptsShadowDevicePolicyManager extends ShadowDevicePolicyManager {

    @Implementation
    protected void reportFailedPasswordAttempt(int userHandle) {
        Integer n = PersonaDeviceState.failedAttempts.get(userHandle);
        // A user with no entry starts at 1; e.g. two failures for user 100 give 2, and a success
        // then stores 0 rather than removing the key.
        PersonaDeviceState.failedAttempts.put(userHandle, n == null ? 1 : n + 1);
    }

    @Implementation
    protected void reportSuccessfulPasswordAttempt(int userHandle) {
        PersonaDeviceState.failedAttempts.put(userHandle, 0);
    }

    /** The calling (process's) user's count. */
    @Implementation
    protected int getCurrentFailedPasswordAttempts() {
        // Keyed by UserHandle.myUserId(), so the count follows the uid set with
        // ShadowProcess.setUid; e.g. uid 10010000 reads user 100's entry.
        Integer n = PersonaDeviceState.failedAttempts.get(UserHandle.myUserId());
        // A user never reported answers 0.
        return n != null ? n : 0;
    }

    @Implementation
    protected int getPasswordQuality(ComponentName admin, int userHandle) {
        // userHandle is not used, so every user gets the admin's value; each of the getters below
        // works the same way.
        return getPasswordQuality(admin);
    }

    @Implementation
    protected int getPasswordMinimumLength(ComponentName admin, int userHandle) {
        return getPasswordMinimumLength(admin);
    }

    @Implementation
    protected int getPasswordMinimumUpperCase(ComponentName admin, int userHandle) {
        return getPasswordMinimumUpperCase(admin);
    }

    @Implementation
    protected int getPasswordMinimumLowerCase(ComponentName admin, int userHandle) {
        return getPasswordMinimumLowerCase(admin);
    }

    @Implementation
    protected int getPasswordMinimumLetters(ComponentName admin, int userHandle) {
        return getPasswordMinimumLetters(admin);
    }

    @Implementation
    protected int getPasswordMinimumNumeric(ComponentName admin, int userHandle) {
        return getPasswordMinimumNumeric(admin);
    }

    @Implementation
    protected int getPasswordMinimumSymbols(ComponentName admin, int userHandle) {
        return getPasswordMinimumSymbols(admin);
    }

    @Implementation
    protected int getPasswordMinimumNonLetter(ComponentName admin, int userHandle) {
        return getPasswordMinimumNonLetter(admin);
    }
}
