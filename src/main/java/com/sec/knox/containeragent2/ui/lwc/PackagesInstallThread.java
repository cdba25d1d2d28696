/*
 * Installs or re-enables a list of packages for one user, but only when the container's RCP policy
 * allows moving apps into it. execute() reads that policy through EnterpriseKnoxManager and the
 * user's KnoxContainerManager. When moving apps is allowed, it starts the inner AsyncTask;
 * otherwise it broadcasts an incomplete-install action. The task works through the list on a
 * background thread using a PackageManager bound to the target user, then broadcasts an installed
 * action from the UI thread. Both broadcasts go to the current user when the target persona is a
 * Secure Folder, and to the owner user otherwise.
 */
package com.sec.knox.containeragent2.ui.lwc;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.PersonaInfo;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.PersonaManager;
import android.os.UserHandle;
import android.util.Log;

import com.sec.enterprise.knox.EnterpriseKnoxManager;
import com.sec.enterprise.knox.container.KnoxContainerManager;
import com.sec.enterprise.knox.container.RCPPolicy;

import java.util.ArrayList;

public class PackagesInstallThread {
	private Context mContext;
	/**
	 * Built from a context created as the target user, so enabled-state reads and changes apply to
	 * that user rather than to the calling user.
	 */
	private PackageManager packageManager;
	/**
	 * Only index 0 of each inner list is read, as the package name.
	 */
	private ArrayList<ArrayList<String>> packages;
	private int userID;
	/**
	 * Null unless the four-argument constructor is used; only the value "Launcher" causes extras
	 * to be attached to the installed broadcast.
	 */
	private String fromApp;
	private PersonaManager mPM;

	public PackagesInstallThread(ArrayList<ArrayList<String>> packages, int userid, Context context) {
		this.mContext = context;
		this.packageManager = context.createContextAsUser(new UserHandle(userid), 0).getPackageManager();
		this.packages = packages;
		this.userID = userid;
		mPM = (PersonaManager) mContext.getSystemService("persona");
	}

	public PackagesInstallThread(ArrayList<ArrayList<String>> packages, int userId, Context context, String from_app) {
		this(packages, userId, context);
		this.fromApp = from_app;
	}

	/**
	 * A null at any step of the manager, container and policy chain leaves the flag false, so the
	 * incomplete broadcast is sent.
	 */
	public void execute() {
		EnterpriseKnoxManager mEkm = EnterpriseKnoxManager.getInstance();
		KnoxContainerManager containerMgr = null;
		boolean isMoveAppsToContainerAllowed = false;
		if(mEkm != null) {
			containerMgr = mEkm.getKnoxContainerManager(mContext,
					userID);
		}
		if(containerMgr != null) {
			RCPPolicy rcpPolicy = containerMgr.getRCPPolicy();
			if(rcpPolicy != null) {
				isMoveAppsToContainerAllowed = rcpPolicy
						.isMoveAppsToContainerAllowed();
			}
		}
		if(isMoveAppsToContainerAllowed) {
			PackageInstallAsyncTask install = new PackageInstallAsyncTask();
			install.execute();
		} else {
			Log.d("ADD", "APP_INSTALLATION_INCOMPLETE");
			UserHandle userHandle;
			if (mPM.getPersonaInfo(userID).isSecureFolder) {
				userHandle = new UserHandle(UserHandle.myUserId());
			} else {
				userHandle = UserHandle.OWNER;
			}
			Intent intent = new Intent("com.sec.knox.action.APP_INSTALLATION_INCOMPLETE");
			mContext.sendBroadcastAsUser(intent, userHandle);
		}
	}

	private class PackageInstallAsyncTask extends AsyncTask<Void, Void, Void> {

		public PackageInstallAsyncTask() {

		}

		protected void onPreExecute() {
			Log.d("ADD", "Showing installing view");
		}

		protected void onPostExecute(Void result) {
			Log.d("ADD", "Removing installing view");
			// Runs on the UI thread after every entry has been tried, whether or not any install
			// succeeded.
			PersonaInfo pInfo = mPM.getPersonaInfo(userID);
			Intent intent = new Intent("com.sec.knox.action.APP_INSTALLED");
			UserHandle userHandle;
			if (pInfo.isSecureFolder) {
				userHandle = new UserHandle(UserHandle.myUserId());
				// Only a Launcher request in a Secure Folder gets the user id and the full package
				// list as extras; every other installed broadcast carries just the action.
				if (fromApp != null && fromApp.equals("Launcher")) {
					intent.putExtra("from_app", fromApp);
					intent.putExtra("userid", userID);
					intent.putExtra("packages", packages);
				}
			} else {
				userHandle = UserHandle.OWNER;
			}
			mContext.sendBroadcastAsUser(intent, userHandle);
		}

		protected Void doInBackground(Void... params) {
			Log.d("ADD", "PackagesInstallThread : before starting install" + packages.size());
			// A NameNotFoundException for one package is printed, and the loop continues with the next
			// package.
			for (int i = 0; i < packages.size(); i++) {
				try {
					Log.d("ADD", "packageName : " + packages.get(i).get(0));
					// The current enabled setting chooses the path: a disabled package is turned
					// back on, and any other state goes to installExistingPackageAsUser.
					int state = packageManager.getApplicationEnabledSetting(packages.get(i).get(0));
					Log.e("ADD", "State : " + state);
					// Packages already present but disabled for the user are re-enabled instead of installed
					if (state == PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER || state == PackageManager.COMPONENT_ENABLED_STATE_DISABLED) {
						packageManager.setApplicationEnabledSetting(packages.get(i).get(0), PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
					} else {
						// A result other than INSTALL_SUCCEEDED is only logged; the loop does not
						// retry and moves on to the next package.
						int installFlag = packageManager.installExistingPackageAsUser(packages.get(i).get(0), userID);
						Log.w("ADD", "Install return flag : " + installFlag + ", current user : " + userID + " Calling Uid : " + Binder.getCallingUid());
						if (installFlag == PackageManager.INSTALL_SUCCEEDED) {
							Log.e("ADD", "Awesome! Package installed : " + packages.get(i).get(0));
						}
					}
				} catch (PackageManager.NameNotFoundException e) {
					e.printStackTrace();
				}

			}
			return null;
		}
	}
}
