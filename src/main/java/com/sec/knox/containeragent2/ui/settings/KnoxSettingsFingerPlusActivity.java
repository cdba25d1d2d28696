/*
 * Guides the current user through adding a fingerprint and then a backup screen lock. Checking
 * password, PIN or pattern enables the confirm button. Pressing it runs launchFingerprint, which
 * either starts the system fingerprint enrolment screen (request 1015) or, when fingers are
 * already enrolled, goes straight to launchLockType. launchLockType turns the stored choice into a
 * DevicePolicyManager quality, and updateUnlockMethodAndFinish opens the matching system lock
 * screen (request 101). onActivityResult chains these steps and, once the lock step succeeds, sets
 * knox_finger_print_plus to 1 for the user and finishes with RESULT_OK.
 */
package com.sec.knox.containeragent2.ui.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.UserHandle;
import android.provider.Settings;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.samsung.android.fingerprint.FingerprintManager;
import com.sec.knox.containeragent2.KnoxLog;
import com.sec.knox.containeragent2.R;

public class KnoxSettingsFingerPlusActivity extends Activity {

    /**
     * Lock choice written by the radio listener: 0 for password, 2 for PIN, 3 for pattern, and -1
     * before any choice. Because it is static, all instances share it and it keeps its value after
     * an activity instance is gone.
     */
    private static int mCurrentLockTypeIdx = -1;
    private FingerprintManager mFPM = null;

    private DevicePolicyManager mDPM = null;
    private String mOldPassword = null;

    private Button btnSetup = null;

    private RadioGroup lockTypes = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.knox_settings_finger_plus);

        btnSetup = (Button) findViewById(R.id.knox_two_factor_confirm_btn);
        // Starts disabled; setConfirmButton enables it once any lock type radio is checked.
        btnSetup.setEnabled(false);
        lockTypes = (RadioGroup) findViewById(R.id.security_type_group);
        lockTypes.getCheckedRadioButtonId();

        btnSetup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                launchFingerprint();
            }
        });

        mFPM = FingerprintManager.getInstance(this, 2);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs on every resume, so the listener is attached again and the button state matches the
        // current check after returning from another screen.
        setCheckedEvent();
        if (mDPM == null) {
            mDPM = (DevicePolicyManager) getSystemService(Context.DEVICE_POLICY_SERVICE);
        }

        // Passes the current user's required policy quality so that lock types weaker than it are
        // disabled.
        setPasswordEnabledByPolicy(mDPM.getPasswordQuality(null,
                UserHandle.myUserId()));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode,
            Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        KnoxLog.d("ContainerAgent2",
                "[FingerPlusActivity] onActivityResult : requestCode : "
                        + requestCode + " resultCode : " + resultCode);
        // Fingerprint enrolment result: only RESULT_OK moves on to the lock step; any other result
        // leaves this screen open with nothing changed.
        if (requestCode == 1015) {
            if (resultCode == Activity.RESULT_OK) {
                launchLockType();
            }
        }
        else if (requestCode == 101 && resultCode == 1) {
            KnoxLog.d("ContainerAgent2",
                    "[FingerPlusActivity] PASSWORD_QUALITY_REQUEST : RESULT_OK");
            Settings.System.putIntForUser(getContentResolver(),
                    "knox_finger_print_plus", 1, UserHandle.myUserId());
            setResult(RESULT_OK);
            finish();
        }
        else if (requestCode == 101 && resultCode == RESULT_CANCELED) {
            KnoxLog.d("ContainerAgent2",
                    "[FingerPlusActivity] PASSWORD_QUALITY_REQUEST : RESULT_CANCELED");
        }
        else {
            KnoxLog.d("ContainerAgent2", "[FingerPlusActivity] else");
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Re-evaluates the button now, then attaches the listener that records the chosen index and
     * re-evaluates the button on each change.
     */
    private void setCheckedEvent() {
        KnoxLog.d("ContainerAgent2", "setCheckedEvent");
        setConfirmButton();

        lockTypes.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                KnoxLog.i("ContainerAgent2", "id : " + checkedId);
                // Maps each radio to the index that launchLockType switches on; an unknown id
                // leaves the previous index unchanged.
                switch (checkedId) {
                    case R.id.radio_password:
                        mCurrentLockTypeIdx = 0;
                        break;
                    case R.id.radio_pattern:
                        mCurrentLockTypeIdx = 3;
                        break;
                    case R.id.radio_pin:
                        mCurrentLockTypeIdx = 2;
                        break;
                }

                KnoxLog.i("ContainerAgent2", "checked index : "
                        + mCurrentLockTypeIdx);
                setConfirmButton();
            }
        });
    }

    private void setConfirmButton() {
        if (isCheckedLocktype()) {
            KnoxLog.d("ContainerAgent2", "Confirm button enable");
            btnSetup.setEnabled(true);
        } else {
            KnoxLog.d("ContainerAgent2", "Confirm button diable");
            btnSetup.setEnabled(false);
        }
    }

    /**
     * Password stays selectable at any quality. PIN stays selectable only while the policy
     * requires at most PASSWORD_QUALITY_NUMERIC, and pattern only at most
     * PASSWORD_QUALITY_SOMETHING. A NUMERIC policy therefore disables only pattern, and an
     * ALPHABETIC policy leaves only password.
     */
    private void setPasswordEnabledByPolicy(int passWordQuality) {
        lockTypes.findViewById(R.id.radio_password).setEnabled(true);
        lockTypes.findViewById(R.id.radio_pin).setEnabled(
                passWordQuality <= DevicePolicyManager.PASSWORD_QUALITY_NUMERIC);
        lockTypes.findViewById(R.id.radio_pattern).setEnabled(
                passWordQuality <= DevicePolicyManager.PASSWORD_QUALITY_SOMETHING);
    }

    /**
     * RadioGroup reports -1 when no button is checked.
     */
    private boolean isCheckedLocktype() {
        int checkedId = lockTypes.getCheckedRadioButtonId();
        return checkedId != -1;
    }

    /**
     * Password-type qualities open ChooseLockPassword and PASSWORD_QUALITY_SOMETHING opens
     * ChooseLockPattern, both with request 101 so onActivityResult sees the outcome; any other
     * quality just finishes with no result set.
     */
    private void updateUnlockMethodAndFinish(int quality, boolean disabled) {

        if (quality == DevicePolicyManager.PASSWORD_QUALITY_NUMERIC
                || quality == DevicePolicyManager.PASSWORD_QUALITY_COMPLEX
                || quality == DevicePolicyManager.PASSWORD_QUALITY_ALPHABETIC
                || quality == DevicePolicyManager.PASSWORD_QUALITY_ALPHANUMERIC) {
            KnoxLog.d("ContainerAgent2",
                    "updateUnlockMethodAndFinish : DevicePolicyManager.PASSWORD_QUALITY_NUMERIC");

            Intent intent = new Intent();
            intent.setClassName("com.android.settings", "com.android.settings.ChooseLockPassword");
            intent.putExtra("lockscreen.password_type", quality);
            // Complex passwords get explicit minimums, with symbols, digits and letters each
            // raised to at least 1.
            if (quality == DevicePolicyManager.PASSWORD_QUALITY_COMPLEX
                    && mDPM != null) {
                int minSymbol = Math.max(mDPM.getPasswordMinimumSymbols(null), 1);
                int minNumeric = Math.max(mDPM.getPasswordMinimumNumeric(null), 1);
                int minLetters = Math.max(mDPM.getPasswordMinimumLetters(null), 1);
                int minNonLetter = mDPM.getPasswordMinimumNonLetter(null);
                int minLength = mDPM.getPasswordMinimumLength(null);

                // Raises the non-letter and total length minimums so they can hold the required
                // parts, and sends only the values it raised. For example, symbols 0, numeric 2,
                // letters 0, non-letter 1 and length 4 give 1, 2 and 1. Non-letter becomes 3 and
                // is sent, and 3 + 1 = 4 does not exceed 4, so no length extra is sent.
                if (minNumeric + minSymbol > minNonLetter) {
                    minNonLetter = minNumeric + minSymbol;
                    intent.putExtra("lockscreen.password_min_nonletter", minNonLetter);
                }
                if (minNonLetter + minLetters > minLength) {
                    minLength = minNonLetter + minLetters;
                    intent.putExtra("lockscreen.password_min", minLength);
                }
                intent.putExtra("lockscreen.password_min_letters", minLetters);
                intent.putExtra("lockscreen.password_min_numeric", minNumeric);
                intent.putExtra("lockscreen.password_min_symbols", minSymbol);

            }
            intent.putExtra("confirm_credentials", false);
            if (mOldPassword != null && mOldPassword.length() > 0) {
                intent.putExtra("lockscreen.password_old", mOldPassword);
            }

            startActivityForResult(intent, 101);
        }
        else if (quality == DevicePolicyManager.PASSWORD_QUALITY_SOMETHING) {
            Intent intent = new Intent();
            intent.setClassName("com.android.settings",
                    "com.android.settings.ChooseLockPattern");
            intent.putExtra("key_lock_method", "pattern");
            intent.putExtra("confirm_credentials", false);

            startActivityForResult(intent, 101);
        }
        else {
            finish();
        }

    }

    /**
     * Translates the index from the radio listener into a quality. With -1 or any other unlisted
     * index nothing is launched and the activity stays open.
     */
    private void launchLockType() {

        switch (mCurrentLockTypeIdx) {
            case 0: {

                // Password choice defaults to COMPLEX. A policy between ALPHABETIC and COMPLEX is
                // used as it is, and a policy at or below NUMERIC is raised to ALPHABETIC. So
                // ALPHANUMERIC passes through and no policy (0) gives ALPHABETIC. NUMERIC_COMPLEX
                // matches neither test and stays COMPLEX, as does the case with no
                // DevicePolicyManager.
                int quality = DevicePolicyManager.PASSWORD_QUALITY_COMPLEX;
                if (mDPM != null
                        && mDPM.getPasswordQuality(null) <= DevicePolicyManager.PASSWORD_QUALITY_COMPLEX
                        && mDPM.getPasswordQuality(null) >= DevicePolicyManager.PASSWORD_QUALITY_ALPHABETIC) {
                    quality = mDPM.getPasswordQuality(null);
                }
                else if (mDPM != null
                        && mDPM.getPasswordQuality(null) <= DevicePolicyManager.PASSWORD_QUALITY_NUMERIC) {
                    quality = DevicePolicyManager.PASSWORD_QUALITY_ALPHABETIC;
                }
                updateUnlockMethodAndFinish(quality, true);
                break;
            }
            case 2: {
                updateUnlockMethodAndFinish(
                        DevicePolicyManager.PASSWORD_QUALITY_NUMERIC,
                        true);
                break;
            }
            case 3: {
                updateUnlockMethodAndFinish(
                        DevicePolicyManager.PASSWORD_QUALITY_SOMETHING,
                        true);
                break;

            }
        }
    }

    /**
     * With no enrolled fingers, enrolment opens only if notifyEnrollBegin succeeds; otherwise a
     * sensor error dialog ends the flow. With fingers already enrolled, a toast is shown and the
     * lock step starts at once, skipping request 1015.
     */
    private void launchFingerprint() {
        KnoxLog.d("ContainerAgent2",
                "[FingerPlusActivity]launchFingerprint : PASSWORD_QUALITY_FINGERPRINT ");
        if (mFPM.getEnrolledFingers() == 0) {
            if (mFPM.notifyEnrollBegin()) {
                Intent intent = new Intent();
                intent.setClassName("com.android.settings",
                        "com.android.settings.fingerprint.FingerprintDisclaimer");
                intent.putExtra("fingerIndex", 1);
                intent.putExtra("previousStage", "ChooseLockGeneric");
                intent.putExtra("confirm_credentials", false);
                intent.putExtra("is_knox", true);
                intent.putExtra("skip_change_lock_type", true);
                KnoxLog.d("ContainerAgent2", "startactivity : ChooseLockFingerprint ");
                startActivityForResult(intent, 1015);
            } else {
                showSensorErrorDialog();
            }
        } else {
            Toast.makeText(this,
                    getResources().getString(R.string.fingerprint_registered),
                    Toast.LENGTH_SHORT).show();
            launchLockType();
        }
    }

    /**
     * The dialog's only button ends the activity with RESULT_CANCELED.
     */
    private void showSensorErrorDialog() {
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.fingerprint_attention)
                .setMessage(
                        R.string.fingerprint_error_message_sensor_error)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,
                            int which) {
                        KnoxLog.d("ContainerAgent2", "showSensorErrorDialog");
                        setResult(RESULT_CANCELED);
                        finish();
                    }
                })
                .create();
        dialog.show();
    }

}
