/*
 * Starts settings backup or restore through the KiesBNRManager singleton. The broadcast's SOURCE
 * extra must name a package in AUTHORIZED_APPS, and the action must match one of the two request
 * strings. The path, session key and source extras are passed through, and relative paths are
 * anchored at external storage.
 */
package com.sec.knox.containeragent2.detector;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.util.Log;

import com.sec.knox.containeragent2.KnoxLog;
import com.sec.knox.containeragent2.kies.KiesBNRManager;

public class KnoxKiesReceiver extends BroadcastReceiver {
    /**
     * Built once at class load from the external storage root, with a trailing slash.
     */
    public static final String TMP_FOLDER_PATH = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/data/com.sec.knox.containeragent2/";

    public static final String[] AUTHORIZED_APPS = {"com.samsung.knox.bnr"};
    public KnoxKiesReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("ContainerAgent2", "Receive intent:" + intent.getAction());
        String callingPackage = intent.getStringExtra("SOURCE");
        // Authorization depends only on the SOURCE extra; a missing extra is null and is rejected.
        boolean authApp = isAuthorizedApp(callingPackage);
        KnoxLog.d("Calling Package " + callingPackage + " authorized?" + authApp);
        if (authApp) {
            String action = intent.getAction();
            if ((action != null) && !action.isEmpty()) {
                // The backup action uses "REQUEST_" and the restore action uses "REQUEST.";
                // broadcasts must use these exact strings, or they are ignored.
                if (action.equals("com.sec.knox.containeragent2.REQUEST_BACKUP_KNOX_SETTINGS")) {
                    startBackup(context, intent);
                } else if (action.equals("com.sec.knox.containeragent2.REQUEST.RESTORE_KNOX_SETTINGS")) {
                    startRestore(context, intent);
                }
            }
        }
    }

    private void startBackup(Context context, Intent intent) {
        // A missing SAVE_PATH leaves "", which the prefix rule below turns into the external
        // storage root itself.
        String backupFilePath = "";
        if (intent.hasExtra("SAVE_PATH")) {
            backupFilePath = intent.getStringExtra("SAVE_PATH");
        }
        String sessionKey = "";
        if (intent.hasExtra("SESSION_KEY")) {
            sessionKey = intent.getStringExtra("SESSION_KEY");
        }
        String callingPackage = "";
        if (intent.hasExtra("SOURCE")) {
            callingPackage = intent.getStringExtra("SOURCE");
        }

        KnoxLog.d("Backup request received from " + callingPackage + ". Extra params: path=[" + backupFilePath + "]");

        // Paths not starting with "/storage" are appended to the external storage root. For
        // example, "/backup" becomes "<root>/backup", while "/storage/emulated/0/b" is kept as
        // given.
        if (backupFilePath.startsWith("/storage") == false) {
            backupFilePath = Environment.getExternalStorageDirectory().getAbsolutePath() + backupFilePath;
        }

        // The session key and calling package default to "" when their extras are absent.
        KiesBNRManager.getInstance(context).doBackup(backupFilePath, sessionKey, callingPackage);
    }

    private void startRestore(Context context, Intent intent) {
        String restoreFilePath = "";
        if (intent.hasExtra("SAVE_PATH")) {
            restoreFilePath = intent.getStringExtra("SAVE_PATH");
        }
        String sessionKey = "";
        if (intent.hasExtra("SESSION_KEY")) {
            sessionKey = intent.getStringExtra("SESSION_KEY");
        }
        String callingPackage = "";
        if (intent.hasExtra("SOURCE")) {
            callingPackage = intent.getStringExtra("SOURCE");
        }

        // Uses the same prefix rule as startBackup, so both operations resolve a given SAVE_PATH
        // to the same location.
        if (restoreFilePath.startsWith("/storage") == false) {
            restoreFilePath = Environment.getExternalStorageDirectory().getAbsolutePath() + restoreFilePath;
        }

        KiesBNRManager.getInstance(context).doRestore(restoreFilePath, sessionKey, callingPackage);
    }

    /**
     * Uses exact, case-sensitive matching against each entry; a null name returns false without
     * scanning.
     */
    private boolean isAuthorizedApp(String callingPackage) {
        if (callingPackage != null) {
            for (String authPackage : AUTHORIZED_APPS) {
                if (callingPackage.equals(authPackage)) {
                    return true;
                }
            }
        }
        return false;
    }
}
