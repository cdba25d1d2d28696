/*
 * Hands backup and restore requests to background tasks, packing path, session key and source into
 * the three-element array each task reads by position. One process-wide instance keeps the context
 * of whichever caller created it first; later contexts are ignored.
 */
package com.sec.knox.containeragent2.kies;

import android.content.Context;

import com.sec.knox.containeragent2.KnoxLog;

public class KiesBNRManager {

    private static KiesBNRManager mInstance = null;
    private Context mContext;

    public static KiesBNRManager getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new KiesBNRManager(context);
        }
        return mInstance;
    }

    private KiesBNRManager(Context context) {
        mContext = context;
    }

    /**
     * A new task is built per call because an AsyncTask instance can be executed only once.
     */
    public void doBackup(String targetPath, String sessionKey, String source) {
        BackupTask mBackupTask = new BackupTask(mContext);
        String[] mBNRParams = new String[3];
        mBNRParams[0] = targetPath;
        mBNRParams[1] = sessionKey;
        mBNRParams[2] = source;
        mBackupTask.execute(mBNRParams);
    }

    public void doRestore(String targetPath, String sessionKey, String source) {
        KnoxLog.d("doRestore from " + targetPath);
        RestoreTask mRestoreTask = new RestoreTask(mContext);
        String[] mBNRParams = new String[3];
        mBNRParams[0] = targetPath;
        mBNRParams[1] = sessionKey;
        mBNRParams[2] = source;
        mRestoreTask.execute(mBNRParams);
    }
}
