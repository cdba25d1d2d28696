/*
 * After boot, on a background thread, moves a backup PIN stored in the "BACKUP_PIN" preferences
 * into the persona service for user-managed containers. It then clears those preferences and
 * records the device firmware version. The work runs only when Utils.needMigration says so. The
 * PIN is handed over only for password qualities from ALPHABETIC to COMPLEX, and only when it
 * parses as a non-negative number.
 */
package com.sec.knox.containeragent2.detector;

import android.app.admin.DevicePolicyManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PersonaInfo;
import android.os.PersonaManager;
import android.os.UserHandle;
import android.text.TextUtils;

import com.android.internal.widget.vendor.LockPatternUtils;
import com.sec.knox.containeragent2.KnoxLog;
import com.sec.knox.containeragent2.ui.settings.Utils;

public class KnoxMigrationReceiver extends BroadcastReceiver {

    /**
     * Assigned in onReceive before the thread starts and read from that thread.
     */
    private Context mContext = null;

    public KnoxMigrationReceiver() {

    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null)
            return;
        mContext = context;
        String action = intent.getAction();
        KnoxLog.i("KnoxMigrationReceiver onReceive : " + action);

        // Every action other than BOOT_COMPLETED is logged and ignored.
        if (Intent.ACTION_BOOT_COMPLETED.equals(action)) {
            if (!Utils.needMigration(mContext)) {
                KnoxLog.i("doesn't need migration : " + "u" + UserHandle.myUserId());
                return;
            }

            // The persona lookups, preference reads and writes run off the broadcast's thread;
            // onReceive returns right after start().
            Thread mThread = new Thread(new Runnable() {
                @Override
                public void run() {

                    PersonaManager mPm = (PersonaManager) mContext
                            .getSystemService("persona");

                    PersonaInfo pi = mPm.getPersonaInfo(UserHandle.myUserId());
                    // Containers whose PersonaInfo is missing or not user-managed stop here,
                    // leaving the preferences untouched.
                    if (pi == null || pi.isUserManaged == false) {
                        KnoxLog.i("this is not B2C container : " + "u" + UserHandle.myUserId());
                        return;
                    }

                    SharedPreferences prefs = Utils.getSharedPreferences(mContext, "BACKUP_PIN", Context.MODE_PRIVATE);

                    if (prefs == null) {
                        KnoxLog.i("prefs is null : " + "u" + UserHandle.myUserId());
                        return;
                    }
                    LockPatternUtils mLockPatternUtils = new LockPatternUtils(mContext);

                    if (mLockPatternUtils != null) {
                        int type = mLockPatternUtils.getKeyguardStoredPasswordQuality(UserHandle.myUserId());
                        KnoxLog.i("current type : " + type + ", u " + UserHandle.myUserId());
                        // Only password qualities from ALPHABETIC to COMPLEX are migrated.
                        if ((type >= DevicePolicyManager.PASSWORD_QUALITY_ALPHABETIC)
                                && (type <= DevicePolicyManager.PASSWORD_QUALITY_COMPLEX)) {
                            // The default is used when no PIN is stored; it fails
                            // isPositiveInteger, so nothing is migrated.
                            String mBackUpPin = prefs.getString("key", "default:unused");
                            if (!TextUtils.isEmpty(mBackUpPin) && isPositiveInteger(mBackUpPin)) {
                                // migration can be available.
                                KnoxLog.i("start B.P.M for u" + UserHandle.myUserId());
                                mPm.setKnoxBackupPin(UserHandle.myUserId(), mBackUpPin);
                            }
                        }
                        // Runs after any quality check, so the stored PIN is cleared even when it
                        // was not migrated. A later boot then finds no PIN to migrate.
                        prefs.edit().clear().commit();
                    }
                    // The firmware version is read twice; the null check guards only the first
                    // read.
                    if (Utils.getDeviceFirmwareVersion() != null) {
                        Utils.savePreference(mContext, "FIRMWARE_VERSION",
                                "KEY_FIRMWARE_VERSION",
                                Utils.getDeviceFirmwareVersion());
                    }
                }
            });
            mThread.start();
        }
    }

    /**
     * Accepts any string that Long.parseLong takes with a value of 0 or more. For example, "1234"
     * and "0" give true, while "-5", "12a" and values beyond the long range give false.
     */
    private boolean isPositiveInteger(String num) {
        try {
            long convertedNumber = Long.parseLong(num);
            if (0 > convertedNumber) {
                return false;
            }
        } catch (NumberFormatException nfe) {
            return false;
        }
        return true; // number is not negative value
    }
}
