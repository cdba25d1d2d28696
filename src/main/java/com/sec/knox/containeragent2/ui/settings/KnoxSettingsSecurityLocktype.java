/*
 * Shows the container user a list of screen-lock types and starts the flow that sets the chosen
 * one. onCreate makes sure the current lock is confirmed, launching a confirmation activity when a
 * secure lock exists, and then wires each preference click to updateUnlockMethodAndFinish with a
 * quality value. That method either launches a chooser activity under a request code or, for an
 * already enrolled fingerprint, saves the lock at once. onActivityResult maps each request code
 * and result code to finishing the host activity with a result or staying on the list. onResume
 * re-applies the device policy to the choices each time the screen returns, and the confirmation
 * flags survive recreation through the saved state.
 */
package com.sec.knox.containeragent2.ui.settings;

import static android.app.Activity.RESULT_CANCELED;
import static android.app.Activity.RESULT_OK;
import static android.app.admin.DevicePolicyManager.PASSWORD_QUALITY_ALPHABETIC;
import static android.app.admin.DevicePolicyManager.PASSWORD_QUALITY_COMPLEX;
import static android.app.admin.DevicePolicyManager.PASSWORD_QUALITY_NUMERIC;
import static android.app.admin.DevicePolicyManager.PASSWORD_QUALITY_SOMETHING;

import android.app.AlertDialog;
import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.UserHandle;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceFragment;
import android.provider.Settings;
import android.widget.Toast;

import com.android.internal.widget.vendor.LockPatternUtils;
import com.samsung.android.fingerprint.FingerprintManager;
import com.sec.enterprise.knox.EnterpriseKnoxManager;
import com.sec.enterprise.knox.container.KnoxContainerManager;
import com.sec.knox.containeragent2.KnoxLog;
import com.sec.knox.containeragent2.R;
import com.sec.knox.containeragent2.ui.keyguard.ResetPassword;
import com.sec.knox.containeragent2.ui.settings.password.KnoxSettingsChooseLockPassword;
import com.sec.knox.containeragent2.ui.settings.password.KnoxSettingsChooseLockSettingsHelper;

public class KnoxSettingsSecurityLocktype extends PreferenceFragment {

    private static final String TAG = "ContainerAgent2";

    /**
     * Request codes for startActivityForResult. onActivityResult branches on them, and its third
     * branch also depends on their numeric order: only codes below FINGERPRINT_REQUEST, other than
     * PASSWORD_REQUEST, close the screen when cancelled.
     */
    private static final int CONFIRM_EXISTING_REQUEST = 100;
    private static final int PASSWORD_REQUEST = 101;
    private static final int FINGERPRINT_PLUS_REQUEST = 105;
    private static final int FINGERPRINT_REQUEST = 1014;

    /**
     * Custom quality values used next to the platform PASSWORD_QUALITY constants.
     * setPasswordEnabledByPolicy compares them by size: FINGERPRINT lies above SOMETHING and below
     * NUMERIC, and FINGERPRINT_PLUS lies above COMPLEX.
     */
    private static final int PASSWORD_QUALITY_FINGERPRINT = 69632;
    private static final int PASSWORD_QUALITY_FINGERPRINT_PLUS = 589824;

    /**
     * mPasswordConfirmed gates updateUnlockMethodAndFinish, which throws while it is false.
     * mWaitingForConfirmation keeps onCreate from launching a second prompt after recreation.
     */
    private boolean mPasswordConfirmed = false;
    private boolean mWaitingForConfirmation = false;
    private boolean mFinishPending = false;

    private LockPatternUtils mLockPatternUtils = null;
    private KnoxSettingsChooseLockSettingsHelper helper = null;

    private Preference mPrefPattern;
    private Preference mPrefPassword;
    private Preference mPrefPin;
    private Preference mPrefFingerPrint;
    private Preference mPrefFingerPrintPlus;

    private DevicePolicyManager mDPM = null;
    private FingerprintManager mFPM = null;
    /**
     * Password returned by the confirmation activity. It is passed to the password chooser only
     * when non-empty.
     */
    private String mOldPassword = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        KnoxLog.i(TAG, "onCreate");
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null) {
            mPasswordConfirmed = savedInstanceState.getBoolean("password_confirmed");
            mWaitingForConfirmation = savedInstanceState.getBoolean("waiting_for_confirmation");
            mFinishPending = savedInstanceState.getBoolean("finish_pending");
        }

        // A static flag on ResetPassword counts as prior confirmation and overrides even a
        // restored false value.
        if (ResetPassword.saconfirm) {
            mPasswordConfirmed = true;
        }

        mLockPatternUtils = new LockPatternUtils(getActivity());

        // Password confirmation proceeds here
        if (mLockPatternUtils.isSecure()) {
            // If no secure lock exists there is nothing to confirm. If the confirmation activity
            // cannot be launched, the screen closes instead of offering choices. A prompt still
            // showing from before a recreation is not launched again.
            if (mPasswordConfirmed) {
                // already confirmed
            } else if (!mWaitingForConfirmation) {
                helper = new KnoxSettingsChooseLockSettingsHelper(getActivity(), this);
                if (!helper.launchConfirmationActivity(
                        CONFIRM_EXISTING_REQUEST, null, null)) {
                    getActivity().finish();
                } else {
                    mWaitingForConfirmation = true;
                }
            }
        } else {
            mPasswordConfirmed = true;  // no need to confirm
            KnoxLog.i(TAG, "no need password confirm");
        }

        // The list is built even while the confirmation prompt is pending. Clicks made before
        // confirmation returns would hit the exception in updateUnlockMethodAndFinish.
        addPreferencesFromResource(R.xml.knox_settings_security_locktype);

        // Pattern
        mPrefPattern = findPreference("pref_lock_pattern");
        if(mPrefPattern != null) {
            mPrefPattern.setOnPreferenceClickListener(new OnPreferenceClickListener() {

                @Override
                public boolean onPreferenceClick(Preference preference) {
                    KnoxLog.i(TAG, mPrefPattern.getTitle() + " clicked");

                    // SOMETHING is routed by updateUnlockMethodAndFinish to the system pattern
                    // chooser.
                    updateUnlockMethodAndFinish(PASSWORD_QUALITY_SOMETHING, true);

                    // Returning false leaves the click to default preference handling, since the
                    // launched activity does the work.
                    return false;
                }
            });
        }

        // Password
        mPrefPassword = findPreference("pref_lock_password");
        if(mPrefPassword != null) {
            mPrefPassword.setOnPreferenceClickListener(new OnPreferenceClickListener() {

                @Override
                public boolean onPreferenceClick(Preference preference) {
                    KnoxLog.i(TAG, mPrefPassword.getTitle() + " clicked");

                    // The policy quality is kept when it lies from ALPHABETIC to COMPLEX. At or
                    // below NUMERIC it is raised to ALPHABETIC. Above COMPLEX, or with no policy
                    // manager, COMPLEX is used. For example, a NUMERIC policy gives ALPHABETIC and
                    // an ALPHANUMERIC policy stays ALPHANUMERIC.
                    int passwordQuality = DevicePolicyManager.PASSWORD_QUALITY_COMPLEX;
                    if(mDPM != null && mDPM.getPasswordQuality(null) <= DevicePolicyManager.PASSWORD_QUALITY_COMPLEX
                            && mDPM.getPasswordQuality(null) >= DevicePolicyManager.PASSWORD_QUALITY_ALPHABETIC) {
                        passwordQuality = mDPM.getPasswordQuality(null);
                    } else if(mDPM != null && mDPM.getPasswordQuality(null) <= DevicePolicyManager.PASSWORD_QUALITY_NUMERIC) {
                        passwordQuality = DevicePolicyManager.PASSWORD_QUALITY_ALPHABETIC;
                    }

                    updateUnlockMethodAndFinish(passwordQuality, true);

                    return false;
                }
            });
        }

        // Pin
        mPrefPin = findPreference("pref_lock_pin");
        if(mPrefPin != null) {
            mPrefPin.setOnPreferenceClickListener(new OnPreferenceClickListener() {

                @Override
                public boolean onPreferenceClick(Preference preference) {
                    KnoxLog.i(TAG, mPrefPin.getTitle() + " clicked");

                    updateUnlockMethodAndFinish(PASSWORD_QUALITY_NUMERIC, true);

                    return false;
                }
            });
        }

        // Finger Print
        mPrefFingerPrint = findPreference("pref_lock_fingerprint");
        if(mPrefFingerPrint != null) {
            mPrefFingerPrint.setOnPreferenceClickListener(new OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    KnoxLog.i(TAG, mPrefFingerPrint.getTitle() + " clicked");

                    // The fingerprint choice uses the custom quality, which
                    // updateUnlockMethodAndFinish handles by enrolling or saving a fingerprint
                    // lock.
                    updateUnlockMethodAndFinish(PASSWORD_QUALITY_FINGERPRINT, true);

                    return false;
                }
            });
        }

        // Finger Print Plus
        mPrefFingerPrintPlus = findPreference("pref_lock_fingerprint_plus");
        if(mPrefFingerPrintPlus != null) {
            mPrefFingerPrintPlus.setOnPreferenceClickListener(new OnPreferenceClickListener() {

                @Override
                public boolean onPreferenceClick(Preference preference) {
                    KnoxLog.i(TAG, mPrefFingerPrintPlus.getTitle() + " clicked");

                    // The Plus choice launches its own activity, and only a RESULT_OK from it
                    // closes this screen.
                    updateUnlockMethodAndFinish(PASSWORD_QUALITY_FINGERPRINT_PLUS, true);

                    return false;
                }
            });
        }

        // The policy manager is fetched after the listeners are registered. The password listener
        // reads it only on click, by which time it is set.
        mDPM = (DevicePolicyManager) getActivity().getSystemService(Context.DEVICE_POLICY_SERVICE);
        mFPM = FingerprintManager.getInstance(getActivity(), 2);

        setHasOptionsMenu(true);

        // The fingerprint preferences must already be found above, because this call removes them
        // from the screen.
        checkFingerPrintPref();
    }

    /**
     * When multifactor authentication is enforced, only the Plus choice stays enabled. Otherwise
     * password is always enabled, and each other option is enabled when its quality is not below
     * the policy. For example, a NUMERIC policy enables PIN but not fingerprint or pattern, and a
     * SOMETHING policy enables all of them. The Plus choice keeps its current state in that
     * branch.
     */
    private void setPasswordEnabledByPolicy(int passWordQuality) {
        boolean isMultifactorAuthEnabled = false;
        EnterpriseKnoxManager ekm = EnterpriseKnoxManager.getInstance();

        // If the container manager throws SecurityException, enforcement counts as off and the
        // policy-quality rules apply.
        try {
            KnoxContainerManager containerMgr = ekm.getKnoxContainerManager(getActivity(), UserHandle.myUserId());
            isMultifactorAuthEnabled = containerMgr.isMultifactorAuthenticationEnforced();
        } catch (SecurityException e) {
            KnoxLog.w(TAG, "SecurityException: " + e);
        }

        if(isMultifactorAuthEnabled) {
            mPrefPassword.setEnabled(false);
            mPrefPin.setEnabled(false);
            mPrefFingerPrint.setEnabled(false);
            mPrefFingerPrintPlus.setEnabled(true);
            mPrefPattern.setEnabled(false);
        } else {
            mPrefPassword.setEnabled(true);
            mPrefPin.setEnabled(passWordQuality <= PASSWORD_QUALITY_NUMERIC);
            mPrefFingerPrint.setEnabled(passWordQuality <= PASSWORD_QUALITY_FINGERPRINT);
            mPrefPattern.setEnabled(passWordQuality <= PASSWORD_QUALITY_SOMETHING);
        }
    }

    @Override
    public void onResume() {
        KnoxLog.i(TAG, "onResume");
        super.onResume();

        if(mDPM == null) mDPM = (DevicePolicyManager) getActivity().getSystemService(Context.DEVICE_POLICY_SERVICE);

        // Re-reading the policy on every resume refreshes the enabled choices after returning from
        // a chooser.
        int passwordQuality = mDPM.getPasswordQuality(null, UserHandle.myUserId());

        setPasswordEnabledByPolicy(passwordQuality);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode,
            Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any result clears the waiting flag, so a later recreation can prompt again if the lock
        // is still unconfirmed.
        mWaitingForConfirmation = false;
        KnoxLog.d(TAG, "[SecurityLocktype] onActivityResult : requestCode : " + requestCode + " resultCode : " + resultCode);

        // Confirmation success stores the returned password for the password chooser. Password and
        // pattern choosers report success with result code 1, while the fingerprint flow reports
        // RESULT_OK.
        if (requestCode == CONFIRM_EXISTING_REQUEST && resultCode == RESULT_OK) {
            KnoxLog.d(TAG, "[SecurityLocktype] CONFIRM_EXISTING_REQUEST : RESULT_OK");
            mPasswordConfirmed = true;
            mOldPassword = data.getStringExtra("password");
        } else if ((requestCode == PASSWORD_REQUEST &&  resultCode == 1)
                || (requestCode == FINGERPRINT_REQUEST && resultCode == RESULT_OK)) {
            KnoxLog.d(TAG, "[SecurityLocktype] Password, Pin, Pattern, Fingerprint : RESULT_OK");
            // Setting a standard lock or fingerprint writes 0 to the knox_finger_print_plus system
            // setting for this user.
            Settings.System.putIntForUser(getActivity().getContentResolver(),
                    "knox_finger_print_plus", 0, UserHandle.myUserId());

            // For fingerprint, the lock is saved only here, after enrollment returns successfully.
            if(requestCode == FINGERPRINT_REQUEST && resultCode == RESULT_OK) {
                mLockPatternUtils.saveLockFingerprint();
            }

            getActivity().setResult(RESULT_OK);
            getActivity().finish();
        } else if(((requestCode != PASSWORD_REQUEST && requestCode < FINGERPRINT_REQUEST) || resultCode != RESULT_CANCELED)) {
            if(requestCode == FINGERPRINT_PLUS_REQUEST) {
                if(resultCode == RESULT_OK) {
                    KnoxLog.d(TAG, "[SecurityLocktype] FINGERPRINT_PLUS_REQUEST : RESULT_OK");
                    getActivity().setResult(RESULT_OK);
                    getActivity().finish();
                }
            } else {
                getActivity().setResult(RESULT_CANCELED);
                getActivity().finish();
            }
        } else {
            // Reached when the password, pattern or fingerprint chooser is cancelled, which leaves
            // the list open for another choice.
            KnoxLog.d(TAG, "[SecurityLocktype] Password, Pin, Pattern, Fingerprint, Fingerprint : RESULT_CANCELED");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The confirmation and waiting flags are saved. finish_pending, also restored in
        // onCreate, always reads false after recreation.
        outState.putBoolean("password_confirmed", mPasswordConfirmed);
        outState.putBoolean("waiting_for_confirmation", mWaitingForConfirmation);
    }

    /**
     * Each quality that launches an activity lets onActivityResult decide whether to finish. The
     * already-enrolled fingerprint case and the default case finish here directly.
     */
    void updateUnlockMethodAndFinish(int quality, boolean disabled) {
        // We should never get here without confirming user's existing password.
        if (!mPasswordConfirmed) {
            throw new IllegalStateException(
                    "Tried to update password without confirming it");
        }

        switch(quality){
            case PASSWORD_QUALITY_NUMERIC:
            case PASSWORD_QUALITY_COMPLEX:
            case PASSWORD_QUALITY_ALPHABETIC:
            case DevicePolicyManager.PASSWORD_QUALITY_ALPHANUMERIC:
                KnoxLog.d(TAG,
                        "updateUnlockMethodAndFinish : DevicePolicyManager.PASSWORD_QUALITY_NUMERIC");
                Intent intent = new Intent();

                intent.setClass(getActivity() , KnoxSettingsChooseLockPassword.class);
                intent.putExtra(LockPatternUtils.PASSWORD_TYPE_KEY, quality);

                // For COMPLEX, symbol, digit and letter minimums are raised to at least 1.
                // Non-letter and total length are raised to cover them. For example, with policy
                // minimums symbols 0, numeric 2, letters 0, non-letter 0 and length 0: symbols
                // becomes 1, non-letter becomes 3, and length becomes 4.
                if (quality == DevicePolicyManager.PASSWORD_QUALITY_COMPLEX) {
                    int minSymbols = Math.max(mDPM.getPasswordMinimumSymbols(null), 1);
                    int minNumeric = Math.max(mDPM.getPasswordMinimumNumeric(null), 1);
                    int minLetters = Math.max(mDPM.getPasswordMinimumLetters(null), 1);
                    int minNonLetter = mDPM.getPasswordMinimumNonLetter(null);
                    int minLength = mDPM.getPasswordMinimumLength(null);

                    // The non-letter and length extras are added only when raised; otherwise the
                    // chooser is left to its own defaults.
                    if((minSymbols + minNumeric) > minNonLetter) {
                        minNonLetter =  minSymbols + minNumeric;
                        intent.putExtra("lockscreen.password_min_nonletter", minNonLetter);
                    }

                    if((minNonLetter + minLetters) > minLength) {
                        minLength =  minNonLetter + minLetters;
                        intent.putExtra("lockscreen.password_min", minLength);
                    }
                    intent.putExtra("lockscreen.password_min_symbols", minSymbols);
                    intent.putExtra("lockscreen.password_min_numeric", minNumeric);
                    intent.putExtra("lockscreen.password_min_letters", minLetters);
                }
                // Credentials were already confirmed by this screen, so the chooser is told not to
                // ask again.
                intent.putExtra("confirm_credentials", false);
                if(mOldPassword != null && mOldPassword.length() > 0) {
                    intent.putExtra("lockscreen.password_old", mOldPassword);
                }
                startActivityForResult(intent, PASSWORD_REQUEST);
                break;
            // The pattern chooser shares PASSWORD_REQUEST, so its result is handled exactly like
            // the password chooser's.
            case PASSWORD_QUALITY_SOMETHING:
                intent = new Intent();
                intent.setClassName("com.android.settings","com.android.settings.ChooseLockPattern");
                intent.putExtra("key_lock_method", "pattern");
                intent.putExtra("confirm_credentials", false);
                startActivityForResult(intent, PASSWORD_REQUEST);
                break;
            case PASSWORD_QUALITY_FINGERPRINT:
                mFinishPending = true;
                KnoxLog.d(TAG, "updateUnlockMethodAndFinish : PASSWORD_QUALITY_FINGERPRINT ");
                // With no enrolled fingers, enrollment starts through the fingerprint manager. If
                // the manager refuses to begin, a sensor error dialog is shown instead of
                // launching the disclaimer activity.
                if (mFPM.getEnrolledFingers() == 0) {
                    if(mFPM.notifyEnrollBegin()) {
                        intent = new Intent();
                        intent.setClassName("com.android.settings", "com.android.settings.fingerprint.FingerprintDisclaimer");
                        intent.putExtra("fingerIndex", 1);
                        intent.putExtra("previousStage", "ChooseLockGeneric");
                        intent.putExtra("confirm_credentials", false);
                        intent.putExtra("is_knox", true);

                        KnoxLog.d(TAG, "startactivity : ChooseLockFingerprint ");
                        startActivityForResult(intent, FINGERPRINT_REQUEST);
                    } else {
                        showSensorErrorDialog();
                    }
                } else {
                    // With fingers already enrolled, the fingerprint lock is saved immediately and
                    // the activity finishes without setting a result.
                    mLockPatternUtils.saveLockFingerprint();

                    Toast.makeText(getActivity(), getResources().getString(R.string.fingerprint_enabled), Toast.LENGTH_SHORT).show();
                    Settings.System.putIntForUser(getActivity().getContentResolver(),
                            "knox_finger_print_plus", 0, UserHandle.myUserId());

                    getActivity().finish();
                }
                break;
            case PASSWORD_QUALITY_FINGERPRINT_PLUS:
                intent = new Intent();
                intent.setClass(getActivity(), KnoxSettingsFingerPlusActivity.class);
                KnoxLog.i(TAG, "startActivity : KnoxSettingsFingerPlusActivity");
                startActivityForResult(intent, FINGERPRINT_PLUS_REQUEST);
                break;
            // Any other quality closes the screen without launching anything.
            default:
                getActivity().finish();
                break;
        }
    }

    /**
     * When the device lacks the fingerprint service feature, both fingerprint choices are removed
     * from the screen. The field references stay set, so setPasswordEnabledByPolicy can still call
     * setEnabled on them.
     */
    private void checkFingerPrintPref() {
        Context mContext = getActivity();
        if (mContext != null) {
            PackageManager pm = mContext.getPackageManager();
            boolean isFingerPrintEnabled = pm.hasSystemFeature("com.sec.feature.fingerprint_manager_service");
            if (!isFingerPrintEnabled) {
                getPreferenceScreen().removePreference(mPrefFingerPrint);
                getPreferenceScreen().removePreference(mPrefFingerPrintPlus);
            }
        }
    }

    /**
     * Confirming the dialog ends the host activity with RESULT_CANCELED, so a failed sensor start
     * also leaves the lock-type screen.
     */
    private void showSensorErrorDialog() {
        AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.fingerprint_attention)
                .setMessage(R.string.fingerprint_error_message_sensor_error)
                .setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        KnoxLog.d(TAG, "showSensorErrorDialog");
                        getActivity().setResult(RESULT_CANCELED);
                        getActivity().finish();
                    }
                }).create();
        dialog.show();
    }
}
