/*
 * Starts package installation for broadcasts with the INSTALL_APK action from one of two named
 * senders. Each sender's target user and package list are handed to a PackagesInstallThread. The
 * "Launcher" path also passes the sender name, while the setup-wizard path does not.
 */
package com.sec.knox.containeragent2.detector;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.sec.knox.containeragent2.ui.lwc.PackagesInstallThread;

import java.util.ArrayList;

public class ApkInstallReceiverForLWC extends BroadcastReceiver {
    /**
     * Overwritten on every matching broadcast before it is used; it holds no state between
     * broadcasts.
     */
    private int userID;

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent != null && intent.getAction().equals("knox.lwc.action.INSTALL_APK")) {
            Log.d("ADD", "ApkInstallReceiverForLWC :: onReceive() -> " + intent.getStringExtra("from_app"));
            if(intent.getStringExtra("from_app").equals("KnoxSetupWizardClient")){
                // A missing "userid" extra defaults to user 0.
                userID=intent.getIntExtra("userid", 0);
                // The "packages" extra must be a serialized list of string lists; the cast is
                // unchecked, so a different type only fails inside the install thread.
                ArrayList<ArrayList<String>> packages = (ArrayList<ArrayList<String>>)intent.getSerializableExtra("packages");
                PackagesInstallThread pit = new PackagesInstallThread(packages, userID, context);
                pit.execute();
            }else if(intent.getStringExtra("from_app").equals("Launcher")){
                userID=intent.getIntExtra("userid", 0);
                ArrayList<ArrayList<String>> packages = (ArrayList<ArrayList<String>>)intent.getSerializableExtra("packages");
                // Unlike the setup-wizard branch, this constructor also receives the "from_app"
                // value ("Launcher").
                PackagesInstallThread pit = new PackagesInstallThread(packages, userID, context, intent.getStringExtra("from_app"));
                pit.execute();
            }
        }
    }

}
