/*
 * Shows one non-cancelable alert whose title and message come from the container_restart string
 * resources, each formatted with the container's name. The name is the EC name for EC containers
 * and the persona name otherwise, and it falls back to "KNOX" when the persona service is missing.
 * Utils.isVZWPhone picks between two message resources. Pressing OK closes the dialog and finishes
 * the activity.
 */
package com.sec.knox.containeragent2.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.PersonaManager;
import android.os.UserHandle;
import android.view.ContextThemeWrapper;

import com.sec.knox.containeragent2.R;
import com.sec.knox.containeragent2.ui.settings.Utils;

public class StoragePolicyUpdateDialog extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String message = null;
        String title = null;

        PersonaManager mPersona = (PersonaManager) getSystemService("persona");
        String mECName = "KNOX";
        if (mPersona != null) {
            int containerId = UserHandle.myUserId();
            // The same user id picks the name source: getECName for EC containers, getPersonaName
            // for the rest.
            if (mPersona.isECContainer(containerId)) {
                mECName = mPersona.getECName(containerId);
            } else {
                mECName = PersonaManager.getPersonaName(this, containerId);
            }
        }

        // Both message resources take the container name as their single format argument; only the
        // chosen resource differs.
        if (Utils.isVZWPhone(this)) {
            message = String.format(getString(R.string.container_restart_alert_msg_vzw), mECName);
        } else {
            message = String.format(getString(R.string.container_restart_alert_msg), mECName);
        }

        title = String.format(getString(R.string.container_restart_title), mECName);

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(new ContextThemeWrapper(
                this, android.R.style.Theme_DeviceDefault_Light));
        alertDialogBuilder.setTitle(title);
        // setCancelable(false) blocks dismissal by back key or outside touch, so the OK button is
        // the only way to close the alert and the activity.
        alertDialogBuilder
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(getString(android.R.string.ok),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                // Cancelling the dialog alone would leave the activity open, so
                                // the activity is finished explicitly right after.
                                dialog.cancel();
                                StoragePolicyUpdateDialog.this.finish();
                            }
                        });
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }
}
