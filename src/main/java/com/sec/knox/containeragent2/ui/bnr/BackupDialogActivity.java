/*
 * Shows a "backup now" confirmation dialog as soon as the activity is created, and starts the
 * backup screen when the user confirms. onCreate asks the "persona" system service's RCP interface
 * how many entries are in the backup folder, then picks one of two dialog variants: the second is
 * used when two or more are found. A static flag links the dialog's OK handlers to onResume. Once
 * OK has cleared it, coming back to this activity finishes it. The back key, Cancel and any
 * activity result also finish the activity.
 */
package com.sec.knox.containeragent2.ui.bnr;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.PersonaManager;
import android.util.secutil.Log;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;

import com.sec.knox.containeragent2.R;

import java.util.List;

public class BackupDialogActivity extends Activity {

    /**
     * Static, so all instances share it and it outlives any one of them. Each onCreate sets it to
     * true, and it is cleared only in the OK handlers, just before the backup screen is launched.
     */
    private static boolean isActiveBackupDialog = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("BackupDialogActivity: ", "onCreate()");
        this.isActiveBackupDialog = true;
        // The choice of dialog is made once per onCreate, using the file count at that moment.
        if(istwoBackupFile()){
            AlertDialog.Builder mBuilder = createBackupNowDialog2();

            mBuilder.show();
        }else{
            AlertDialog.Builder mBuilder = createBackupNowDialog();
            mBuilder.show();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d("BackupDialogActivity: ", "onResume()");
        // While the dialog is still open the flag stays true, so an ordinary pause and resume
        // keeps the activity. After OK has launched the backup screen the flag is false, so
        // returning here closes this activity.
        if(isActiveBackupDialog == false) {
            this.finish();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.d("BackupDialogActivity: ", "onPause()");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d("BackupDialogActivity: ", "onActivityResult() resultCode = " + resultCode + " requestCode = " + requestCode);
        super.onActivityResult(requestCode, resultCode, data);
        finish();
    }

    @Override
    public void onBackPressed() {
        Log.i("BackupDialogActivity: ", "onBackPressed()");
        finish();
    }

    /**
     * Deletion of the old backup file is not implemented; always returns false.
     */
    private boolean deleteOldBackupFile() {
        Log.i("BackupDialogActivity: ", "Start - deleteOldBackupFile()");
        return false;
    }

    /**
     * Returns true only when the folder listing holds at least two entries. For example, one file
     * gives false and the single-file dialog. Any exception from the service lookup or the
     * listing, including a null manager or a null list, is printed and treated as false.
     */
    private boolean istwoBackupFile() {
        PersonaManager mPM=null;
        try{
            mPM = (PersonaManager)getApplicationContext().getSystemService("persona");
            List<String> files = mPM.getRCPInterface().getFiles("/mnt/sdcard/knox_backup/", 0);
            Log.d("BackupDialogActivity: ", "getFiles : " +files.size());
            if(files.size()>=2) return true;
        }catch(Exception e){
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Builds the 'Backup now' dialog box.
     *
     * @return The AlertDialog.Builder object.
     */
    private AlertDialog.Builder createBackupNowDialog() {
        AlertDialog.Builder mBuilder;
        mBuilder = new AlertDialog.Builder(new ContextThemeWrapper(this, android.R.style.Theme_DeviceDefault));
        mBuilder.setTitle(R.string.bnr_backup_now);
        mBuilder.setMessage(R.string.bnr_knox_backup_popup_text);

        // To support back key on AlertDialog
        mBuilder.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent event) {
                // Only an uncancelled key release finishes the activity, so the key-down event and
                // a cancelled press are ignored. Every other key returns false, leaving the
                // dialog's default handling in place.
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    if (event.getAction() == KeyEvent.ACTION_UP && !event.isCanceled()) {
                        finish();
                        return true;
                    }
                }
                return false;
            }
        });

        mBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                // Cleared before the launch so that onResume finishes this activity when the user
                // comes back from the backup screen.
                isActiveBackupDialog = false;
                goBackupActivity();
            }
        });

        mBuilder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                finish(); // kill activity
            }
        });

        // The built dialog is discarded. The caller's show() on the builder creates and shows a
        // new one.
        mBuilder.create();

        return mBuilder;
    }
    /**
     * Same as createBackupNowDialog except for the message text and the OK handler. Here OK
     * launches the backup screen only if deleteOldBackupFile reports success.
     */
    private AlertDialog.Builder createBackupNowDialog2() {
        AlertDialog.Builder mBuilder;
        mBuilder = new AlertDialog.Builder(new ContextThemeWrapper(this, android.R.style.Theme_DeviceDefault));
        mBuilder.setTitle(R.string.bnr_backup_now);
        mBuilder.setMessage(R.string.bnr_knox_backup_popup_text2);

        // To support back key on AlertDialog
        mBuilder.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    if (event.getAction() == KeyEvent.ACTION_UP && !event.isCanceled()) {
                        finish();
                        return true;
                    }
                }
                return false;
            }
        });

        mBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                boolean deleteBackupResult = deleteOldBackupFile();
                if(deleteBackupResult){
                    isActiveBackupDialog = false;
                    goBackupActivity();
                }

            }
        });

        mBuilder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                finish(); // kill activity
            }
        });

        mBuilder.create();

        return mBuilder;
    }

    private final String GLOBAL_SETTINGS="global_settings";
    /**
     * The "global_settings" extra is passed as false.
     */
    public void goBackupActivity(){
        Intent intent = new Intent(this, BNRKnoxBackupActivity.class);
        intent.putExtra(GLOBAL_SETTINGS, false);
        startActivity(intent);
    }
}
