/*
 * Lets the user pick apps that are launchable in the owner user (user 0) and bring them into the
 * current user, either by re-enabling a launcher activity that is already there but disabled or by
 * installing the existing package for this user. onCreate collects launcher activities from both
 * users and filters the owner list through exclusion, MDM, owner-only, external-storage and
 * system-app rules. The result is sorted by label and shown in a checkable list through
 * AppListAdapter. Two layouts share this logic: a folder layout with a selected count, a
 * select-all box and a Done button, and a layout with OK and Cancel buttons. Done or OK runs
 * BackgroundTask over the adapter's checked entries and then finishes with RESULT_OK, while Back
 * or Cancel finishes with RESULT_CANCELED. onResume closes the screen whenever the container
 * policy does not allow moving apps into it.
 */
package com.sec.knox.containeragent2.ui.settings;

import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.IPackageStatsObserver;
import android.content.pm.PackageManager;
import android.content.pm.PackageStats;
import android.content.pm.PersonaInfo;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.PersonaManager;
import android.os.RemoteException;
import android.os.SystemClock;
import android.os.UserHandle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.sec.enterprise.knox.EnterpriseKnoxManager;
import com.sec.enterprise.knox.container.KnoxContainerManager;
import com.sec.enterprise.knox.container.RCPPolicy;
import com.sec.knox.containeragent2.KnoxLog;
import com.sec.knox.containeragent2.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class KnoxSettingsAppChooserActivity extends KnoxSettingsBaseActivity implements AdapterView.OnItemClickListener {

    static ListView apkList;
    PackageManager packageManager;
    HashSet<String> excludePackages;
    HashSet<String> mdmPackages;
    PersonaManager personaManager;
    String[] ownerPacakage = null;
    private PersonaInfo pInfo;
    List<String> approvedPackageList;
    private boolean isMyKnox = false;
    List<ResolveInfo> ownerApps = null;
    List<ResolveInfo> containerApps = null;
    /**
     * Package names of the rows pre-checked in onCreate; it is cleared and refilled there and is
     * only logged.
     */
    List<String> containerAppsLunch = new ArrayList<String>();
    ConnectivityManager cManager;
    List<SelectableAppInfo> appList;
    /**
     * The rows shown in the list. Adapter positions and the position part of each checked entry
     * are looked up in this list, so its order after onCreate must match the adapter's.
     */
    List<SelectableAppInfo> ownerApps3rd = null;
    List<SelectableAppInfo> containerAppsList = null;
    /**
     * Static, so it is shared by every instance of this activity and replaced by each onCreate;
     * the listeners and the background task all read check state from it.
     */
    static AppListAdapter mAdapter2 = null;
    private TextView listEmpty;
    boolean isFolderContainer;
    private TextView mTitle;
    private LinearLayout btnBackLayout;
    private Button btnDone;
    private CheckBox chkSelectAll;
    List<String> checkedList;
    private Button btnOk, btnCancel;
    private TextView description;

    /**
     * elapsedRealtime of the last accepted Done/OK press, 0 until the first one; it drives the
     * 2000 ms debounce below.
     */
    private long mLastClickTime = 0;

    /**
     * Shared by the Back layout in folder mode and the Cancel button in the other layout.
     */
    private View.OnClickListener mBackOnClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            setResult(RESULT_CANCELED);
            finish();
        }
    };

    /**
     * Folder layout only, because it touches mTitle, btnDone and chkSelectAll, which stay null in
     * the other layout.
     */
    private void refreshNumberOfSelected() {
        checkedList = mAdapter2.getChecked();
        int cntSelected = checkedList.size();
        mTitle.setText(String.format(getString(R.string.number_selected),cntSelected));

        if (cntSelected > 0) {
            btnDone.setEnabled(true);
        } else {
            btnDone.setEnabled(false);
        }

        // Select-all shows as checked only when every row is checked and there is at least one
        // row. For example, 3 of 3 checks it, 2 of 3 clears it, and 0 of 0 clears it.
        if (cntSelected == mAdapter2.getCount() && cntSelected != 0) {
            chkSelectAll.setChecked(true);
        } else {
            chkSelectAll.setChecked(false);
        }

    }

    /**
     * Non-folder counterpart of refreshNumberOfSelected: OK is enabled only while at least one row
     * is checked.
     */
    private void refreshOKButton() {
        checkedList = mAdapter2.getChecked();
        int cntSelected = checkedList.size();
        if (cntSelected > 0) {
            btnOk.setEnabled(true);
        } else {
            btnOk.setEnabled(false);
        }
    }

    private View.OnClickListener mDoneOnClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            Log.d("ContainerAgent2", "mDoneOnClickListener");
            // btnOk is null in the folder layout. When it exists it is disabled before the
            // debounce check, so it also stays disabled on the ignored path.
            if (btnOk != null) {
                btnOk.setEnabled(false);
            }

            // Example: an accepted press at 10,000 ms followed by another at 11,500 ms gives 1,500
            // < 2000, so the second press is dropped and no second task starts.
            if (SystemClock.elapsedRealtime() - mLastClickTime < 2000) {
                KnoxLog.i("ContainerAgent2", "Ignoring rapid clicked event ");
                return;
            } else {
                mLastClickTime = SystemClock.elapsedRealtime();
                BackgroundTask task = new BackgroundTask(KnoxSettingsAppChooserActivity.this);
                task.execute();
            }
        }
    };

    /**
     * Sets every row to the box's new state, then redraws and recounts so the title and the Done
     * button follow.
     */
    private View.OnClickListener mSelectAllOnClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            if (v instanceof CheckBox) {
                CheckBox chk = (CheckBox) v;
                if (chk.isChecked()) {
                    // The array is read only for its length, which gives the number of rows to
                    // set.
                    boolean[] chkList = mAdapter2.getAllCheckedInfo();
                    for (int i = 0; i < chkList.length; i++) {
                        mAdapter2.setCheckBox(i, true);
                    }
                } else {
                    boolean[] chkList = mAdapter2.getAllCheckedInfo();
                    for (int i = 0; i < chkList.length; i++) {
                        mAdapter2.setCheckBox(i, false);
                    }
                }
                mAdapter2.notifyDataSetChanged();
                refreshNumberOfSelected();
            }
        }
    };

    /**
     * Maps the PackageManager COMPONENT_ENABLED_STATE_* values to their names. Any other value
     * gives an empty string, which never matches "DISABLED".
     */
    private String getComponentState(int state) {
        String s;
        if (state == PackageManager.COMPONENT_ENABLED_STATE_DEFAULT)
            s = "DEFAULT";
        else if (state == PackageManager.COMPONENT_ENABLED_STATE_ENABLED)
            s = "ENABLED";
        else if (state == PackageManager.COMPONENT_ENABLED_STATE_DISABLED)
            s = "DISABLED";
        else if (state == PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER)
            s = "DISABLED_USER";
        else if (state == PackageManager.COMPONENT_ENABLED_STATE_DISABLED_UNTIL_USED)
            s = "DISABLED_UNTIL_USED";
        else {
            s = "";
        }
        return s;
    }

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only the exact extra value "FolderContainer" selects the folder layout. A missing intent
        // or extra keeps the other layout.
        isFolderContainer = false;
        Intent intent = getIntent();
        if (intent != null) {
            String strFrom = intent.getStringExtra("from");
            if (strFrom != null) {
                if (strFrom.equals("FolderContainer"))
                    isFolderContainer = true;
            }
        }
        Log.d("ContainerAgent2", "isFolderContainer= " + isFolderContainer);

        if (isFolderContainer) {
            setContentView(R.layout.knox_settings_app_chooser2);

            mTitle = (TextView) findViewById(R.id.title);
            btnBackLayout = (LinearLayout) findViewById(R.id.btn_back_layout);
            btnBackLayout.setOnClickListener(mBackOnClickListener);
            btnDone = (Button) findViewById(R.id.btn_done);
            btnDone.setOnClickListener(mDoneOnClickListener);

            chkSelectAll = (CheckBox) findViewById(R.id.checkbox_selectAll);
            chkSelectAll.setOnClickListener(mSelectAllOnClickListener);
            // Left null in folder mode, so the description text set later for isMyKnox is skipped.
            description = null;

            getActionBar().hide();
        } else {
            setContentView(R.layout.knox_settings_app_chooser);
            listEmpty = (TextView) findViewById(R.id.emptyView);
            btnCancel = (Button) findViewById(R.id.btn_cancel);
            btnCancel.setOnClickListener(mBackOnClickListener);
            btnOk = (Button) findViewById(R.id.btn_ok);
            btnOk.setOnClickListener(mDoneOnClickListener);
            description = (TextView) findViewById(R.id.description);
        }

        packageManager = getPackageManager();
        personaManager = (PersonaManager) getSystemService("persona");
        cManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

        // pInfo may be null. readEnterpriseXML and the approved-package step both check for that.
        pInfo = personaManager.getPersonaInfo(UserHandle.myUserId());
        isMyKnox = Utils.isMyKnox(this, personaManager, UserHandle.myUserId());

        final Intent launcherIntent = new Intent(Intent.ACTION_MAIN);
        launcherIntent.addCategory(Intent.CATEGORY_LAUNCHER);

        try {
            // The owner query uses flags 0, so disabled owner components are left out. The query
            // for this user passes GET_DISABLED_COMPONENTS, so disabled launcher activities here
            // still count as present. If a query throws, its list stays null and the null checks
            // below skip it.
            ownerApps = packageManager.queryIntentActivitiesAsUser(launcherIntent,
                    0, 0);
            containerApps = packageManager.queryIntentActivitiesAsUser(
                    launcherIntent, PackageManager.GET_DISABLED_COMPONENTS,
                    UserHandle.myUserId());
            KnoxLog.d("launchableApps owner's : " + ownerApps);
            KnoxLog.d("containerApps container's : " + containerApps);
        } catch (RuntimeException e1) {
            e1.printStackTrace();
        }

        excludePackages = new HashSet<String>();

        mdmPackages = new HashSet<String>();
        approvedPackageList = new ArrayList<String>();
        // Packages in the persona's installed-package list; this is an empty list when pInfo is
        // null. They join the exclusion set below, so they never appear as owner rows.
        List<String> enterpriseDataXml = new ArrayList<String>(
                readEnterpriseXML());

        for (String excludedApp : PersonaManager.excludedPackages) {
            excludePackages.add(excludedApp);
        }

        // This mode adds its own exclusions and, in the non-folder layout, a description carrying
        // the name returned for this user.
        if (isMyKnox) {
            if (description != null) {
                description.setText(String.format(getApplicationContext()
                        .getString(R.string.app_chooser_activity_description_b2c),
                        personaManager.getKnoxNameChangedAsUser(UserHandle.myUserId())));
            }
            for (String excludedAppForMyKnox : PersonaManager.excludedPackagesForMyKnox) {
                excludePackages.add(excludedAppForMyKnox);
            }
        }

        for (String mdmApp : PersonaManager.mdmPackages) {
            mdmPackages.add(mdmApp);
        }

        // System apps can only be offered when persona info exists and the user is not managed.
        // Otherwise this list stays empty, and the system-app check below drops every system app.
        if (pInfo != null && !pInfo.isUserManaged) {
            for (String approveApp : PersonaManager.approvedPackages) {
                approvedPackageList.add(approveApp);
            }
        }

        Iterator<String> iterator = enterpriseDataXml.iterator();
        while (iterator.hasNext()) {
            String enterprisedata = iterator.next();
            excludePackages.add(enterprisedata);
        }

        appList = new ArrayList<SelectableAppInfo>();

        ownerApps3rd = new ArrayList<SelectableAppInfo>();
        containerAppsList = new ArrayList<SelectableAppInfo>();

        if (ownerApps != null) {
            for (ResolveInfo ownerApp : ownerApps) {
                if (ownerApp.activityInfo == null
                        || ownerApp.activityInfo.applicationInfo == null) {
                    continue;
                }
                String packageName = ownerApp.activityInfo.packageName;
                // isOnlyForOwner asks the package manager about each remaining owner app, so this
                // check costs one lookup per entry.
                if (isOnlyForOwner(packageName) ||
                        excludePackages.contains(packageName) ||
                        mdmPackages.contains(packageName)) {
                    continue;
                }

                if ((ownerApp.activityInfo.applicationInfo.flags & ApplicationInfo.FLAG_EXTERNAL_STORAGE) != 0) {
                    continue; //don't show external applications
                }

                // A system app is kept only when it is in approvedPackageList; apps without the
                // system flag pass through.
                if ((ownerApp.activityInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0
                        && !approvedPackageList.contains(packageName))
                    continue;

                SelectableAppInfo info3rd = new SelectableAppInfo();
                info3rd.packageName = ownerApp.activityInfo.packageName;
                info3rd.appName = ownerApp.activityInfo.loadLabel(packageManager);
                info3rd.activityName = ownerApp.activityInfo.name;

                // The icon comes from the activity's own icon resource, resolved against the
                // owner's application info.
                int activityIconRes = ownerApp.activityInfo.getIconResource();
                info3rd.icon = packageManager.getDrawable(
                        ownerApp.activityInfo.packageName, activityIconRes,
                        ownerApp.activityInfo.applicationInfo);
                // The size arrives in a callback, so storage stays null until it fills in the row.
                IPackageStatsObserver.Stub mStatsObserver = new IPackageStatsObserver.Stub() {
                    @Override
                    public void onGetStatsCompleted(PackageStats pStats, boolean succeeded)
                            throws RemoteException {
                        KnoxLog.d("onGetStatsCompleted : " + pStats.packageName);
                        // Example: codeSize 512,000 bytes gives 500 KB, which is under 1024 and
                        // shows as "500" plus the KB unit. 3,145,728 bytes gives 3072 KB, which
                        // shows as "3.00" plus the MB unit. A no-break space joins the number and
                        // the unit.
                        float sizeKb = ((float)pStats.codeSize/1024);
                        float sizeMb = sizeKb/1024;
                        int sizeKbint = (int)sizeKb;
                        if (sizeKb < 1024) {
                            info3rd.storage = String.valueOf(sizeKbint) + "\u00a0" + getString
                                    (R.string.app_chooser_activity_unit_kb);
                        } else {
                            info3rd.storage = String.format("%.2f", sizeMb) + "\u00a0" + getString
                                    (R.string.app_chooser_activity_unit_mb);
                        }
                    }
                };

                try {
                    // The size is requested for user 0, the owner copy of the package.
                    packageManager.getPackageSizeInfoAsUser(info3rd.packageName, 0, mStatsObserver);
                } catch (RuntimeException e1) {
                    e1.printStackTrace();
                }

                ownerApps3rd.add(info3rd);
            }
        }

        // Container entries are not filtered; they are used only to find packages this user
        // already has.
        if (containerApps != null) {
            for (ResolveInfo containerApp : containerApps) {
                SelectableAppInfo info3rd = new SelectableAppInfo();
                info3rd.packageName = containerApp.activityInfo.packageName;
                info3rd.appName = containerApp.activityInfo.applicationInfo.loadLabel(packageManager);
                info3rd.icon = containerApp.activityInfo.loadIcon(packageManager);
                info3rd.activityName = containerApp.activityInfo.name;
                containerAppsList.add(info3rd);
            }
        }

        // Matching is by package name only. If any launcher activity of a package exists for this
        // user, every owner row of that package counts as installed.
        List<SelectableAppInfo> installedInContainerList = new ArrayList<SelectableAppInfo>();
        if (containerApps != null) {
            for (SelectableAppInfo ownerApp3rd : ownerApps3rd) {
                for (SelectableAppInfo containerApp : containerAppsList) {
                    if (ownerApp3rd.packageName.equals(containerApp.packageName)) {
                        installedInContainerList.add(ownerApp3rd);
                        break;
                    }
                }
            }
        }

        Iterator<SelectableAppInfo> appIterator;
        appIterator = installedInContainerList.iterator();
        while (appIterator.hasNext()) {
            SelectableAppInfo installInContainer = appIterator.next();
            // SelectableAppInfo does not override equals, so contains and remove match the same
            // objects taken from ownerApps3rd.
            if (ownerApps3rd.contains(installInContainer)) {
                ownerApps3rd.remove(installInContainer);
            }
        }

        // remove duplications
        final Set<String> dedup = new HashSet<String>();
        // Walks backwards, so the later of two equal package:activity rows is kept. For example,
        // [A:x, B:y, A:x] keeps index 2 and index 1 and removes index 0.
        for (int i = ownerApps3rd.size() - 1; i >= 0; i--) {
            final SelectableAppInfo ai = ownerApps3rd.get(i);
            final String temp = ai.packageName + ":" + ai.activityName;
            if (dedup.contains(temp)) {
                KnoxLog.d("Dupes : " + temp);
                ownerApps3rd.remove(i);
            } else {
                dedup.add(temp);
            }
        }

        // Installed rows come back only if their component is DISABLED for this user, so the user
        // can re-enable them; DEFAULT or ENABLED rows stay hidden. An exception stops the loop,
        // keeping the rows added so far.
        try {
            appIterator = installedInContainerList.iterator();
            while (appIterator.hasNext()) {
                SelectableAppInfo installApp = appIterator.next();
                final String packageName = installApp.packageName;
                final String activityName = installApp.activityName.toString();
                ComponentName componentKnoxApps = new ComponentName(packageName, activityName);
                final String state = getComponentState(packageManager.getComponentEnabledSetting(componentKnoxApps));
                KnoxLog.d("installedApp : " + packageName + ":" + activityName + "/" + state);
                if (state.equals("DISABLED")) {
                    ownerApps3rd.add(installApp);
                }
            }
        } catch (RuntimeException e1) {
            e1.printStackTrace();
        }

        // Sorting must come before the masterEntry linking and the adapter, because positions in
        // this list become adapter positions. The comparison lower-cases both labels, so case does
        // not affect order.
        Collections.sort(ownerApps3rd, new AppLabelComparator());

        // Link further activities of a package to its first entry.
        final HashMap<String, SelectableAppInfo> packageMap = new HashMap<String, SelectableAppInfo>();
        // After sorting, the first row of each package becomes the master of its later rows. For
        // example, if rows p/a1 and p/a2 sort in that order, a2 gets masterEntry = a1.
        appIterator = ownerApps3rd.iterator();
        while (appIterator.hasNext()) {
            final SelectableAppInfo info = appIterator.next();
            if (packageMap.containsKey(info.packageName)) {
                info.masterEntry = packageMap.get(info.packageName);
            } else {
                packageMap.put(info.packageName, info);
            }
        }

        mAdapter2 = new AppListAdapter(this, ownerApps3rd, packageManager, isFolderContainer);
        apkList = (ListView) findViewById(R.id.applist);
        apkList.setEmptyView(listEmpty);

        apkList.setAdapter(mAdapter2);
        apkList.setOnItemClickListener(this);

        // The adapter receives a fresh copy of the installed-package list, read again from the
        // persona info.
        mAdapter2.setAppInstallationList(new ArrayList<String>(readEnterpriseXML()));

        // Pre-checks each row whose activityName equals the label of a launcher activity for this
        // user. Only the first match per row counts, and indexOf finds the row's position by
        // identity.
        containerAppsLunch.clear();
        for (SelectableAppInfo app : ownerApps3rd) {
            for (ResolveInfo containerApp : containerApps) {
                if (app.activityName.equals(containerApp.activityInfo
                        .loadLabel(packageManager))) {
                    KnoxLog.d("[check] appList.indexOf(app) : "
                            + ownerApps3rd.indexOf(app));
                    KnoxLog.d("[check] containerApp : "
                            + containerApp.activityInfo.applicationInfo.packageName);
                    KnoxLog.d("[check] app : " + app.packageName);

                    mAdapter2.setCheckBox(ownerApps3rd.indexOf(app));
                    KnoxLog.d("[check]mAdapter2 packageName : "
                            + mAdapter2.getItem(ownerApps3rd.indexOf(app)).packageName);

                    containerAppsLunch.add(app.packageName);
                    break;
                }
            }
        }

        KnoxLog.d("containerAppsLunch : " + containerAppsLunch);
        // Both branches set the initial button state from the pre-checked rows; the folder layout
        // also sets the count title and the select-all box.
        if (isFolderContainer)
            refreshNumberOfSelected();
        else
            refreshOKButton();

        mAdapter2.notifyDataSetChanged();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The buttons are null in the folder layout, so only the other layout gets the background.
        if (Utils.isEnabledShowBtnBg(getApplicationContext())) {
            if (btnOk != null) {
                btnOk.setBackground(getDrawable(R.drawable.tw_btn_background_material_light));
            }
            if (btnCancel != null) {
                btnCancel.setBackground(getDrawable(R.drawable.tw_btn_background_material_light));
            }
        }
        // This runs on every resume, so a policy change made while the screen was paused closes it
        // on return.
        boolean isMoveAppsToContainerAllowed = checkStatus();
        if (!isMoveAppsToContainerAllowed) {
            finish();
            KnoxLog.d("AppChooserActivity is finished, isMoveAppsToContainerAllowed : " + isMoveAppsToContainerAllowed);
        }
    }

    /**
     * Handles the checked rows off the UI thread while a progress dialog shows the Installing
     * text, then removes the handled rows and finishes with RESULT_OK.
     */
    private class BackgroundTask extends AsyncTask<Void, Void, Void> {

        private ProgressDialog dialog;
        /**
         * Rows re-enabled or installed successfully. Filled in doInBackground and removed from
         * ownerApps3rd in onPostExecute.
         */
        List<SelectableAppInfo> removeList = new ArrayList<SelectableAppInfo>();

        public BackgroundTask(KnoxSettingsAppChooserActivity activity) {
            dialog = new ProgressDialog(activity);
        }

        @Override
        protected void onPreExecute() {
            this.dialog.setMessage(getResources().getString(R.string.Installing));
            dialog.show();
        }

        @Override
        protected void onPostExecute(final Void unused) {
            // Rows are removed only after all work is done, on the UI thread, so positions read in
            // doInBackground still match the list.
            ownerApps3rd.removeAll(removeList);
            setResult(RESULT_OK);

            finish();
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
        }

        @Override
        protected Void doInBackground(final Void... args) {
            // Each checked entry is a string in the form package:position.
            checkedList = mAdapter2.getChecked();
            int retVal = 0;

            for (int i = 0; i < checkedList.size(); i++) {
                // Example: "com.example.app:3" gives package com.example.app and row 3, whose
                // activity name is then read from ownerApps3rd.
                String[] temp = checkedList.get(i).split(":");
                String packageName = temp[0];
                int position = Integer.parseInt(temp[1]);

                SelectableAppInfo disabledApp = ownerApps3rd.get(position);
                String activityName = disabledApp.activityName.toString();
                ComponentName componentKnoxApps = new ComponentName(packageName, activityName);

                // 0 is COMPONENT_ENABLED_STATE_DEFAULT, so a failed state query goes to the
                // install branch.
                int state = 0;
                try {
                    state = packageManager.getComponentEnabledSetting(componentKnoxApps);
                } catch (RuntimeException e) {
                    e.printStackTrace();
                }
                // A component that is disabled for this user is re-enabled instead of being
                // installed; DONT_KILL_APP asks the system not to kill the app's process.
                if (state == PackageManager.COMPONENT_ENABLED_STATE_DISABLED) {
                    try {
                        packageManager.setComponentEnabledSetting(componentKnoxApps,
                                PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                                PackageManager.DONT_KILL_APP);
                        removeList.add(mAdapter2.getItem(position));
                    } catch (RuntimeException e) {
                        e.printStackTrace();
                    }
                } else {
                    // Any state other than DISABLED, including ENABLED or DEFAULT, installs the
                    // package.
                    retVal = Install(packageName, position);
                    // Only INSTALL_SUCCEEDED counts as installed. Any other code, including the 0
                    // left after a NameNotFoundException, keeps the row.
                    if (retVal == PackageManager.INSTALL_SUCCEEDED) {
                        removeList.add(mAdapter2.getItem(position));
                    }
                }
            }

            return null;
        }
    }

    /**
     * The package is added to the non-secure app list before the existing package is installed for
     * this user. The return value is passed through unchanged, and it is 0 on a NameNotFoundException.
     */
    private int Install(String installPkgName, int index) {
        int retVal = 0;
        try {
            // When personaManager is null the non-secure list step is skipped, but the install is
            // still attempted.
            if (personaManager != null) {
                personaManager.addPackageToNonSecureAppList(installPkgName);
            }
            retVal = packageManager.installExistingPackageAsUser(installPkgName,
                    UserHandle.myUserId());

        } catch (PackageManager.NameNotFoundException e1) {
            e1.printStackTrace();
        }

        KnoxLog.d("installApplications retVal : " + retVal);

        return retVal;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long row) {
        KnoxLog.d("onItemClick position : " + position);
        // Changes the clicked row's check state in the adapter, then redraws and refreshes the
        // count or the OK button to match the layout.
        mAdapter2.setCheckBox(position);
        mAdapter2.notifyDataSetChanged();

        if (isFolderContainer)
            refreshNumberOfSelected();
        else
            refreshOKButton();
    }

    private List<String> readEnterpriseXML() {

        // Returns an empty list when persona info is missing, so callers can copy or iterate it
        // without a null check.
        return pInfo == null ? new ArrayList<String>()
                : pInfo.getInstalledPkgList();
    }

    /**
     * Returns false unless the enterprise manager and the container manager for this user both
     * exist and the container's policy allows moving apps into it.
     */
    private boolean checkStatus() {
        boolean status = false;
        EnterpriseKnoxManager mEkm = EnterpriseKnoxManager.getInstance();
        if (mEkm != null) {
            KnoxContainerManager containerMgr = mEkm.getKnoxContainerManager(this, UserHandle.myUserId());
            if (containerMgr != null) {
                RCPPolicy rcpPolicy = containerMgr.getRCPPolicy();
                status = rcpPolicy.isMoveAppsToContainerAllowed();
            }
        }
        return status;
    }

    private boolean isOnlyForOwner(String packageName) {
        boolean retVal = false;
        try {
            // Reads metadata of the owner (user 0) copy. Any exception, for example a package
            // unknown to the owner, returns false and keeps the app.
            ApplicationInfo ai = packageManager.getApplicationInfoAsUser(packageName, PackageManager.GET_META_DATA, 0);
            final Bundle b = ai.metaData;
            // A missing metadata bundle or a missing key counts as false.
            final boolean isOnlyForOwner = b != null
                    ? b.getBoolean("com.samsung.android.multiuser.install_only_owner", false) : false;
            KnoxLog.d("packageName : " + packageName + ", isOnlyForOwner : " + isOnlyForOwner);
            if (b != null && isOnlyForOwner == true) {
                Log.d("ContainerAgent2", "isOnlyForOwner() true - " + packageName);
                retVal = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return retVal;
    }

    /**
     * One list row: a single launcher activity of an owner app.
     */
    static class SelectableAppInfo {
        String packageName;
        CharSequence appName;
        CharSequence activityName;
        Drawable icon;
        /**
         * Null for the first sorted row of a package; for every later row of that package it
         * points to that first row.
         */
        SelectableAppInfo masterEntry;
        /**
         * Readable code size with a KB or MB unit; null until the size callback runs.
         */
        String storage;

        public String toString() {
            return packageName + ": appName=" + appName + "; activityName=" + activityName
                    + "; icon=" + icon + "; masterEntry=" + masterEntry;
        }
    }

    /**
     * Orders rows by label using lower-case strings from the default locale; equal labels compare
     * as 0.
     */
    private static class AppLabelComparator implements Comparator<SelectableAppInfo> {
        public int compare(SelectableAppInfo lhs, SelectableAppInfo rhs) {
            final String lhsLabel = lhs.appName.toString();
            final String rhsLabel = rhs.appName.toString();
            return lhsLabel.toLowerCase().compareTo(rhsLabel.toLowerCase());
        }
    }
}
