/*
 * Calls a host uses to wire a security view to its callback and pattern utilities, set its stage
 * and resume it.
 */
package com.sec.knox.containeragent2.ui.keyguard;

import com.android.internal.widget.vendor.LockPatternUtils;

public interface KeyguardSecurityView {
    void setKeyguardCallback(KeyguardSecurityCallback callback);
    void setLockPatternUtils(LockPatternUtils utils);
    void setStage(int stage);
    void onResume(int reason);
}
