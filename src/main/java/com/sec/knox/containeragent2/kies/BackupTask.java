/*
 * Runs a settings backup off the main thread. getBackupData snapshots the container's policy and
 * display values into a private preferences file, then the BNRUtils steps zip and encrypt the app
 * data directory into knoxsettings.az, which is copied to the target directory and removed
 * locally. Whatever the outcome, sendBackupResponse broadcasts a result code back to the requester
 * named by the source argument. The three service handles are fetched once in the constructor and
 * shared by these steps.
 */
package com.sec.knox.containeragent2.kies;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PersonaInfo;
import android.content.pm.UserInfo;
import android.os.AsyncTask;
import android.os.PersonaManager;
import android.os.PersonaPolicyManager;
import android.os.UserHandle;
import android.os.UserManager;
import android.provider.Settings;
import android.util.Log;

import com.sec.knox.containeragent2.KnoxLog;

import java.io.File;

public class BackupTask extends AsyncTask<String, Void, Void> {

    private PersonaManager mPersona;
    private PersonaPolicyManager mPersonaPolicyService = null;
    private UserManager userManager = null;
    Context mContext;

    BackupTask(Context context) {
        mContext = context;
        mPersona = (PersonaManager) context.getSystemService("persona");
        mPersonaPolicyService = (PersonaPolicyManager) mPersona
                .getPersonaService("persona_policy");
        userManager = (UserManager) mContext.getSystemService(Context.USER_SERVICE);
    }

    /**
     * Expects three arguments in the order target directory, session key, source, as
     * KiesBNRManager packs them; fewer throws ArrayIndexOutOfBoundsException before the try block,
     * so no response is broadcast.
     */
    @Override
    protected Void doInBackground(String... arg0) {
        Log.d("ContainerAgent2", "backupMemoDB: targetDir = " + arg0[0]);
        String targetDir = arg0[0];
        String sessionKey = arg0[1];
        String source = arg0[2];
        String appDir = "";
        int res = 0;

        appDir = mContext.getApplicationInfo().dataDir + "/";
        // Appends a trailing slash so both directory strings end the same way, e.g.
        // "/sdcard/backup" becomes "/sdcard/backup/".
        if (!targetDir.endsWith("/")) {
            targetDir = targetDir + "/";
        }
        try {
            res = getBackupData();
            if (res == 0) {
                // Order matters: getBackupData commits its preferences before zipping, and the
                // copy reads knoxsettings.az from appDir, so zip and encrypt must finish first.
                BNRUtils.zipFiles(appDir);
                BNRUtils.encryptZip(appDir, sessionKey);
                new File(targetDir).mkdirs();
                BNRUtils.copyFileItem(new File(BNRUtils.concat(appDir, "knoxsettings.az")), new File(
                        BNRUtils.concat(targetDir, "knoxsettings.az")));

                // Removes the local archive once copied so only the target holds it; if the copy
                // throws, this is skipped and the file stays in appDir.
                File bk = new File(BNRUtils.concat(appDir, "knoxsettings.az"));
                if (bk != null && bk.exists())
                    bk.delete();
            }

        } catch (Exception e) {
            // Any failure maps to -1, except a message containing ENOSPC (no space left on
            // device), which maps to -4.
            Log.d("ContainerAgent2", "Exception occurred when backing up knox settings.", e);
            res = -1;
            if (e.getMessage() != null && e.getMessage().contains("ENOSPC")) {
                res = -4;
            }
        }
        // Reached on every path: res is 0 on success, -1 or -4 on failure, and the error code is
        // always 100.
        sendBackupResponse(mContext, source, res, 100);
        return null;

    }

    /**
     * Writes eight values under the keys RestoreTask reads back, storing flags as booleans and the
     * timeout and launcher type as ints; commit writes synchronously, so the file exists before
     * zipping, and a service call that throws skips the commit entirely.
     */
    private int getBackupData() {
        int value = 0;
        SharedPreferences backupXmlData = mContext.getSharedPreferences("knox.settings.backup.data",
                Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = backupXmlData.edit();

        // quick mode change
        boolean quickModeValue = mPersonaPolicyService.getSwitchNotifEnabled(UserHandle.myUserId());
        editor.putBoolean("pref_quickmode_change", quickModeValue);

        // show caller id
        UserInfo ui = userManager.getUserInfo(UserHandle.myUserId());
        // Defaults to 0 when unset; only 1 becomes true, so 0, 2 or a missing value all back up as
        // false.
        int showCallerId = Settings.System.getIntForUser(mContext.getContentResolver(), "caller_id_to_show_" + ui.name,
                0, UserHandle.USER_CURRENT);
        quickModeValue = (showCallerId == 1) ? true : false;
        editor.putBoolean("pref_general_callerid_to_show", quickModeValue);

        // SYNC_EXPORT_CONTACTS
        String appValue = mPersonaPolicyService.getRCPDataPolicy("Contacts", "knox-export-data");
        KnoxLog.d("Knox Contacts:" + appValue);
        // Anything but the exact string "true" is stored as false, e.g. "TRUE" gives false; a null
        // policy value throws NullPointerException, which doInBackground reports as -1.
        appValue = (appValue.equals("true")) ? "true" : "false";
        quickModeValue = (appValue.equals("true")) ? true : false;
        editor.putBoolean("pref_showingoption_knox_contacts", quickModeValue);

        // SYNC_IMPORT_CONTACTS
        appValue = mPersonaPolicyService.getRCPDataPolicy("Contacts", "knox-import-data");
        appValue = (appValue.equals("true")) ? "true" : "false";
        quickModeValue = (appValue.equals("true")) ? true : false;
        editor.putBoolean("pref_showingoption_personal_contacts", quickModeValue);

        // SYNC_EXPORT_CALENDAR
        appValue = mPersonaPolicyService.getRCPDataPolicy("Calendar", "knox-export-data");
        appValue = (appValue.equals("true")) ? "true" : "false";
        quickModeValue = (appValue.equals("true")) ? true : false;
        editor.putBoolean("pref_showingoption_knox_calendar", quickModeValue);

        // SYNC_IMPORT_CALENDAR
        appValue = mPersonaPolicyService.getRCPDataPolicy("Calendar", "knox-import-data");
        appValue = (appValue.equals("true")) ? "true" : "false";
        quickModeValue = (appValue.equals("true")) ? true : false;
        editor.putBoolean("pref_showingoption_personalcalendar", quickModeValue);

        // security timeout value
        int timeout_val = mPersona.getKnoxSecurityTimeout();
        editor.putInt("pref_security_time_out", timeout_val);

        // knox luancher type
        int type = -1;
        // A lightweight container is saved as type 1, any other as 0; RestoreTask passes this
        // number on to Utils.changeLayout.
        PersonaInfo pInfo = mPersona.getPersonaInfo(UserHandle.myUserId());
        if (pInfo.isLightWeightContainer) {
            type = 1;
        } else {
            type = 0;
        }
        editor.putInt("pref_knox_luancher_type", type);
        editor.commit();
        return value;
    }

    /**
     * Tags OPERATION as BACKUP and echoes source so the requester can match the reply; REQ_SIZE is
     * always 0.
     */
    private void sendBackupResponse(Context context, String source, int result, int errCode) {
        Log.d("ContainerAgent2", "Response: res = " + result + " code = " + errCode + " source = " + source);
        Intent i = new Intent("com.sec.knox.containeragent2.RESPONSE_KNOX_SETTINGS");
        i.putExtra("RESULT", result);
        i.putExtra("ERR_CODE", errCode);
        i.putExtra("REQ_SIZE", 0);
        i.putExtra("SOURCE", source);
        i.putExtra("OPERATION", "BACKUP");
        context.sendBroadcast(i);
    }
}
