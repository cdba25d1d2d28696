/*
 * Makes a list of existing packages available to one user on a background thread, then broadcasts
 * to the owner user that the work is done. The constructor binds a PackageManager to the target
 * user, execute starts an AsyncTask whose doInBackground walks the list, and onPostExecute sends
 * the broadcast on the main thread once the walk ends.
 */
package com.sec.knox.containeragent2.ui.settings;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.UserHandle;
import android.util.Log;

import java.util.ArrayList;

public class PackagesInstallThread {

    /**
     * Each inner list holds a package name at index 0 and a class name at index 1. Both must be
     * present, because an IndexOutOfBoundsException is not caught by the NameNotFoundException
     * handler.
     */
    private ArrayList<ArrayList<String>> packages;
    private PackageManager packageManager;
    private Context mContext;
    private int userID;

    public PackagesInstallThread(ArrayList<ArrayList<String>> packages, int userid, Context context) {
        mContext = context;
        // The PackageManager comes from a context created for the target user, so the
        // enabled-state queries and changes below apply to that user rather than to the caller.
        packageManager = context.createContextAsUser(new UserHandle(userid), 0)
                .getPackageManager();
        this.packages = packages;
        userID = userid;
    }

    /**
     * Each call creates and starts a new task; AsyncTask.execute has to be called from the main
     * thread.
     */
    public void execute() {
        PackageInstallAsyncTask install = new PackageInstallAsyncTask();
        install.execute();
    }

    private class PackageInstallAsyncTask extends AsyncTask<Void, Void, Void> {

        public PackageInstallAsyncTask() {
        }

        @Override
        protected void onPreExecute() {
            Log.d("ADD", "Showing installing view");
          }

        @Override
        protected void onPostExecute(Void result) {
            Log.d("ADD", "Removing installing view");
            // The broadcast is sent once per run however many packages succeeded or failed.
            final Intent intent = new Intent("knox.lwc.action.APP_INSTALLED");
            mContext.sendBroadcastAsUser(intent, UserHandle.OWNER);
        }

        @Override
        protected Void doInBackground(Void... params) {
            int state;
            int install_ret_flag;
            Log.d("ADD", "PackagesInstallThread : before starting install"+packages.size());
            for (int i = 0; i < packages.size(); i++) {
                try {
                    ComponentName componentName = new ComponentName(packages.get(i).get(0), packages.get(i).get(1));
                    Log.d("ADD", "packageName : " + packages.get(i).get(0));
                    // A NameNotFoundException from this lookup or the calls after it skips only
                    // the current package; the loop moves on to the next one.
                    state = packageManager.getApplicationEnabledSetting(packages.get(i).get(0));
                    Log.e("ADD", "State : " + state);
                    // A package disabled for this user is enabled again. Any other state goes
                    // through installExistingPackageAsUser.
                    if(state == PackageManager.COMPONENT_ENABLED_STATE_DISABLED
                            || state == PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER) {
                        packageManager.setApplicationEnabledSetting(packages.get(i).get(0),
                                PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
                    } else {
                        // The return code is only logged; a failed install does not stop the
                        // remaining packages.
                        install_ret_flag = packageManager.installExistingPackageAsUser(packages.get(i).get(0), userID);
                        Log.w("ADD", "Install return flag : " + install_ret_flag+ ", current user : "+  userID +" Calling Uid : " + Binder.getCallingUid());
                        if(install_ret_flag == PackageManager.INSTALL_SUCCEEDED) {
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
