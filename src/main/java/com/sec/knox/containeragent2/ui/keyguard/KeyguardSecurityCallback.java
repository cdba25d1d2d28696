/*
 * Lets a security view report to its host: activity timeouts in milliseconds, dismissal with or
 * without verification, attempt results, and heading and UI updates.
 */
package com.sec.knox.containeragent2.ui.keyguard;

public interface KeyguardSecurityCallback {
    public void userActivity(long timeout);
    public void dismiss(boolean securityVerified);
    public void reportSuccessfulUnlockAttempt();
    public void reportFailedUnlockAttempt();
    public boolean isVerifyUnlockOnly();
    public void showBackupSecurity();
    public void setHeading();
    public void updateUi(int action);
}
