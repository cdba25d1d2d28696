/*
 * Keeps the persona's IME list in step with package installs and removals in this user. On
 * install, packages from one hard-coded installer that are not on the persona's non-secure app
 * list have each BIND_INPUT_METHOD service added by component id. A listed package clears that
 * list instead. On removal, the package name is removed from the IME list, but only when the
 * broadcast's user handle equals the current user.
 */
package com.sec.knox.containeragent2;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.PersonaManager;
import android.os.UserHandle;
import android.util.Log;

import java.util.List;

/**
 * This receiver is used to listen on ACTION_PACKAGE_ADDED and
 * ACTION_PACKAGE_REMOVED. Upon Application install, the input method services
 * of the application are added to the persona's IME list through
 * PersonaManager; upon removal, the package is removed from that list.
 *
 */

public class KnoxPackageStateReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("KnoxPackageStateReceiver", " received intent " + intent);
        // Removal is handled first; its user check lives in checkAndRemoveIME, so removals for
        // other users are ignored there.
        if (Intent.ACTION_PACKAGE_REMOVED.equals(intent
                .getAction())) {
            checkAndRemoveIME(context, intent);
        }else if (Intent.ACTION_PACKAGE_ADDED.equals(intent.getAction())) {
            Log.d("KnoxPackageStateReceiver", "onReceive intent");

            // For package broadcasts the data URI has the form package:<name>, so the
            // scheme-specific part is the bare package name.
            String packageName = intent.getData()
                    .getSchemeSpecificPart();
            Log.d("KnoxPackageStateReceiver",
                    "ACTION_PACKAGE_ADDED intent received");
            Log.d("KnoxPackageStateReceiver", "packageName:"
                    + packageName);
            try {
                PackageManager packageManager = context
                        .getPackageManager();
                if (packageManager == null) {
                    Log.d("KnoxPackageStateReceiver",
                            "Unable to get PackageManager instance");
                } else {
                    String installerPackage = packageManager
                            .getInstallerPackageName(packageName);
                    Log.d("KnoxPackageStateReceiver", "installerPackage:"
                            + installerPackage);
                    // A null or empty installer skips the IME step entirely, but the closing
                    // "installed" log line is still written.
                    if (installerPackage != null && !installerPackage.isEmpty()) {
                        if (isFromApprovedIMEInstaller(installerPackage)) {
                            Log.d("KnoxPackageStateReceiver",
                                    "ApprovedIMEInstaller");
                            checkAndAddIMEToList(context, packageName);
                        } else {
                            Log.d("KnoxPackageStateReceiver",
                                    "Not an ApprovedIMEInstaller. Exiting.....");
                        }
                    }
                    Log.d("KnoxPackageStateReceiver",
                            "Application installed. Exiting.....");
                }
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
        }
    }

    // Check for 'samsung apps' as installer
    private boolean isFromApprovedIMEInstaller(String installerPackage) {
        Log.d("KnoxPackageStateReceiver", "isFromApprovedIMEInstaller()");
        // Uses an exact, case-sensitive match against one package name. Any other installer,
        // including a sideload with an installer name set, is rejected.
        return installerPackage.equals("com.sec.android.app.samsungapps");
    }

    /**
     * Resolves the package's declared services and registers each one that requires
     * BIND_INPUT_METHOD as an IME for the current user's persona. Packages on the non-secure list
     * register nothing and clear that whole list instead.
     */
    private void checkAndAddIMEToList(Context context, String packagename) {
        Log.d("KnoxPackageStateReceiver", "checkAndAddIMEToList(),packagename:"
                + packagename);
        PackageManager pm = context.getPackageManager();
        PackageInfo apkInfo = null;
        try {
            if (pm == null) {
                Log.d("KnoxPackageStateReceiver",
                        "Unable to get PackageManager instance");
            } else {
                // GET_SERVICES is what fills apkInfo.services. Without it the array below would be
                // null and no IME would ever be added.
                apkInfo = pm.getPackageInfo(packagename,
                        PackageManager.GET_SERVICES | PackageManager.GET_PERMISSIONS);
                if (apkInfo == null) {
                    Log.d("KnoxPackageStateReceiver",
                            "failed to get apk info for " + packagename);
                } else {
                    ServiceInfo[] services = apkInfo.services;
                    // services is null when the package declares no services, so packages with no
                    // IME service end here.
                    if (services != null) {
                        PersonaManager persnMan = (PersonaManager) context
                                .getSystemService("persona");

                        // Check if the package is there in NonSecureAppsList
                        List<String> nonSecureAppsList = persnMan.getNonSecureAppList();
                        // A linear scan with an early break. One exact match in the non-secure
                        // list is enough to take the clearing branch.
                        boolean isNonSec = false;
                        for(String nonSecureApp : nonSecureAppsList) {
                            if(packagename.equals(nonSecureApp)) {
                                isNonSec = true;
                                break;
                            }
                        }
                        if (!isNonSec) {
                            // loop through all services to find the ones having
                            // IME_SERVICE_PERMISSION.
                            int personaId = UserHandle.myUserId();
                            for (ServiceInfo si : services) {
                                Log.d("KnoxPackageStateReceiver", " service "
                                        + si);
                                String permission_string = si.permission;
                                // Only services whose required permission is exactly this string
                                // are IMEs here. A service with no permission has a null value and
                                // fails the equals call without throwing.
                                if ("android.permission.BIND_INPUT_METHOD".equals(permission_string)) {
                                    Log.d("KnoxPackageStateReceiver",
                                                            "IME_SERVICE_PERMISSION found");
                                    // The flattened short form drops the package prefix from the
                                    // class name when they match. For example, package
                                    // com.example.kb with class com.example.kb.Ime becomes
                                    // "com.example.kb/.Ime".
                                    String imiId = new ComponentName(
                                            si.packageName, si.name)
                                            .flattenToShortString();
                                    Log.i("KnoxPackageStateReceiver",
                                            "add imi Id " + imiId + " to list");
                                    // Entries are added with the current user id, which is the
                                    // same id checkAndRemoveIME requires of removal broadcasts.
                                    persnMan.addAppForPersona(PersonaManager.AppType.IME, imiId, personaId);
                                }
                            }
                        }else {
                            // Clear NonSecureAppList when the package is in it
                            persnMan.clearNonSecureAppList();
                        }
                    } else {
                        Log.d("KnoxPackageStateReceiver", "services = null");
                    }
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            // Reached when getPackageInfo cannot find the package by name, in which case nothing
            // is added.
            e.printStackTrace();
        }
    }

    /**
     * Removes the package's IME entry for this user, keyed by package name rather than by the
     * component ids used when adding.
     */
    private void checkAndRemoveIME(Context context, Intent intent) {

        Bundle extras = intent.getExtras();

        // get current user id
        int userId = extras.getInt("android.intent.extra.user_handle", 0);

        // The user handle extra defaults to 0 when missing. A broadcast for user 10 seen by user
        // 0, for example, returns here without touching the list.
        if (userId != UserHandle.myUserId()) {
            Log.d("KnoxPackageStateReceiver", " intent not for this user. but for " + userId);
            return;
        } else {
            // intent is for this user
            Uri uri = intent.getData();
            // A null data URI gives a null package name, which skips the removal below.
            String packageName = (uri == null) ? null : uri.getSchemeSpecificPart();
            Log.d("KnoxPackageStateReceiver", " package name : " + packageName );
            if(packageName != null) {
                // package not null. proceed with removing ime for this package from persona.
                Log.d("KnoxPackageStateReceiver", " removing package " + packageName + " for user "
                        + userId);

                PersonaManager persnMan = (PersonaManager) context
                        .getSystemService("persona");
                // userId equals UserHandle.myUserId() at this point, because any other value
                // returned above.
                persnMan.removeAppForPersona(PersonaManager.AppType.IME, packageName, userId);
                return;
            }
        }
    }

}
