package com.sec.knox.containeragent2.ui.keyguard;

public interface KnoxKeyguardSecurityCallback {

    /**
     * Dismisses the keyguard screen.
     *
     * @param securityVerified true if the entered password was verified, false otherwise.
     */
    void dismiss(boolean securityVerified, int lockType);

    /**
     * Reports user activity.
     */
    void userActivity(long timeout);
    
    void showAttempts();
    
    void reportFailedUnlockAttempt();
    
    void reportSuccessfulUnlockAttempt();
    
    void setOldPassword(String oldPassword);
    
    void reportLimitBiometricView();
    
    void reportTimeout();
    
    void showBackupSecurity();
}
