/*
 * Inflates the password view, makes it the content and wires two ways out: the view's keyguard
 * callback and the cancel button.
 */
package com.sec.knox.containeragent2.ui.keyguard;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.sec.knox.containeragent2.R;

/**
 * Hosts the account-password screen (ResetPassword, layout reset_password_activity) for
 * LockActivity's forgot-password flow. A confirmed password ends it with RESULT_OK; cancel or Back
 * ends it with RESULT_CANCELED.
 */
public class ResetPasswordActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The cast needs the root of reset_password_activity to be a ResetPassword, or inflation
        // here throws ClassCastException.
        ResetPassword view = (ResetPassword) View.inflate(this, R.layout.reset_password_activity, null);
        setContentView(view);
        // Only dismiss does anything; attempts, timeouts and failures that the view reports are
        // ignored.
        view.setKeyguardCallback(new KnoxKeyguardSecurityCallback() {
            public void dismiss(boolean securityVerified, int lockType) {
                // An unverified dismiss leaves the screen open with no result set.
                if (securityVerified) {
                    setResult(RESULT_OK);
                    finish();
                }
            }
            public void userActivity(long timeout) { }
            public void showAttempts() { }
            public void reportFailedUnlockAttempt() { }
            public void reportSuccessfulUnlockAttempt() { }
            public void setOldPassword(String oldPassword) { }
            public void reportLimitBiometricView() { }
            public void reportTimeout() { }
            public void showBackupSecurity() { }
        });
        // The lookup runs on the content set above, so the cancel button must be in that layout.
        findViewById(R.id.sabtn_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
