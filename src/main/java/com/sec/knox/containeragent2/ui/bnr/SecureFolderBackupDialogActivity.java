/*
 * Shows one of several Secure Folder dialogs, chosen by the "dialog_case" extra: a first prompt
 * that offers backup before removal, a backup progress dialog, a backup failure dialog, or a
 * removal spinner. A backup sets a state on BNRWizardService and then starts that service, and the
 * progress view reads its static byte counters. Progress arrives as messages on the public static
 * mBackupProgressHandler, which is created with the progress dialog and cleared on finish.
 * mProgressDialog holds either the custom progress view or the removal spinner, and finishActivity
 * clears every dialog reference before finish().
 */
package com.sec.knox.containeragent2.ui.bnr;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.UserInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.UserHandle;
import android.os.UserManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.sec.knox.containeragent2.R;

import java.io.File;

public class SecureFolderBackupDialogActivity extends Activity {
    private static final String TAG = "SecureFolderBackupDialogActivity";
    private AlertDialog mAlertDialog = null;
    /**
     * Holds either the inflated progress AlertDialog or, after showRemovalDialog, a
     * ProgressDialog, which is a subclass of AlertDialog.
     */
    private AlertDialog mProgressDialog = null;
    /**
     * Static, so it is shared by all instances and outlives this activity. It stays null until the
     * default dialog case runs setExistBackupFileName.
     */
    private static String mBackupfileName = null;
    private ProgressBar mProgress = null;
    private TextView mProgressNumber = null;
    private TextView mProgressPercent = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i(TAG, " onCreate ");
        Intent intent = getIntent();
        if (intent != null) {
            // A missing extra gives -1, which falls to the default case: the first
            // backup-or-remove prompt.
            int dialogCase = intent.getIntExtra("dialog_case", -1);
            switch (dialogCase) {
                case 2: // Show the backup progress dialog
                    showProgressDialog();
                    break;
                case 3: // Show the backup failure dialog
                    showBackupFailDialogAndNoti();
                    break;
                case 1: // Removal progressing alert
                    showRemovalDialog();
                    break;
                default:
                    setExistBackupFileName();
                    showAlertDialog();
                    break;
            }
        }
    }

    /**
     * On Retry, the source folder is checked again. If it holds data, the backup restarts with the
     * progress dialog; if not, the activity just closes. "Later" and the back key also close it.
     */
    private void showBackupFailDialogAndNoti() {
        AlertDialog.Builder mAlertBuilder = new AlertDialog.Builder(this);
        mAlertBuilder.setTitle(getResources().getString(
                R.string.bnr_secure_folder_backup_fail_title));
        mAlertBuilder.setMessage(R.string.bnr_secure_folder_backup_fail_message);
        mAlertBuilder.setCancelable(true);
        mAlertBuilder.setPositiveButton(
                getString(R.string.lockpattern_retry_button_text).toUpperCase(),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        File fileSource = new File(BackupAndRestoreConstant.BackupSourcePath);
                        if (checkIfDataExists(fileSource)) {
                            dialog.dismiss();
                            showProgressDialog();
                            startBackup();
                        } else {
                            dialog.dismiss();
                            finishActivity();
                        }
                    }
                });

        mAlertBuilder.setNegativeButton(getString(R.string.bnr_secure_folder_backup_later_button).toUpperCase(),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        finishActivity();
                    }
                });
        mAlertDialog = mAlertBuilder.create();
        // Outside touches are ignored, so only the back key reaches the cancel listener below.
        mAlertDialog.setCanceledOnTouchOutside(false);
        mAlertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                mAlertDialog.dismiss();
                mAlertDialog = null;
                finishActivity();
            }
        });
        mAlertDialog.show();
    }

    /**
     * Builds the name from the current user's name, for example name "Work" gives
     * "KnoxBackup_Work". With no user info or no name it is "KnoxBackup". If an exception is
     * thrown, the field keeps its earlier value, which is null the first time.
     */
    private void setExistBackupFileName() {
        try {
            UserManager um = (UserManager) getApplicationContext().getSystemService(Context.USER_SERVICE);
            UserInfo ui = um.getUserInfo(UserHandle.myUserId());
            String knoxName = null;
            if (ui != null) {
                knoxName = ui.name;
            }
            if (knoxName != null) {
                mBackupfileName = "KnoxBackup_" + knoxName;
            } else {
                mBackupfileName = "KnoxBackup";
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Static accessor, so code without this activity instance can read the name. It may return
     * null.
     */
    public static String getBackupFileName() {
        return mBackupfileName;
    }

    /**
     * Has three buttons. Positive backs up and then removes, or removes straight away when there
     * is no data. Neutral closes the activity. Negative removes without any backup.
     */
    public void showAlertDialog() {
        AlertDialog.Builder mAlertBuilder = new AlertDialog.Builder(this);
        mAlertBuilder.setTitle(getResources().getString(R.string.myknox_backup_and_uninstall));
        mAlertBuilder.setMessage(getString(R.string.bnr_secure_folder_backup_alert_message,
                getSecureFolderBackupLoc()));
        mAlertBuilder.setCancelable(true);
        mAlertBuilder.setPositiveButton(getResources().getString(R.string.myknox_backup_and_uninstall).toUpperCase(),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Back up only if there is data; otherwise go straight to removal
                        File fileSource = new File(BackupAndRestoreConstant.BackupSourcePath);
                        if (checkIfDataExists(fileSource)) {
                            dialog.dismiss();
                            showProgressDialog();
                            startBackup();
                        } else {
                            dialog.dismiss();
                            showRemovalDialog();
                            // Removal is requested at once while the spinner stays up. The spinner
                            // cannot be cancelled.
                            BNRWizardService.removeSecureFolder();
                        }
                    }
                });

        mAlertBuilder.setNeutralButton(getResources().getString(android.R.string.cancel),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        finishActivity();
                    }
                });

        mAlertBuilder.setNegativeButton(getResources().getString(R.string.text_uninstall_knox).toUpperCase(),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        showRemovalDialog();
                        BNRWizardService.removeSecureFolder();
                    }
                });
        mAlertDialog = mAlertBuilder.create();
        mAlertDialog.setCanceledOnTouchOutside(false);
        // The back key ends here with finish() directly. On this path no progress dialog or
        // handler has been created yet.
        mAlertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                mAlertDialog.dismiss();
                mAlertDialog = null;
                finish();
            }
        });
        mAlertDialog.show();
    }

    /**
     * Joins three string resources with " > " to form a readable folder path. It is used in both
     * the prompt and the progress messages.
     */
    private String getSecureFolderBackupLoc() {
        String backupLocation = getResources().getString(R.string.bnr_secure_folder_backup_myfiles_name) + " > "
                + getResources().getString(R.string.bnr_secure_folder_backup_mydevice_name) + " > "
                + getResources().getString(R.string.app_name_settings_b2c);
        return backupLocation;
    }

    /**
     * Walks the tree depth-first and returns true at the first counted file with a length above
     * zero. Empty folders and zero-length files count as no data. For example, a folder with only
     * an empty subfolder and a 0-byte file gives false.
     */
    private boolean checkIfDataExists(File fileSource) {
        File[] files = fileSource.listFiles();
        // A folder that is missing or cannot be listed holds no data to back up.
        if (files == null) {
            return false;
        }
        for (int i = 0; i < files.length; i++) {
            try {
                // Entries under knox_backup_file_dir are not counted as data
                if (files[i].getCanonicalPath().contains("knox_backup_file_dir")) {
                    continue;
                }
            } catch (Exception e) {
                Log.e(TAG, "checkIfDataExists()" + e.toString());
            }
            if (files[i].isDirectory()) {
                try {
                    if (checkIfDataExists(files[i])) {
                        return true;
                    }
                    // A directory whose contents held no data is skipped, so its own length is
                    // never taken as data.
                    continue;
                } catch (Exception e) {
                    // On failure, fall back to checking the directory's own length
                    Log.e(TAG, "checkIfDataExists()" + e.toString());
                }
            }
            try {
                // length() is 0 for a missing file, so a file removed mid-scan counts as empty.
                if (files[i].length() > 0) {
                    return true;
                }
            } catch (Exception e) {
                Log.e(TAG, "checkIfDataExists()" + e.toString());
            }
        }
        return false;
    }

    /**
     * The state is set before the start request so that it is in place before the service handles
     * the backup-progress action.
     */
    private void startBackup() {
        BNRWizardService.setBNRState(1);
        Intent serviceIntent = new Intent();
        serviceIntent.setClass(this, BNRWizardService.class);
        serviceIntent.setAction("com.sec.knox.containeragent2.ui.bnr.BNRWizardInstallService.BackupProgress");
        startService(serviceIntent);
    }

    public void showProgressDialog() {
        // A new handler is made on every call, even when the dialog already exists. The static
        // field then always points at this instance.
        mBackupProgressHandler = new BackupProgressHandler();
        if (mProgressDialog == null) {
            LayoutInflater inflator = getLayoutInflater();
            View view = inflator.inflate(R.layout.secure_folder_dialog_progress, null);
            AlertDialog.Builder mAlertBuilder = new AlertDialog.Builder(this);
            mAlertBuilder.setView(view);
            mProgress = (ProgressBar) view.findViewById(R.id.progress);
            mProgressNumber = (TextView) view.findViewById(R.id.progress_number);
            mProgressPercent = (TextView) view.findViewById(R.id.progress_percent);

            // The bar stays indeterminate until updateInstallProgress sees a current byte count
            // above zero.
            mProgress.setIndeterminate(true);

            // Placeholder text until the first real progress update replaces it.
            mProgressNumber.setText("[00.0MB/" + "00.0MB]");
            mProgressPercent.setText("0%");

            mProgressDialog = mAlertBuilder.create();
            mProgressDialog.setTitle(getString(R.string.bnr_secure_folder_backup_title));
            mProgressDialog.setMessage(getString(R.string.bnr_secure_folder_backup_progress_message,
                    getSecureFolderBackupLoc()));
            mProgressDialog.setCanceledOnTouchOutside(false);
            // Back and outside touches are both ignored, so only the Cancel and Hide buttons close
            // this dialog.
            mProgressDialog.setCancelable(false);

            String cancelButtonText = getResources().getString(android.R.string.cancel);
            mProgressDialog.setButton(AlertDialog.BUTTON_NEGATIVE, cancelButtonText, new CancelButtonListenter());
            String hideButtonText = getResources().getString(R.string.bnr_secure_folder_backup_hide_button);
            mProgressDialog.setButton(AlertDialog.BUTTON_POSITIVE, hideButtonText, new HideButtonListenter());
            mProgressDialog.show();
        }
    }

    /**
     * Returns early while no bytes are done, so the placeholder stays. The bar uses units of
     * 1,000,000 bytes so that byte totals fit in an int. For example, current 250,000,000 and
     * total 1,000,000,000 give max 1000, progress 250 and "25%".
     */
    private synchronized void updateInstallProgress() {
        if (BNRWizardService.mCurrentBytes <= 0) {
            return;
        }
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgress.setIndeterminate(false);
            mProgressNumber.setText(String.format("[%sMB/%sMB]",
                    BNRWizardService.convertBytesToMegaBytes(BNRWizardService.mCurrentBytes),
                    BNRWizardService.convertBytesToMegaBytes(BNRWizardService.mTotalBytes)));
            // A total of zero would divide by zero, so the bar and percent update only when both
            // counters are positive. Only the MB text is refreshed otherwise.
            if (BNRWizardService.mCurrentBytes > 0 && BNRWizardService.mTotalBytes > 0) {
                mProgress.setMax((int) (BNRWizardService.mTotalBytes / 1000000));
                mProgress.setProgress((int) (BNRWizardService.mCurrentBytes / 1000000));
                mProgressPercent.setText(
                        String.format("%d", (int) (BNRWizardService.mCurrentBytes * 100 / BNRWizardService.mTotalBytes))
                                + "%");
            }
            mProgressDialog.show();
        }
    }

    /**
     * The earlier mProgressDialog reference is replaced by this spinner. It cannot be cancelled
     * and stays up until the activity finishes.
     */
    private void showRemovalDialog() {
        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setTitle(null);
        mProgressDialog.setMessage(getString(R.string.Uninstalling));
        mProgressDialog.setCancelable(false);
        mProgressDialog.show();
    }

    /**
     * Marks the backup as cancelled on the service before closing, so the service side can see the
     * cancellation.
     */
    private class CancelButtonListenter implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int whichButton) {
            BNRWizardService.setBackupCancelled();
            dialog.dismiss();
            finishActivity();
        }
    }

    /**
     * Posts messages 3 and then 1 to the service's notification handler, if it exists, and then
     * closes this activity. Unlike Cancel, it does not mark the backup as cancelled.
     */
    private class HideButtonListenter implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int whichButton) {
            if (BNRWizardService.notificationProgressHandler != null) {
                BNRWizardService.notificationProgressHandler.sendEmptyMessage(3);
                BNRWizardService.notificationProgressHandler.sendEmptyMessage(1);
            }
            finishActivity();
        }
    }

    /**
     * Public and static so that code outside this activity can post to it. It is null whenever no
     * progress dialog is active or the activity has finished, so anyone who posts must check for
     * null.
     */
    public static BackupProgressHandler mBackupProgressHandler = null;

    /**
     * Message 1 refreshes progress while the dialog is visible. Message 2 ends the backup phase:
     * it clears the handler, removes the progress dialog, and then shows the removal spinner on
     * success or closes the activity otherwise.
     */
    private class BackupProgressHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            Log.i(TAG, "BackupProgressHandler handleMessage " + msg.what);
            if (msg.what == 1) {
                if (mProgressDialog != null && mProgressDialog.isShowing()) {
                    updateInstallProgress();
                }
            } else if (msg.what == 2) {
                updateInstallProgress();
                // Cleared first so that later messages are no longer delivered to this finished
                // backup phase.
                mBackupProgressHandler = null;
                if (mProgressDialog != null && mProgressDialog.isShowing()) {
                    mProgressDialog.dismiss();
                    mProgressDialog = null;
                    mProgress = null;
                    mProgressNumber = null;
                    mProgressPercent = null;
                }
                // Only success moves on to the removal spinner. The removal itself is not
                // requested here.
                if (!BNRWizardService.isBackupCancelled() && !BNRWizardService.isBackupFailed()) {
                    showRemovalDialog();
                } else {
                    finishActivity();
                }
            }
        }
    }

    /**
     * This is the shared exit path. Clearing the static handler stops messages from reaching a
     * finished activity. The progress dialog is dismissed only if it is still showing.
     */
    private void finishActivity() {
        mBackupProgressHandler = null;
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
        mProgressDialog = null;
        mProgress = null;
        mProgressNumber = null;
        mProgressPercent = null;
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.i(TAG, "onResume");
    }

    @Override
    protected void onPause() {
        Log.i(TAG, "onPause");
        super.onPause();

    }

    @Override
    protected void onDestroy() {
        Log.i(TAG, "onDestroy");
        // Only the alert reference is cleared here. The progress fields are cleared in
        // finishActivity.
        mAlertDialog = null;
        super.onDestroy();
    }
}
