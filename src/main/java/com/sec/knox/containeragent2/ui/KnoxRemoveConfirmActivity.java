/*
 * Shows a confirmation screen for removing the current container user, then removes it in the
 * background after optional password confirmation and an optional backup. Button handlers pick a
 * request code (100 remove directly, 101 back up first) and launch a lock-confirmation screen only
 * when the stored password quality is above zero. onActivityResult routes the results: 101 opens
 * the backup activity with request 102, and 100 or 102 with RESULT_OK start RemoveContainerTask.
 * The task and removalHandler show a non-cancelable progress dialog during removal and close the
 * activity once it ends.
 */
package com.sec.knox.containeragent2.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PersonaInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PersonaManager;
import android.os.UserHandle;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.internal.widget.vendor.LockPatternUtils;
import com.sec.enterprise.knox.container.KnoxContainerManager;
import com.sec.knox.containeragent2.KnoxLog;
import com.sec.knox.containeragent2.R;
import com.sec.knox.containeragent2.ui.bnr.BNRKnoxBackupActivity;
import com.sec.knox.containeragent2.ui.settings.password.KnoxSettingsChooseLockSettingsHelper;

public class KnoxRemoveConfirmActivity extends Activity {

    /**
     * Used by every button handler to read the stored password quality for the current user before
     * deciding whether confirmation is required.
     */
    private LockPatternUtils mLockPatternUtils = null;
    private KnoxSettingsChooseLockSettingsHelper helper = null;
    private ProgressDialog progressDialog = null;
    private final String GLOBAL_SETTINGS = "global_settings";
    /**
     * Stays "KNOX" when the persona service is unavailable; otherwise it is replaced in onCreate
     * before the dialog message is formatted.
     */
    private String mECName = "KNOX";
    private PersonaManager mPersona = null;
    /**
     * Stays null if the persona service is missing, in which case the screen is treated as a
     * regular container rather than a Secure Folder.
     */
    private PersonaInfo info = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        KnoxLog.i("ContainerAgent2", "onCreate");
        super.onCreate(savedInstanceState);
        // The persona service may be absent, so every use of mPersona below is guarded by a null
        // check.
        mPersona = (PersonaManager) getSystemService("persona");
        int containerId = UserHandle.myUserId();
        if (mPersona != null) {
            info = mPersona.getPersonaInfo(containerId);
        }

        mLockPatternUtils = new LockPatternUtils(this);

        setContentView(R.layout.uninsatall_dialog_popup);

        Button btn_backUpNow = (Button) findViewById(R.id.unistall_popup_backup_btn);
        btn_backUpNow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A quality above zero means a lock is set, so confirmation is launched with
                // request 101 and its result comes back through onActivityResult; if the launch
                // fails, the activity closes.
                if (mLockPatternUtils.getKeyguardStoredPasswordQuality(UserHandle.myUserId()) > 0) {
                    KnoxLog.i("ContainerAgent2", "persona is secured");
                    KnoxLog.i("ContainerAgent2", "Launch confirmation Activity");
                    helper = new KnoxSettingsChooseLockSettingsHelper(KnoxRemoveConfirmActivity.this);
                    if (!helper.launchConfirmationActivity(101,
                            null, null)) {
                        KnoxLog.i("ContainerAgent2", "confirmation Activity Launch failed");
                        finish();
                    }
                } else {
                    KnoxLog.i("ContainerAgent2", "no need password confirm");
                    // With no stored lock, this path finishes without starting a backup or a
                    // removal.
                    finish();
                }
            }
        });

        LinearLayout btn_ok = (LinearLayout) findViewById(R.id.btn_ok);
        btn_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                if (mLockPatternUtils.getKeyguardStoredPasswordQuality(UserHandle.myUserId()) > 0) {
                    KnoxLog.i("ContainerAgent2", "persona is secured");
                    KnoxLog.i("ContainerAgent2", "Launch confirmation Activity");
                    helper = new KnoxSettingsChooseLockSettingsHelper(KnoxRemoveConfirmActivity.this);
                    // Request 100 leads straight to removal once onActivityResult sees RESULT_OK.
                    if (!helper.launchConfirmationActivity(100,
                            null, null)) {
                        KnoxLog.i("ContainerAgent2", "confirmation Activity Launch failed");
                        finish();
                    }
                } else {
                    KnoxLog.i("ContainerAgent2", "no need password confirm");
                    finish();
                }
            }
        });

        LinearLayout btn_cancel = (LinearLayout) findViewById(R.id.btn_cancel);
        btn_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // Cancel closes the screen without touching the container.
                finish();
            }
        });

        // For a Secure Folder, the backup button is hidden and OK's listener is replaced with one
        // using request 101, so OK goes through the backup route; the message text is left as the
        // layout defines it because the else branch is skipped.
        if (info != null && info.isSecureFolder) {
            btn_backUpNow.setVisibility(View.GONE);
            btn_ok.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    if (mLockPatternUtils.getKeyguardStoredPasswordQuality(UserHandle.myUserId()) > 0) {
                        KnoxLog.i("ContainerAgent2", "persona is secured");
                        KnoxLog.i("ContainerAgent2", "Launch confirmation Activity");
                        helper = new KnoxSettingsChooseLockSettingsHelper(KnoxRemoveConfirmActivity.this);
                        if (!helper.launchConfirmationActivity(101,
                                null, null)) {
                            KnoxLog.i("ContainerAgent2", "confirmation Activity Launch failed");
                            finish();
                        }
                    } else {
                        KnoxLog.i("ContainerAgent2", "no need password confirm");
                        finish();
                    }
                }
            });
        } else {
            if (mPersona != null) {
                // EC containers report their own name; other containers use the persona name for
                // this user id.
                if (mPersona.isECContainer(containerId)) {
                    mECName = mPersona.getECName(containerId);
                } else {
                    mECName = PersonaManager.getPersonaName(getApplicationContext(), containerId);
                }
            }
            TextView tv1 = (TextView) findViewById(R.id.uninstall_message);

            // The container name fills the placeholder in the uninstall message, for example
            // "KNOX" when no persona service exists.
            tv1.setText(String.format(getApplicationContext().getString(R.string.knox_uninstall_dialog_message),
                    mECName));
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        KnoxLog.d("onActivityResult : requestCode : " + requestCode + " resultCode : " + resultCode);
        // 100: remove without backup, 101: back up first, 102: backup finished
        if (((requestCode == 100)
                || (requestCode == 102)) && (resultCode == RESULT_OK)) {
            KnoxLog.d("password comfirmed");
            RemoveContainerTask removalTask = new RemoveContainerTask(this);
            // The three null strings are passed only to satisfy execute; doInBackground does not
            // read them.
            String[] params = {
                    null, null, null
            };
            removalTask.execute(params);
        } else if ((requestCode == 101) && (resultCode == RESULT_OK)) {
            Intent i = new Intent(getApplicationContext(), BNRKnoxBackupActivity.class);
            i.putExtra(GLOBAL_SETTINGS, true);
            // The backup activity's result returns here as request 102.
            startActivityForResult(i, 102);
        } else if ((requestCode == 100) && (resultCode == RESULT_CANCELED) ) {
            KnoxLog.d("bnr canceled");
        } else if ((requestCode == 101) && (resultCode == RESULT_CANCELED) ) {
            KnoxLog.d("bnr canceled");
        } else {
            finish();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onResume() {
        KnoxLog.i("ContainerAgent2", "onResume");
        super.onResume();
    }

    @Override
    protected void onPause() {
        KnoxLog.i("ContainerAgent2", "onPause");
        super.onPause();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Created with the no-argument constructor during construction on the main thread, so it
     * handles messages on the main looper and can touch the UI. Message 1 builds and shows the
     * progress dialog; message 2 dismisses it and finishes. Message 2 relies on message 1 having
     * run first, which holds because 1 is queued before the removal call and 2 only after it
     * returns.
     */
    private final Handler removalHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1: {
                    progressDialog = new ProgressDialog(new ContextThemeWrapper(
                                KnoxRemoveConfirmActivity.this,
                                android.R.style.Theme_DeviceDefault_Light));

                    progressDialog.setTitle(null);
                    progressDialog.setMessage(getString(R.string.Uninstalling));
                    // Non-cancelable so the user cannot dismiss the progress indicator while
                    // removal is still running.
                    progressDialog.setCancelable(false);
                    progressDialog.show();
                    break;
                }
                case 2: {
                    progressDialog.dismiss();
                    finish();
                    break;
                }
            }
        }
    };

    private class RemoveContainerTask extends AsyncTask<String, String, String> {

        public RemoveContainerTask(Context context) {
        }

        @Override
        protected String doInBackground(String... unused) {

            KnoxLog.d("Do In Background...");
            // Posting to the handler lets the worker thread show the dialog on the main thread
            // before the blocking removal starts.
            removalHandler.sendEmptyMessage(1);
            // Runs on the worker thread and blocks until it returns; only then does onPostExecute
            // run on the main thread.
            KnoxContainerManager.removeContainer(UserHandle.myUserId());

            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            KnoxLog.d("Do PostExecute...");
            super.onPostExecute(result);
            // Queues message 2 behind message 1 on the same handler, so the dialog exists before
            // it is dismissed.
            removalHandler.sendEmptyMessage(2);
        }
    }
}
