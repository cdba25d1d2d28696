/*
 * Tracks failed unlock attempts for the current container user. On each resume it reads the wipe
 * and disable thresholds from the enterprise password policies, picks one as maxAttempts with a
 * matching lockPolicy code, and reads the current failure count from DevicePolicyManager. After a
 * wrong entry checkNumberOfAttempts reports the failure, warns with a dialog when few attempts
 * remain, and at the limit either removes the container or admin-locks it. resetNumberOfAttempts
 * reports a success, and setRemainingNumberOfAttemptsText shows what is left. onResume must run
 * first, because it assigns mPm and mDpm, which the other methods use.
 */
package com.sec.knox.containeragent2.ui.settings.password;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.admin.DevicePolicyManager;
import android.app.enterprise.BasePasswordPolicy;
import android.app.enterprise.EnterpriseDeviceManager;
import android.app.enterprise.PasswordPolicy;
import android.content.Context;
import android.os.Bundle;
import android.os.PersonaManager;
import android.os.UserHandle;
import android.widget.TextView;

import com.sec.enterprise.knox.container.KnoxConfigurationType;
import com.sec.enterprise.knox.container.KnoxContainerManager;
import com.sec.knox.containeragent2.KnoxLog;
import com.sec.knox.containeragent2.R;

public class KnoxSettingsConfirmLockFragment extends Fragment {
    /**
     * Static, so every instance of this fragment in the process shares the limit and the last read
     * count.
     */
    private static int maxAttempts = 0, totalAttempts = 0;
    private int maximumFailedPasswordsForDisable, maximumFailedPasswordsForWipe;
    // 1000: wipe (remove container), 1001: disable (admin lock), 1002: no policy set
    private int lockPolicy;
    private PersonaManager mPm = null;
    private DevicePolicyManager mDpm = null;
    /**
     * Read once when the fragment is constructed and may be null, which the policy choice checks.
     */
    private KnoxConfigurationType typeObj = KnoxContainerManager.getConfigurationType(UserHandle.myUserId());

    @Override public void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        getLockAttemptPolicy();
    }

    private void getLockAttemptPolicy() {
        mPm = (PersonaManager) getActivity().getSystemService("persona");
        mDpm = (DevicePolicyManager) getActivity().getSystemService(Context.DEVICE_POLICY_SERVICE);

        EnterpriseDeviceManager edm = (EnterpriseDeviceManager) getActivity().getSystemService(
                "enterprise_policy");
        PasswordPolicy passPolicy = edm.getPasswordPolicy();
        BasePasswordPolicy basePolicy = edm.getBasePasswordPolicy();
        maximumFailedPasswordsForDisable = passPolicy.getMaximumFailedPasswordsForDeviceDisable();
        maximumFailedPasswordsForWipe = basePolicy.getMaximumFailedPasswordsForWipe(null);

        KnoxLog.i("ContainerAgent2", "maximumFailedPasswordsForWipe :"
                + maximumFailedPasswordsForWipe + "maximumFailedPasswordsForDisable :"
                + maximumFailedPasswordsForDisable);

        // A user-managed container with a positive wipe limit always uses it. Otherwise the
        // smaller positive limit wins, ties go to wipe: wipe 5 and disable 8 give 5 with 1000,
        // wipe 0 and disable 6 give 6 with 1001, and both unset give 10 with 1002.
        if (typeObj != null && typeObj.isUserManaged() && maximumFailedPasswordsForWipe > 0) {
            maxAttempts = maximumFailedPasswordsForWipe;
            lockPolicy = 1000;
        } else if (maximumFailedPasswordsForWipe <= 0 && maximumFailedPasswordsForDisable <= 0) {
            maxAttempts = 10;
            lockPolicy = 1002;
        } else if (maximumFailedPasswordsForWipe <= 0) {
            maxAttempts = maximumFailedPasswordsForDisable;
            lockPolicy = 1001;
        } else if (maximumFailedPasswordsForDisable <= 0) {
            maxAttempts = maximumFailedPasswordsForWipe;
            lockPolicy = 1000;
        } else {
            if (maximumFailedPasswordsForWipe <= maximumFailedPasswordsForDisable) {
                maxAttempts = maximumFailedPasswordsForWipe;
                lockPolicy = 1000;
            } else {
                maxAttempts = maximumFailedPasswordsForDisable;
                lockPolicy = 1001;
            }
        }
        // Loads the stored failure count so remaining attempts are right after the screen returns.
        totalAttempts = mDpm.getCurrentFailedPasswordAttempts();
    }

    protected void resetNumberOfAttempts() {
        KnoxLog.i("ContainerAgent2", "resetting totalAttempts to 0");
        // Reporting a success clears the stored count; the static totalAttempts keeps its old
        // value until the next check or resume.
        mDpm.reportSuccessfulPasswordAttempt(UserHandle.myUserId());
    }

    protected void checkNumberOfAttempts() {
        // Reports first and then rereads, so the count includes this failure.
        mDpm.reportFailedPasswordAttempt(UserHandle.myUserId());
        totalAttempts = mDpm.getCurrentFailedPasswordAttempts();

        if (totalAttempts >= maxAttempts) {
            // Clears the stored count before the wipe or lock, so counting starts from zero
            // afterwards.
            resetNumberOfAttempts();
            if (lockPolicy == 1000) {
                KnoxLog.d("ContainerAgent2",
                        "checkAttempts(): failedPasswordAttempts max than maximumFailedPasswordsForWipe!!: WIPING(Removing container)");
                try {
                    KnoxLog.d("ContainerAgent2"," remove container: " + UserHandle.myUserId());
                    // A nonzero result is only logged by code; nothing is retried.
                    int errorCode = KnoxContainerManager.removeContainer(UserHandle.myUserId());
                    if (errorCode != 0) {
                        switch (errorCode) {
                            case -1203:
                                KnoxLog.d("ContainerAgent2", "ERROR_NOT_CONTAINER_OWNER");
                                break;
                            case -1014:
                                KnoxLog.d("ContainerAgent2", "ERROR_INTERNAL_ERROR");
                                break;
                            case -1202:
                                KnoxLog.d("ContainerAgent2", "ERROR_DOES_NOT_EXIST");
                                break;
                            default:
                                KnoxLog.d("ContainerAgent2", "UNKNOWN ERROR");
                                break;
                        }
                    }
                } catch (SecurityException e) {
                    KnoxLog.e("ContainerAgent2", "Exception when remove container");
                    e.printStackTrace();
                }
            } else if (lockPolicy == 1001) {
                KnoxLog.d("ContainerAgent2","checkAttempts(): failedPasswordAttempts max than maximumFailedPasswordsForDisable!!: DISABLING container");
                mPm.adminLockPersona(UserHandle.myUserId(), null);
            } else if (lockPolicy == 1002) {
                KnoxLog.d("ContainerAgent2",
                        "checkAttempts(): failedPasswordAttempts is more than 10 and no policy set Container will get locked. And only admin can remove the lock");
                mPm.adminLockPersona(UserHandle.myUserId(), null);
            }

        } else if (totalAttempts == maxAttempts - 1) {
            ShowDialog(null, String.format(getResources().getString(R.string.incorrect_dialog_1),maxAttempts));
        } else if ((maxAttempts - totalAttempts) < 5) {
            ShowDialog(null, String.format(getResources().getString(R.string.incorrect_dialog_2),
                    maxAttempts, (maxAttempts - totalAttempts)));
        }
    }

    /**
     * Uses the static counts from the last check or resume, with a singular message when exactly
     * one attempt is left.
     */
    protected void setRemainingNumberOfAttemptsText(TextView tv) {
        if (tv == null)
            KnoxLog.i("ContainerAgent2", "textview is null");
        else if ((maxAttempts - totalAttempts) == 1)
            tv.setText(getResources().getString(R.string.attempt_left));
        else
            tv.setText(String.format(getResources().getString(R.string.attempts_left),(maxAttempts - totalAttempts)));
    }

    private void ShowDialog(String title, String msg) {
        // The OK button has no listener, so it only closes the dialog.
        AlertDialog dialog = new AlertDialog.Builder(getActivity(),AlertDialog.THEME_DEVICE_DEFAULT_DARK)
                .setTitle(title)
                .setMessage(msg)
                .setNeutralButton(getActivity().getString(R.string.ok), null)
                .create();
        dialog.show();
    }

}
