/*
 * Confirms backing up the current container to external storage and hands the actual backup to
 * BNRWizardActivity. onCreate builds the screen and shows a replace notice when a backup file of
 * the derived name already exists. The OK button starts a background task that polls the backup
 * source directory until its size or free space reads nonzero, then measures again on the UI
 * thread and either shows a not-enough-space dialog or launches the wizard with request code 102.
 * The static flags bOnclick and bMounting and the static task reference outlive one instance, so
 * onResume, including on a recreated screen, can keep the buttons disabled and the spinner shown
 * while the check runs. The wizard's OK or cancel result is passed back to this screen's caller.
 */
package com.sec.knox.containeragent2.ui.bnr;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.IRCPInterface;
import android.content.Intent;
import android.content.pm.PersonaInfo;
import android.content.pm.UserInfo;
import android.content.res.Configuration;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.PersonaManager;
import android.os.UserHandle;
import android.os.UserManager;
import android.util.secutil.Log;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sec.knox.containeragent2.R;

import java.io.File;

public class BNRKnoxBackupActivity extends KnoxBackupTitleWindow {

    /**
     * Set true in onResume and cleared on each leave path (back, cancel, successful check);
     * nothing in this class reads it.
     */
    private static boolean isBNRKnoxBackupActivity = false;

    private static boolean sIsTabletLayout = false;

    /**
     * The most recently created instance; onDestroy clears it only if it still points at the
     * instance being destroyed, so an older screen's teardown cannot null out a newer one.
     */
    private static BNRKnoxBackupActivity mActivity;

    private static boolean bRuning = false;

    private static boolean bMounting = false;

    private static boolean bOnclick = false;

    /**
     * Static so that a recreated instance can see in onResume whether a storage check started by
     * an earlier instance is still running.
     */
    static AsyncTask<Void, Void, Void> startbackupAsyncTask = null;

    private TextView textViewReplace;

    final int MAX_TIMEOUT_ITEM = 6;

    final int MAX_TYPE_ITEM = 0;

    private boolean cancelFlag = false;

    private boolean bMemoryFull = false;

    private boolean skipFlag = false;

    private final String GLOBAL_SETTINGS = "global_settings";

    private final String FILE_NAME = "filename";

    private boolean isUninstallDialogRoute = false;

    /**
     * Backup zip name derived in setExistBackupFileMessage and passed to the wizard under
     * FILE_NAME.
     */
    private String mBackupfileName = null;

    public BNRKnoxBackupActivity() {
    }

    @Override
    public void onBackPressed() {
        Log.d("BNRKnoxbackupActivity ", "onKeyDown KEYCODE_BACK");
        // finish() here calls no setResult, so the caller receives the Android default
        // RESULT_CANCELED, unlike the Cancel button.
        cancelFlag = true;
        isBNRKnoxBackupActivity = false;
        finish();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // In tablet layout a configuration change restarts the screen with its original intent, so
        // the layout is inflated afresh and the uninstall-route extra is kept.
        if (sIsTabletLayout) {
            finish();
            try {
                startActivity(getIntent());
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.i("BNRKnoxbackupActivity ", "onPause() startbackupAsyncTask = " + startbackupAsyncTask
                + " bRuning =" + bRuning + " bOnclick = " + bOnclick);

        // Paired with onResume, which sets it back to true; it only feeds the log line above.
        bRuning = false;
        if (cancelFlag) {

            Log.i("BNRKnoxbackupActivity ", "onPause : not next key");

        }
    }

    @Override
    protected void onDestroy() {
        // A storage check still running belongs to this screen: cancelled, it shows no dialog and
        // starts no wizard once the screen is gone, and a recreated screen offers OK again.
        if (startbackupAsyncTask != null) {
            startbackupAsyncTask.cancel(true);
            startbackupAsyncTask = null;
        }
        if (mActivity == this) {
            mActivity = null;
        }
        super.onDestroy();
    }

    /**
     * Both values are in megabytes as computed in onPostExecute; tapping OK closes the whole
     * screen, while cancelling the dialog only dismisses it and leaves OK available to retry.
     */
    protected void createNoFreeSpaceDialog(int Freespace, int neededspace) {

        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this,
                android.R.style.Theme_DeviceDefault_Light));
        builder.setTitle(getText(R.string.bnr_knox_backup_actionbar))
                .setMessage(String.format(getString(R.string.bnr_Notenough_Memory), Freespace, neededspace))
                .setCancelable(true)
                .setNeutralButton(getText(R.string.ok), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                        finish();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    private void setExistBackupFileMessage() {
        try {
            PersonaManager mPM = (PersonaManager) getApplicationContext().getSystemService(
                    "persona");
            UserManager um = (UserManager) getApplicationContext().getSystemService(
                    Context.USER_SERVICE);
            UserInfo ui = um.getUserInfo(UserHandle.myUserId());
            String knoxName = null;
            if (ui != null) {
                knoxName = ui.name;
            }
            // A user named Work yields KnoxBackup_Work.zip; with no user info the name falls back
            // to KnoxBackup.zip.
            if (knoxName != null)
                mBackupfileName = "KnoxBackup" + "_" + knoxName + ".zip";
            else
                mBackupfileName = "KnoxBackup.zip";
            IRCPInterface mRcpProxy = mPM.getRCPInterface();
            // Only a file of exactly this derived name under knox_backup on the sdcard makes the
            // replace notice visible.
            if (mRcpProxy.isFileExist("/mnt/sdcard/knox_backup/"
                    + mBackupfileName, 0)) {
                textViewReplace.setVisibility(View.VISIBLE);
            } else
                textViewReplace.setVisibility(View.GONE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("BNRKnoxbackupActivity ", "onCreate()");

        Drawable iconImage = null;

        setContentView(R.layout.bnr_knoxbackup_activity);
        // FLAG_SECURE blocks screenshots and display on non-secure screens while this screen is
        // shown.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        mActivity = BNRKnoxBackupActivity.this;

        getActionBar().setDisplayHomeAsUpEnabled(false);
        getActionBar().setHomeButtonEnabled(false);
        PersonaManager mPM = (PersonaManager) getApplicationContext().getSystemService(
                "persona");
        PersonaInfo info = mPM.getPersonaInfo(UserHandle.myUserId());
        ImageView iv = (ImageView) findViewById(R.id.knox_img_main);
        int containerId = UserHandle.myUserId();

        // Only EC containers get a custom icon, decoded from the byte array the persona service
        // returns; without one, the layout's default image stays.
        if (info != null && info.isECContainer()) {
            Log.e("BNRKnoxbackupActivity ", "isECContainer is true ");
            byte[] icon = null;
            icon = mPM.getECIcon(containerId);
            if (icon != null) {
                iconImage = new BitmapDrawable(this.getResources(), BitmapFactory
                        .decodeByteArray(icon, 0, icon.length));
                iv.setImageDrawable(iconImage);
            }
        }
        // finish() does not return from onCreate, so the rest of the setup below still runs before
        // the screen closes.
        if (info != null && !info.isUserManaged && !info.isSecureFolder) {
            Log.d("BNRKnoxbackupActivity ", "BNRKnoxbackupActivity is called in B2B mode");
            finish();
        }

        // The global_settings extra marks the uninstall-dialog route, which labels the left button
        // Skip instead of Cancel and is forwarded to the wizard.
        isUninstallDialogRoute = getIntent().getBooleanExtra(GLOBAL_SETTINGS, false);

        textViewReplace = (TextView) findViewById(R.id.knox_replace_text);

        setExistBackupFileMessage();

        TextView btnPrevText = (TextView) findViewById(R.id.btn_cancel_text);
        if (isUninstallDialogRoute)
            btnPrevText.setText(R.string.bnr_knox_Restore_skip);
        else
            btnPrevText.setText(R.string.cancel);
        LinearLayout btnPrev = (LinearLayout) findViewById(R.id.btn_cancel);
        btnPrev.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                Log.d("BNRKnoxbackupActivity ", "onClick() - Cancel button");
                cancelFlag = true;
                skipFlag = true;
                isBNRKnoxBackupActivity = false;
                // Cancel and Skip both report RESULT_OK to the caller, so the caller can tell them
                // apart from Back, which reports RESULT_CANCELED.
                setResult(Activity.RESULT_OK);
                BNRKnoxBackupActivity.this.finish();

            }
        });

        // For Next button

        LinearLayout btnNext = (LinearLayout) findViewById(R.id.btn_ok);
        btnNext.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Log.d("BNRKnoxbackupActivity ", "onClick() - OK button");

                // A further tap while a check is pending starts no second task; it only disables
                // both buttons.
                if (bOnclick) {
                    findViewById(R.id.btn_ok).setEnabled(false);
                    findViewById(R.id.btn_ok).setClickable(false);
                    findViewById(R.id.btn_cancel).setEnabled(false);
                    findViewById(R.id.btn_cancel).setClickable(false);
                } else {
                    bOnclick = true;

                    startbackupAsyncTask = new AsyncTask<Void, Void, Void>() {
                        @Override
                        protected Void doInBackground(Void... params) {
                            Long Freespace = Long.valueOf(0);
                            Long BackupSourcePathSize = Long.valueOf(0);
                            // Read by onResume; together with bOnclick it decides whether the
                            // buttons stay disabled and the spinner is shown.
                            bMounting = true;
                            // Waits for the source storage to become readable: up to 1000 passes
                            // 300 ms apart, about 300 seconds, and stops at the first pass where
                            // either the directory size or the free space is nonzero.
                            for (int i = 0; i < 1000; i++) {
                                // 1. Check the available memory
                                File fileSource = new File(
                                        BackupAndRestoreConstant.BackupSourcePath);
                                // The static total is zeroed before each measurement and read only
                                // after CalculateDirectorySize returns, so every pass reports one
                                // fresh size.
                                FileBNR.BackupSourcePathSize = 0;
                                FileBNR.CalculateDirectorySize(fileSource);

                                Freespace = fileSource.getFreeSpace(); // Free
                                BackupSourcePathSize = FileBNR.BackupSourcePathSize; // Used
                                if (i % 100 == 0 && i != 0)
                                {
                                }
                                Log
                                        .d("BNRKnoxbackupActivity ",
                                                "fileSource.exists() = " + fileSource.exists()
                                                        + " Freespace = " + Freespace
                                                        + " BackupSourcePathSize = "
                                                        + BackupSourcePathSize + " i = " + i);
                                if (BackupSourcePathSize != 0 || Freespace != 0)
                                    break;
                                // An interrupt, such as the one cancel(true) in onDestroy sends,
                                // is only logged here.
                                try {
                                    Thread.sleep(300);
                                } catch (InterruptedException e) {

                                    Log.e("BNRKnoxbackupActivity ",
                                            "Thread.sleep(300)" + e.getMessage());
                                }
                            }
                            return null;
                        }

                        @Override
                        protected void onPostExecute(Void result) {
                            findViewById(R.id.backupCircle).setVisibility(View.INVISIBLE);
                            bMounting = false;
                            Long Freespace = Long.valueOf(0);
                            Long BackupSourcePathSize = Long.valueOf(0);
                            // The sizes are measured again here rather than taken from
                            // doInBackground, so the decision uses values read on the UI thread
                            // after polling ends, even when all 1000 passes found zeros.
                            File fileSource = new File(BackupAndRestoreConstant.BackupSourcePath);
                            FileBNR.BackupSourcePathSize = 0;
                            FileBNR.CalculateDirectorySize(fileSource);

                            Freespace = fileSource.getFreeSpace(); // Free
                            BackupSourcePathSize = FileBNR.BackupSourcePathSize; // Used

                            Log
                                    .d("BNRKnoxbackupActivity ",
                                            "fileSource.exists() = " + fileSource.exists()
                                                    + " Freespace = " + Freespace
                                                    + " BackupSourcePathSize = "
                                                    + BackupSourcePathSize);

                            // Integer division truncates to whole megabytes, for example
                            // 524,288,000 free bytes give 500.
                            int FreespaceMbyte = (int) (Freespace / (1024 * 1024));

                            // Required space is the source size in whole megabytes times 1.3 plus
                            // 30: a 100 MB source needs 160 MB, and a 1.5 MB source truncates to 1
                            // and needs 31.
                            int BackupedFileMbyte = (int) ((BackupSourcePathSize / (1024 * 1024)) * 1.3 + 30);

                            bMemoryFull = false;
                            // With too little space, bOnclick is reset so OK can start a new
                            // check, and the dialog shows both figures.
                            if (FreespaceMbyte < BackupedFileMbyte) {
                                bMemoryFull = true;
                                bOnclick = false;
                                createNoFreeSpaceDialog(FreespaceMbyte, BackupedFileMbyte);
                            } else {
                                cancelFlag = false;
                                isBNRKnoxBackupActivity = false;
                                setResult(Activity.RESULT_OK);

                                // RESULT_OK is set before the wizard starts, so it stands if this
                                // screen ends without onActivityResult replacing it.
                                startBNRWizardActivity();
                                bOnclick = false;
                                startbackupAsyncTask = null;
                            }

                        }

                    }.execute();
                }
            }
        });
    }

    private void startBNRWizardActivity() {

        // The wizard service state is set before the activity starts, so the wizard runs with that
        // state already in place.
        BNRWizardService.setBNRState(1);

        Intent newIntent = new Intent(this, BNRWizardActivity.class);
        newIntent.putExtra(GLOBAL_SETTINGS, isUninstallDialogRoute);
        newIntent.putExtra(FILE_NAME, mBackupfileName);
        // The extras carry the uninstall route, the file name from setExistBackupFileMessage and a
        // marker that the launch came from this settings screen.
        newIntent.putExtra("FromKnoxSettings", true);
        // Request code 102 is the only one onActivityResult acts on.
        startActivityForResult(newIntent, 102);

    }

    @Override
    protected void onResume() {
        super.onResume();
        bRuning = true;
        Log.d("BNRKnoxbackupActivity ", "onResume()");
        cancelFlag = false;
        skipFlag = false;

        // A flag left over from a task that has finished or been cancelled must not lock the
        // buttons, so bOnclick is cleared unless a task is still running.
        if (startbackupAsyncTask == null
                || startbackupAsyncTask.getStatus() != AsyncTask.Status.RUNNING) {
            Log.d("BNRKnoxbackupActivity ", "startbackupAsyncTask = " + startbackupAsyncTask);
            if (startbackupAsyncTask != null)
                Log.d("BNRKnoxbackupActivity ", "startbackupAsyncTask.getStatus() = "
                        + startbackupAsyncTask.getStatus());
            bOnclick = false;
        }
        Log.d("BNRKnoxbackupActivity ", "bOnclick = " + bOnclick + " bMounting = " + bMounting);
        // The controls stay locked and the spinner visible only while a check is both requested
        // and still polling; otherwise both buttons are re-enabled.
        if (bOnclick && bMounting) {
            findViewById(R.id.btn_ok).setEnabled(false);
            findViewById(R.id.btn_ok).setClickable(false);
            findViewById(R.id.btn_cancel).setEnabled(false);
            findViewById(R.id.btn_cancel).setClickable(false);
            findViewById(R.id.backupCircle).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.btn_ok).setEnabled(true);
            findViewById(R.id.btn_ok).setClickable(true);
            findViewById(R.id.btn_cancel).setEnabled(true);
            findViewById(R.id.btn_cancel).setClickable(true);
            findViewById(R.id.backupCircle).setVisibility(View.INVISIBLE);
            bOnclick = false;
        }

        isBNRKnoxBackupActivity = true;

        setActionBarTitle(getString(R.string.bnr_knox_backup_actionbar));

        // setTargetContext comes from KnoxBackupTitleWindow and is handed this screen on every
        // resume.
        setTargetContext(this);

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d("BNRKnoxbackupActivity ", "onActivityResult : requestCode : " + requestCode
                + " resultCode : " + resultCode);
        // The wizard's result is passed straight back to this screen's caller and the screen
        // closes; any other result code leaves this screen open.
        if (requestCode == 102
                && resultCode == Activity.RESULT_OK) {
            setResult(Activity.RESULT_OK);
            finish();
        } else if (requestCode == 102
                && resultCode == Activity.RESULT_CANCELED) {
            setResult(Activity.RESULT_CANCELED);
            finish();

        }
    }
}
