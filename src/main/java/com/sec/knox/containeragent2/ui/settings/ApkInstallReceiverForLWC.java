/*
 * Receives install requests: it acts only on the INSTALL_APK action whose from_app extra names the
 * setup wizard client. It reads the target user id and a package list from the intent, then hands
 * both to a PackagesInstallThread to run.
 */
package com.sec.knox.containeragent2.ui.settings;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.ArrayList;

public class ApkInstallReceiverForLWC extends BroadcastReceiver {

	private int userID;
	
	@Override
	public void onReceive(Context context, Intent intent) {
	    if ((intent != null) && "knox.lwc.action.INSTALL_APK".equals(intent.getAction())) {
	        Log.d("ADD", "ApkInstallReceiverForLWC :: onReceive() -> " + intent.getStringExtra("from_app"));
	        if ("KnoxSetupWizardClient".equals(intent.getStringExtra("from_app"))) {
	            // A missing userid extra gives user 0.
	            userID = intent.getIntExtra("userid", 0);
	            // Unchecked cast: each inner list holds one package's strings. A missing extra
	            // gives null, which is passed on unchanged.
	            ArrayList<ArrayList<String>> packagesInfoList = (ArrayList<ArrayList<String>>) intent.getSerializableExtra("packages");
	            PackagesInstallThread packagesInstallThread = new PackagesInstallThread(packagesInfoList, userID,
	                    context);
	            packagesInstallThread.execute();
	        }
	    }
	}
}
