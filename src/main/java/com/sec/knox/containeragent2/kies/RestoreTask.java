/*
 * Applies a backed-up settings set: doInBackground extracts the archive at the given path with the
 * session key into this app's private preferences, then walks each stored entry and pushes it back
 * to the matching policy or system setting, only where a BNRUtils check or a range check allows
 * it. Keys and value types must match what BackupTask writes. Afterwards the preferences file is
 * deleted and a RESTORE response carrying the extraction result is broadcast.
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
import com.sec.knox.containeragent2.ui.settings.Utils;

import java.io.File;
import java.util.Map;

public class RestoreTask extends AsyncTask<String, Void, Void> {

    private PersonaManager mPersona;
    Context mContext;
    private PersonaPolicyManager mPersonaPolicyService = null;
    private UserManager userManager = null;

    RestoreTask(Context context) {
        mContext = context;
        mPersona = (PersonaManager) context.getSystemService("persona");
        mPersonaPolicyService = (PersonaPolicyManager) mPersona
                .getPersonaService("persona_policy");
        userManager = (UserManager) mContext.getSystemService(Context.USER_SERVICE);
    }

    @Override
    protected Void doInBackground(String... arg0) {
        KnoxLog.d("Executing restore task");
        boolean status = false;
        String destinationPath = arg0[0];
        String sessionKey = arg0[1];
        String source = arg0[2];
        int res = 0;

        KnoxLog.d("Before Restore pref values....");
        // Drops the copy of the preferences this process loaded before (by a backup or an earlier
        // restore), so that what is read below is what the archive holds.
        mContext.deleteSharedPreferences("knox.settings.backup.data");
        // The extraction code is the only result sent back; it is not checked before the loop, so
        // whatever entries the preferences hold afterwards are applied even when res is non-zero.
        res = BNRUtils.extractTargetFile(destinationPath, sessionKey, mContext);
        KnoxLog.d("After extract:" + res);
        SharedPreferences fromPrefs = mContext.getSharedPreferences("knox.settings.backup.data",
                Context.MODE_PRIVATE);
        KnoxLog.d("Post sleep::Entries from restore xml:" + fromPrefs.getAll().entrySet().size());
        // Each entry is handled on its own and unknown keys are skipped; flags are cast to Boolean
        // and the timeout and launcher type to Integer, matching BackupTask's types, so a stored
        // value of another type throws ClassCastException.
        for (Map.Entry<String, ?> entry : fromPrefs.getAll().entrySet()) {
            KnoxLog.d("Entry from restore xml:" + entry.getKey());
            Object value = entry.getValue();
            String key = entry.getKey();
            if (key.equals("pref_quickmode_change")) {
                KnoxLog.d("PREF_QUICK_MODE_CHANGE:");
                // Each flag key follows one pattern: ask a BNRUtils check whether the setting may
                // change, apply the stored value if so, otherwise log and keep the current one.
                status = BNRUtils.isQuickModeChangeAllowed(mContext);
                if (status)
                    mPersonaPolicyService.setSwitchNotifEnabled(UserHandle.myUserId(), (Boolean) value);
                else
                    KnoxLog.d("value of quick mode change can't be restored.");
            } else if (key.equals("pref_general_callerid_to_show")) {
                KnoxLog.d("PREF_SHOW_CALLER_ID:");
                status = BNRUtils.isCallerIdshowAllowed(mContext);
                if (status) {
                    // Rebuilds the same setting name BackupTask read from the user's name and
                    // writes 1 for true, 0 for false, passing user id 0 as the target.
                    UserInfo ui = userManager.getUserInfo(UserHandle.myUserId());
                    int i = ((Boolean) value) ? 1 : 0;
                    Settings.System.putIntForUser(mContext.getContentResolver(), "caller_id_to_show_" + ui.name,
                            i, 0);
                } else
                    KnoxLog.d("value of callerID can't be restored.");
            } else if (key.equals("pref_showingoption_knox_contacts")) {
                KnoxLog.d("PREF_SHARE_KNOX_CONTACTS:");
                // The policy is written as the string "true" or "false", the form BackupTask
                // compares against.
                status = BNRUtils.getAllowChangeDataSyncPolicy("Contacts", "knox-export-data");
                if (status) {
                    if ((Boolean) value)
                        mPersonaPolicyService.setRCPDataPolicy("Contacts", "knox-export-data", "true");
                    else
                        mPersonaPolicyService.setRCPDataPolicy("Contacts", "knox-export-data", "false");
                } else
                    KnoxLog.d("export value of contacts can't be restored.");
            } else if (key.equals("pref_showingoption_personal_contacts")) {
                KnoxLog.d("PREF_SHARE_PERSONAL_CONTACTS:");
                status = BNRUtils.getAllowChangeDataSyncPolicy("Contacts", "knox-import-data");
                if (status) {
                    if ((Boolean) value)
                        mPersonaPolicyService.setRCPDataPolicy("Contacts", "knox-import-data", "true");
                    else
                        mPersonaPolicyService.setRCPDataPolicy("Contacts", "knox-import-data", "false");
                } else
                    KnoxLog.d("import value of contacts can't be restored.");
            } else if (key.equals("pref_showingoption_knox_calendar")) {
                KnoxLog.d("PREF_SHARE_KNOX_CALENDAR:");
                status = BNRUtils.getAllowChangeDataSyncPolicy("Calendar", "knox-export-data");
                if (status) {
                    if ((Boolean) value)
                        mPersonaPolicyService.setRCPDataPolicy("Calendar", "knox-export-data", "true");
                    else
                        mPersonaPolicyService.setRCPDataPolicy("Calendar", "knox-export-data", "false");
                } else
                    KnoxLog.d("export value of calendar can't be restored.");
            } else if (key.equals("pref_showingoption_personalcalendar")) {
                KnoxLog.d("PREF_SHARE_PERSONAL_CALENDAR:");
                status = BNRUtils.getAllowChangeDataSyncPolicy("Calendar", "knox-import-data");
                if (status) {
                    if ((Boolean) value)
                        mPersonaPolicyService.setRCPDataPolicy("Calendar", "knox-import-data", "true");
                    else
                        mPersonaPolicyService.setRCPDataPolicy("Calendar", "knox-import-data", "false");
                } else
                    KnoxLog.d("import value of calendar can't be restored.");
            } else if (key.equals("pref_security_time_out")) {
                KnoxLog.d("PREF_SECURITY_TIMEOUT:");
                int timeout_val = (Integer) value;
                // Accepts -1 up to Integer.MAX_VALUE - 1, e.g. -1 and 300 are applied while -5 is
                // only logged; no BNRUtils check guards this key.
                if (timeout_val >= -1
                        && timeout_val < Integer.MAX_VALUE) {
                    mPersona.setKnoxSecurityTimeout(timeout_val);
                } else {
                    KnoxLog.d("Knox security timeout can't be restored.");
                }
            } else if (key.equals("pref_knox_luancher_type")) {
                KnoxLog.d("PREF_KNOX_LAUNCHER_TYPE:");
                status = BNRUtils.isTypeChangedAllowed(mContext);
                if (status) {
                    // The stored 0 or 1 goes to Utils.changeLayout together with the current
                    // container info.
                    int type = (Integer) value;

                    PersonaInfo pInfo = mPersona.getPersonaInfo(UserHandle.myUserId());
                    Utils.changeLayout(mContext, pInfo, type);
                } else
                    KnoxLog.d("Knox container type can't be restored.");
                // Called in both branches, so restoring this key calls launchPersonaHome(0) even
                // when the layout change was refused.
                mPersona.launchPersonaHome(0);
            }
        }

        // Removes the extracted XML from the app's shared_prefs directory so the restored values
        // do not stay on disk; the delete result is ignored.
        File f = new File(mContext.getApplicationInfo().dataDir + "/shared_prefs/"
                + "knox.settings.backup.data" + ".xml");
        f.delete();

        // Skipped settings are only logged, so the broadcast reports extraction success rather
        // than whether every value was applied.
        sendRestoreResponse(mContext, source, res, 100);
        KnoxLog.d("After Restore pref values....");
        return null;

    }

    /**
     * Same action and extras as BackupTask's response, with OPERATION set to RESTORE.
     */
    private void sendRestoreResponse(Context context, String source, int result, int errCode) {
        Log.d("ContainerAgent2", "Response: res = " + result + " code = " + errCode + " source = " + source);
        Intent i = new Intent("com.sec.knox.containeragent2.RESPONSE_KNOX_SETTINGS");
        i.putExtra("RESULT", result);
        i.putExtra("ERR_CODE", errCode);
        i.putExtra("REQ_SIZE", 0);
        i.putExtra("SOURCE", source);
        i.putExtra("OPERATION", "RESTORE");
        context.sendBroadcast(i);
    }
}
