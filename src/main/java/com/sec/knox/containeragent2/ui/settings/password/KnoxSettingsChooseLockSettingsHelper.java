/*
 * Starts the screen that asks the user to confirm their current lock, chosen by the stored
 * keyguard password quality read through LockPatternUtils. Password qualities go to
 * KnoxSettingsConfirmPasswordActivity, the pattern quality goes to
 * KnoxSettingsConfirmPatternActivity, and the quality 397312 goes to the system
 * FingerprintConfirmPassword screen. With the fragment constructor, every launch goes through the
 * fragment so the result returns to it; otherwise the activity launches the screen and receives
 * the result.
 */
package com.sec.knox.containeragent2.ui.settings.password;

import android.app.Activity;
import android.app.Fragment;
import android.app.admin.DevicePolicyManager;
import android.content.Intent;

import com.android.internal.widget.vendor.LockPatternUtils;

public final class KnoxSettingsChooseLockSettingsHelper {

    private LockPatternUtils mLockPatternUtils;
    private Fragment mFragment;
    private Activity mActivity;

    public KnoxSettingsChooseLockSettingsHelper(Activity activity) {
        mActivity = activity;
        mLockPatternUtils = new LockPatternUtils(activity);
    }

    public KnoxSettingsChooseLockSettingsHelper(Activity activity, Fragment fragment) {
        this(activity);
        mFragment = fragment;
    }

    /**
     * Returns whether a screen was started. For any quality not listed here, nothing is launched
     * and the result is false.
     */
    public boolean launchConfirmationActivity(int request, CharSequence header, CharSequence footer) {
        boolean launched = false;
        int quality = mLockPatternUtils.getKeyguardStoredPasswordQuality();
        switch (quality) {
            case 397312:
                launched = confirmFingerprintPassword(request);
                break;
            case DevicePolicyManager.PASSWORD_QUALITY_NUMERIC:
            case DevicePolicyManager.PASSWORD_QUALITY_NUMERIC_COMPLEX:
            case DevicePolicyManager.PASSWORD_QUALITY_ALPHANUMERIC:
            case DevicePolicyManager.PASSWORD_QUALITY_ALPHABETIC:
            case DevicePolicyManager.PASSWORD_QUALITY_COMPLEX:
                launched = confirmPassword(quality, request);
                break;
            case DevicePolicyManager.PASSWORD_QUALITY_SOMETHING:
                launched = confirmPattern(quality, request, header, footer);
                break;
        }
        return launched;
    }

    /**
     * Launch screen to confirm the existing lock pattern.
     * 
     * @param quality the stored password quality
     * @param request the request code to use when launching
     * @param header header text for the confirmation screen
     * @param footer footer text for the confirmation screen
     * @return true if we launched an activity to confirm pattern, false
     *         if no usable saved pattern exists.
     */
    private boolean confirmPattern(int quality, int request, CharSequence header,
            CharSequence footer) {
        boolean launched = false;
        // For quality 589824 a saved pattern is enough; any other quality also needs the lock
        // pattern to be enabled.
        if (quality == 589824 ? mLockPatternUtils.savedPatternExists()
                : mLockPatternUtils.isLockPatternEnabled() && mLockPatternUtils.savedPatternExists()) {
            Intent intent = new Intent();
            intent.putExtra("com.android.settings.ConfirmLockPattern.header", header);
            intent.putExtra("com.android.settings.ConfirmLockPattern.footer", footer);
            intent.setClass(mActivity, KnoxSettingsConfirmPatternActivity.class);
            // Launching through the fragment delivers the result to the fragment's
            // onActivityResult instead of the activity's.
            if (mFragment != null) {
                mFragment.startActivityForResult(intent, request);
            } else {
                mActivity.startActivityForResult(intent, request);
            }

            launched = true;

        }
        return launched;
    }

    /**
     * Launch screen to confirm the existing lock password.
     * 
     * @param request the request code to use when launching
     * @return true
     */
    private boolean confirmPassword(int quality, int request) {
        // Launches for every password quality without checking for a stored password, which is why
        // the result is always true.
        Intent intent = new Intent();
        intent.setClass(mActivity, KnoxSettingsConfirmPasswordActivity.class);

        if (mFragment != null) {
            mFragment.startActivityForResult(intent, request);
        } else {
            mActivity.startActivityForResult(intent, request);
        }

        return true;
    }

    private boolean confirmFingerprintPassword(int request) {
        boolean launched = false;
        // Launches only when LockPatternUtils reports fingerprint lock enabled, and passes the
        // request code through unchanged.
        if (!mLockPatternUtils.isLockFingerprintEnabled()) {
            return launched;
        }
        launched = true;
        Intent intent = new Intent();
        intent.setClassName("com.android.settings",
                "com.android.settings.fingerprint.FingerprintConfirmPassword");
        if (mFragment != null) {
            mFragment.startActivityForResult(intent, request);
        } else {
            mActivity.startActivityForResult(intent, request);
        }
        return launched;
    }

}
