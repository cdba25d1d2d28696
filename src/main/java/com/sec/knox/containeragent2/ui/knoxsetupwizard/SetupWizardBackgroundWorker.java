/*
 * Finishes setup of a newly created container user: it installs the configured apps, sets the
 * wallpaper, disables listed components and copies shared system settings, then marks setup
 * complete and leaves. onCreate records the persona manager and user id, locks the status bar and
 * starts InitialiseTask. The task posts MSG_INITIALISE_START to initialiseHandler on the main
 * thread, which shows a progress dialog and takes a wake lock, and does the slow work off the main
 * thread. onPostExecute posts MSG_INITIALISE_COMPLETE, whose handler writes policies and settings,
 * may restore migrated preferences or start a restore activity, and calls setupComplete.
 * setupComplete disables this activity, finishes it and kills its own process.
 */
package com.sec.knox.containeragent2.ui.knoxsetupwizard;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManagerNative;
import android.app.ProgressDialog;
import android.app.StatusBarManager;
import android.app.UserSwitchObserver;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.PersonaEvent;
import android.content.pm.PersonaInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IRemoteCallback;
import android.os.Message;
import android.os.PersonaManager;
import android.os.PersonaPolicyManager;
import android.os.PersonaStateManager;
import android.os.PowerManager;
import android.os.RemoteException;
import android.os.SystemProperties;
import android.os.UserHandle;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Log;
import android.view.ContextThemeWrapper;

import com.sec.enterprise.knox.container.KnoxConfigurationType;
import com.sec.enterprise.knox.container.KnoxContainerManager;
import com.sec.knox.container.ContainerCreationParams;
import com.sec.knox.containeragent2.KnoxLog;
import com.sec.knox.containeragent2.R;
import com.sec.knox.containeragent2.ui.bnr.BNRKnoxRestoreActivity;
import com.sec.knox.containeragent2.ui.settings.KnoxSettingsConfig;
import com.sec.knox.containeragent2.ui.settings.Utils;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Class will disable Excluded Components and
 * installs the Application List in the setup wizard flow
 *
 */
public class SetupWizardBackgroundWorker extends Activity {

    /**
     * Message codes for initialiseHandler. The background task posts START before its work and
     * onPostExecute posts COMPLETE after it. The handler also has a case for the bare value 3,
     * which setupComplete sends for migrated personas.
     */
    private static final int MSG_INITIALISE_START = 1;
    private static final int MSG_INITIALISE_COMPLETE = 2;

    /**
     * Application context, set in onCreate only after the TASK_DONE check passes. setWallpaper and
     * the handler get system services and content resolvers through it.
     */
    private Context mContext = null;
    private PersonaManager mPersona = null;
    private PersonaPolicyManager personaPolicy = null;
    /**
     * Foreground user id from ActivityManager.getCurrentUser(), which can differ from
     * UserHandle.myUserId() used elsewhere. setWallpaper reassigns it, and onDestroy and the
     * policy calls read it.
     */
    private int personaId = 0;
    /**
     * Set when setWallpaper throws. The user switch observer then calls setWallpaper again when
     * the user this process runs as comes to the foreground.
     */
    private boolean mRetrySetWallPaper = false;
    private ProgressDialog progressDialog = null;
    /**
     * Static flag that keeps the setup-complete broadcast to one send for the life of the process.
     */
    private static boolean SHORTCUT_INIT = false;
    private static boolean TASK_DONE = false;
    /**
     * Set by onDestroy only after it has dismissed the dialog without error, so the handler does
     * not dismiss a dialog of a destroyed activity again.
     */
    private boolean mIsDestroyed = false;
    /**
     * Read from the creation params only for user-managed configuration types. The COMPLETE
     * handler starts the restore activity when this is set and the persona is user managed.
     */
    private boolean mStartRestore = false;
    /**
     * Opened by restorePrevSharePrefKnox and closed in its finally block.
     */
    private InputStream mInPutStream = null;
    // Preferences used in the migration flow
    SharedPreferences pref_Knox_1;
    /**
     * Listener for user switch events.
     */
    UserSwitchObserver mSwitchObserver = new UserSwitchObserver() {
        // Nothing is done before a switch. The wallpaper retry waits for the completed switch.
        @Override
        public void onUserSwitching(int newUserId, IRemoteCallback reply) throws RemoteException {

        }

        @Override
        public void onUserSwitchComplete(int newUserId) throws RemoteException {
            // The check on UserHandle.myUserId() makes the retry happen only when the foreground
            // user is the one this process runs as, because the wallpaper is set through this
            // process's context.
            if (mRetrySetWallPaper && UserHandle.myUserId() == newUserId) {
                setWallpaper();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        KnoxLog.i("ContainerAgent2", "onCreate");
        // TASK_DONE is static, so it lasts only as long as the process. setupComplete sets it just
        // before finishing and killing the process, so it only turns away a relaunch that reaches
        // the same process before that process dies. A rejected onCreate sets only the two fields
        // that onDestroy reads.
        mPersona = (PersonaManager) getSystemService("persona");
        personaId = ActivityManager.getCurrentUser();
        if (TASK_DONE) {
            KnoxLog.i("ContainerAgent2", "Task already done. Rejecting...");
            return;
        } else {
            // Status bar expansion and recents stay disabled until setupComplete calls
            // lockStatusBar(false).
            lockStatusBar(true);
            mContext = getApplicationContext();
            ContainerCreationParams params = null;
            // Both lookups use the process's own user. Only when both results are non-null and the
            // type is user managed are the backup PIN and the restore choice read.
            KnoxConfigurationType typeObj =
                    KnoxContainerManager.getConfigurationType(UserHandle.myUserId());
            params = KnoxContainerManager.getContainerCreationParams(UserHandle.myUserId());
            if (params != null && typeObj != null) {
                if (typeObj.isUserManaged()) {
                    Utils.savePreference(this, "BACKUP_PIN", "key",
                            params.getBackupPin());
                    mStartRestore = params.getRestoreSelection();
                    KnoxLog.i("ContainerAgent2",
                            "Current restore selection is : " + mStartRestore);
                }
            }
            // The restore menu preference is turned off on every run that passes the TASK_DONE
            // check.
            Utils.savePreference(this, "SHOW_RESTORE_MENU", "key", false);

            //APP data transfer feature. Get existing shared preferences object.
            if (params != null) {
                if (params.getIsMigrationFlow()) {
                    KnoxLog.i("ContainerAgent2", "CA2 This is migration flow ");
                    // pref_Knox_1 is only assigned in the migration flow. The COMPLETE handler
                    // reads it only under the same getIsMigrationFlow check.
                    pref_Knox_1 = getPreferences(Context.MODE_PRIVATE);
                }
            }
            // Called on the main thread before the task starts, so the icon change does not wait
            // for the installs.
            setKnoxSettingsIcon();
            SetupWizardBackgroundWorker.InitialiseTask initialiseTask = new InitialiseTask(this);
            // The task runs installs, component disabling and settings copy off the main thread.
            // Its start and end reach the UI through initialiseHandler.
            initialiseTask.execute(null, null, null);
        }
    }

    @Override
    protected void onResume() {
        KnoxLog.i("ContainerAgent2", "onResume");
        super.onResume();
        // Registration happens on each resume so the wallpaper retry can run on a later switch. A
        // RemoteException is only printed.
        try {
            ActivityManagerNative.getDefault().registerUserSwitchObserver(mSwitchObserver, "ContainerAgent2");
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Disables one of two settings activities in this package. It disables KnoxSettingsActivity2
     * when the persona of the process's user is named "KNOX", and KnoxSettingsActivity otherwise,
     * including when there is no persona info. DONT_KILL_APP keeps the running process alive, and
     * any failure is printed and ignored.
     */
    private void setKnoxSettingsIcon() {
        final int personaID = UserHandle.myUserId();
        final PersonaInfo personaInfo = mPersona.getPersonaInfo(personaID);

        final PackageManager packageManager = getPackageManager();
        ComponentName cn = null;
        if (personaInfo != null && personaInfo.name.equals("KNOX")) {
            cn = new ComponentName("com.sec.knox.containeragent2",
                    "com.sec.knox.containeragent2.ui.settings.KnoxSettingsActivity2");
        } else {
            cn = new ComponentName("com.sec.knox.containeragent2",
                    "com.sec.knox.containeragent2.ui.settings.KnoxSettingsActivity");
        }

        if (cn != null) {
            try {
                KnoxLog.i("ContainerAgent2", "disable useless icon componenet");
                packageManager.setComponentEnabledSetting(cn, PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                        PackageManager.DONT_KILL_APP);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onDestroy() {
        KnoxLog.d("ContainerAgent2", "onDestroy");
        // personaId is the foreground user from onCreate. For a migrated persona the dialog is
        // left to handler case 3.
        if (!mPersona.getPersonaInfo(personaId).isMigratedPersona()) {
            if (progressDialog != null && progressDialog.isShowing()) {
                try {
                    // mIsDestroyed is set after dismiss returns, so a dismiss that throws
                    // IllegalArgumentException leaves it false.
                    progressDialog.dismiss();
                    mIsDestroyed = true;
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                }
            }
        }
        super.onDestroy();
    }

    /**
     * Receives the install list just before installApplications. Its body is empty, so the list
     * passes unchanged.
     */
    void addMandatoryPackages(List<String> packageList) {
    }

    /**
     * Runs on the InitialiseTask thread and does nothing if personaId has no persona. The list
     * comes from the user's configuration type, or else from getDefaultConfigurationTypes. For the
     * default list, each entry whose isUserManaged matches the user's type overwrites packageList,
     * so the last match wins. For example, with defaults [A(false), B(true), C(false)] and a type
     * that is not user managed, C's list is used. If typeObj is null, packageList stays null when
     * it reaches installApplications. setWallpaper follows the install.
     */
    public void installExistingApps() {
        if (mPersona.exists(personaId)) {
            final boolean isEngBuild = "eng".equals(SystemProperties.get("ro.build.type"));
            List<String> packageList = null;
            KnoxConfigurationType typeObj =
                    KnoxContainerManager.getConfigurationType(UserHandle.myUserId());
            if (typeObj != null && typeObj.getAppInstallationList() != null) {
                packageList = typeObj.getAppInstallationList();
                KnoxLog.d("ContainerAgent2", "applist : " + packageList);
            } else {
                // Set default installation list
                KnoxLog.d("ContainerAgent2", "installExistingApps() from default type list");
                List<KnoxConfigurationType> defaultList =
                        KnoxContainerManager.getDefaultConfigurationTypes();
                if (typeObj != null && defaultList != null) {
                    for (KnoxConfigurationType defaultType : defaultList) {
                        if (typeObj.isUserManaged() == defaultType.isUserManaged()) {
                            packageList = defaultType.getAppInstallationList();
                        }
                    }
                }
            }
            // On eng builds one extra package is appended to the list in place before
            // installation.
            if (isEngBuild && packageList != null) {
                packageList.add("com.sec.keystringscreen");
                KnoxLog.d("ContainerAgent2", "BUILE_TYPE ENG IS :" + isEngBuild);
            }

            addMandatoryPackages(packageList);
            mPersona.installApplications(personaId, packageList);
            setWallpaper();
        }
    }

    /**
     * Disables one component with DONT_KILL_APP. An IllegalArgumentException, which is thrown when
     * the component is not present, is logged as not installed. Other exceptions propagate to
     * doInBackground.
     */
    private void disableComponent(String pkgName, String compName) {
        PackageManager pm = getApplicationContext().getPackageManager();
        try {
            ComponentName cn = new ComponentName(pkgName, compName);
            pm.setComponentEnabledSetting(cn, PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                    PackageManager.DONT_KILL_APP);
        } catch (IllegalArgumentException e) {
            Log.d("ContainerAgent2", "pkg :" + pkgName + ", component :" + compName + " is not installed.");
        }
    }

    /**
     * Passes flags 0, not the DONT_KILL_APP used elsewhere, so the platform may stop the package's
     * running processes. An IllegalArgumentException is printed and ignored.
     */
    private void disablePackage(String pkgName) {
        PackageManager packageManager = getApplicationContext().getPackageManager();
        try {
            packageManager.setApplicationEnabledSetting(pkgName,
                    PackageManager.COMPONENT_ENABLED_STATE_DISABLED, 0);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    /**
     * Called from the background task and from the user switch observer. In the migration flow,
     * when knox_1_wallpaper.jpg exists in the files dir, a resized copy becomes the type object's
     * custom wallpaper. The type's custom path, if any, is then streamed to WallpaperManager. Any
     * exception along the way, such as a missing file, sets mRetrySetWallPaper.
     */
    private void setWallpaper() {
        try {
            KnoxConfigurationType typeObj =
                    KnoxContainerManager.getConfigurationType(UserHandle.myUserId());
            String wallPaperPath = null;
            ContainerCreationParams params =
                    KnoxContainerManager.getContainerCreationParams(UserHandle.myUserId());
            if (params != null && params.getIsMigrationFlow()) { // set custom image for migration
                KnoxLog.d("ContainerAgent2", "Migration wallpaper image path");
                String knox_1_wallPaperPath =
                        getFilesDir().getAbsolutePath() + File.separator + "knox_1_wallpaper.jpg";
                if (typeObj != null) {
                    if (new File(knox_1_wallPaperPath).exists()) {
                        String new_file = resizeMigrationImage(knox_1_wallPaperPath);
                        // A null path means resizing failed, and the type's existing custom
                        // wallpaper stays in use.
                        if (new_file != null)
                            typeObj.setCustomHomeScreenWallpaper(new_file);
                    }
                }
            }
            if (typeObj != null && typeObj.getCustomHomeScreenWallpaper() != null) {
                // The transparency setting is written before the file is opened, so it stays set
                // even if loading the image fails.
                Settings.System.putInt(getContentResolver(), "android.wallpaper.settings_systemui_transparency", 1);
                wallPaperPath = typeObj.getCustomHomeScreenWallpaper();
                // mPersona and personaId are refreshed here and are shared with onDestroy and the
                // handler.
                mPersona = (PersonaManager) getSystemService("persona");
                personaId = ActivityManager.getCurrentUser();
                if (mPersona != null
                        && "KNOX II"
                                .equals((mPersona.getPersonaInfo(personaId)).name)) {
                    // For a persona named "KNOX II" of type "knox-b2b", a path containing the
                    // default CustomHomeWallpaper resource is replaced by knox_bg_02.jpg. Any
                    // other custom path is kept.
                    if ("knox-b2b".equals(mPersona.getPersonaType(personaId))
                            && wallPaperPath
                                    .contains("system/container/resources/CustomHomeWallpaper")) {
                        wallPaperPath = "system/container/resources/knox_bg_02.jpg";
                        KnoxLog.d("ContainerAgent2", "wallpaper image path : knox II");
                    }
                }

                KnoxLog.d("ContainerAgent2", "wallpaper image path : " + wallPaperPath);
                // An empty path skips the wallpaper. A missing file makes FileInputStream throw
                // into the catch below, which sets the retry flag.
                if (!wallPaperPath.equals("")) {
                    InputStream is = null;
                    is = new BufferedInputStream(new FileInputStream(new File(wallPaperPath)));
                    if (is != null) {
                        WallpaperManager wm =
                                (WallpaperManager) mContext.getSystemService(Context.WALLPAPER_SERVICE);
                        try {
                            // The finally block closes the stream even when setStream throws. The
                            // exception then still reaches the outer catch.
                            wm.setStream(is);
                        } finally {
                            is.close();
                        }
                    }
                }
            }

        } catch (Exception e) {
            mRetrySetWallPaper = true;
            KnoxLog.e("ContainerAgent2", Log.getStackTraceString(e));
        }
    }

    /**
     * Scales the migrated image into a bitmap of WallpaperManager's desired minimum size.
     * ScaleToFit.CENTER keeps the aspect ratio and centres it. For example, a 1000x500 image into
     * 1440x1280 uses scale min(1.44, 2.56) = 1.44, giving 1440x720 drawn 280 pixels from the top.
     * The result is written as JPEG at quality 100 to migrated_wallpaper.jpg, and its path is
     * returned. On FileNotFoundException or IOException it returns null.
     */
    private String resizeMigrationImage(String knox_1_wallPaperPath) {
        WallpaperManager wm = (WallpaperManager) getSystemService(Context.WALLPAPER_SERVICE);
        Bitmap originalImage;
        try {
            originalImage = MediaStore.Images.Media.getBitmap(this.getContentResolver(),
                    Uri.fromFile(new File(knox_1_wallPaperPath)));
            int width = wm.getDesiredMinimumWidth();
            int height = wm.getDesiredMinimumHeight();
            RectF dstMatrix = new RectF(0, 0, wm.getDesiredMinimumWidth(),
                    wm.getDesiredMinimumHeight());
            RectF defMatrix =
                    new RectF(0, 0, originalImage.getWidth(), originalImage.getHeight());
            // A non-positive desired size makes createBitmap throw IllegalArgumentException. That
            // exception is not caught here and reaches setWallpaper's catch.
            Bitmap background = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(background);
            Matrix transformation = new Matrix();
            transformation.setRectToRect(defMatrix, dstMatrix, Matrix.ScaleToFit.CENTER);
            Paint paint = new Paint();
            paint.setFilterBitmap(true);
            canvas.drawBitmap(originalImage, transformation, paint);
            File migWallPaper = new File(getFilesDir(), "migrated_wallpaper.jpg");
            // createNewFile does nothing if the file already exists, and the FileOutputStream
            // below truncates it anyway.
            migWallPaper.createNewFile();
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            // The whole JPEG is built in memory first, so a compression step cannot leave a
            // half-written file.
            background.compress(Bitmap.CompressFormat.JPEG, 100, bos);
            byte[] bitmapdata = bos.toByteArray();
            FileOutputStream fos = new FileOutputStream(migWallPaper);
            try {
                fos.write(bitmapdata);
                fos.flush();
            } finally {
                fos.close();
            }
            return migWallPaper.getAbsolutePath();
        } catch (FileNotFoundException e) {
            KnoxLog.d("ContainerAgent2", "resizeMigrationImage FileNotFoundException");
            e.printStackTrace();
        } catch (IOException e) {
            KnoxLog.d("ContainerAgent2", "resizeMigrationImage IOException");
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Work done off the main thread during setup. It only uses the START and COMPLETE messages to
     * touch the UI.
     */
    private class InitialiseTask extends AsyncTask<String, String, String> {

        /**
         * The activity passed in by onCreate. Inside the task it shadows the outer application
         * context field.
         */
        private Context mContext = null;

        public InitialiseTask(Context context) {
            this.mContext = context;
        }

        @Override
        protected String doInBackground(String... params) {
            KnoxLog.d("ContainerAgent2", "Do In Background...");
            // Sent from the background thread, so the dialog can appear after the installs have
            // already begun.
            initialiseHandler.sendEmptyMessage(MSG_INITIALISE_START);
            installExistingApps();

            // Each excluded entry holds a package name at index 0 and a class name at index 1.
            for (int i = 0; i < KnoxSettingsConfig.excludedComponents.length; i++) {
                disableComponent(KnoxSettingsConfig.excludedComponents[i][0],
                        KnoxSettingsConfig.excludedComponents[i][1]);
            }

            // The SMS shortcut package is disabled only when the device is neither voice capable
            // nor SMS capable.
            if (!Utils.isVoiceCapable(SetupWizardBackgroundWorker.this) &&
                    !Utils.isSMSCapable(SetupWizardBackgroundWorker.this))
                disablePackage("com.sec.knox.shortcutsms");

            // Copies the shared settings from user 0 into the process's own user.
            settingsSync(0, UserHandle.myUserId());
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            KnoxLog.d("ContainerAgent2", "Do PostExecute...");
            super.onPostExecute(result);
            // Posted on the main thread after doInBackground returns. It is queued behind START,
            // so the dialog and wake lock exist when COMPLETE runs.
            initialiseHandler.sendEmptyMessage(MSG_INITIALISE_COMPLETE);
        }

        /**
         * Copies each key that PersonaPolicyManager.getKnoxKeys puts in the set from oldUserId's
         * system settings to personaId's. A failure on one key is logged, and the loop goes on
         * with the rest. Afterwards the target user's wallpaper transparency setting is set to 1.
         * An empty key set copies nothing but still writes that setting.
         */
        private void settingsSync(int oldUserId, int personaId) {
            final HashSet<String> SHARE_WITH_KNOX = new HashSet<String>();
            PersonaPolicyManager.getKnoxKeys(SHARE_WITH_KNOX);

            KnoxLog.d("ContainerAgent2", "****************************************");
            KnoxLog.d("ContainerAgent2", "PersonaSettings value Sycronize Start");
            if (SHARE_WITH_KNOX != null) {
                for (String name : SHARE_WITH_KNOX) {
                    try {
                        String value = Settings.System.getStringForUser(
                                mContext.getContentResolver(),
                                name, oldUserId);
                        KnoxLog.d("ContainerAgent2", "** PersonaSettings value Sycronize [" + name
                                + "] : " + value + " from " + oldUserId + " to " + personaId);
                        Settings.System.putStringForUser(mContext.getContentResolver(),
                                name, value, personaId);
                    } catch (Exception e) {
                        Log.d("ContainerAgent2", "** PersonaSettings value Sycronize failed [" + name
                                + "] from " + oldUserId + " to " + personaId, e);
                    }
                }
                Settings.System.putIntForUser(mContext.getContentResolver(),
                        "android.wallpaper.settings_systemui_transparency", 1, personaId);
            }
            KnoxLog.d("ContainerAgent2", "PersonaSettings value Sycronize End");
            KnoxLog.d("ContainerAgent2", "****************************************");
        }

    }

    /**
     * Created as a field of the activity, so it runs on the main thread. wakeLock is a field of
     * the handler so that a later message can release the lock that START acquired.
     */
    private Handler initialiseHandler = new Handler() {
        private PowerManager.WakeLock wakeLock = null;

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_INITIALISE_START:
                    PowerManager pm = (PowerManager) mContext.getSystemService(POWER_SERVICE);
                    // SCREEN_DIM_WAKE_LOCK keeps the screen on, dimmed, during the installs.
                    wakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "My wakelook");
                    wakeLock.acquire();
                    // The dialog cannot be cancelled and has no title, so the user waits until
                    // COMPLETE or case 3 dismisses it.
                    progressDialog = new ProgressDialog(new ContextThemeWrapper(SetupWizardBackgroundWorker.this,
                                    android.R.style.Theme_DeviceDefault));
                    progressDialog.setTitle(null);
                    progressDialog.setMessage(getResources().getString(R.string.please_wait));
                    progressDialog.setCancelable(false);
                    progressDialog.show();
                    break;

                case MSG_INITIALISE_COMPLETE:
                    // The policy manager is kept in personaPolicy, because onCallBack uses it
                    // during the preference restore below.
                    personaPolicy =
                            (PersonaPolicyManager) mPersona.getPersonaService("persona_policy");
                    if (personaPolicy != null)
                        personaPolicy.setPasswordLockPolicy(personaId, true);

                    //Vital data transfer feature for migrated persona
                    ContainerCreationParams params =
                            KnoxContainerManager.getContainerCreationParams(UserHandle.myUserId());
                    if (params != null) {
                        if (params.getIsMigrationFlow()) {
                            Log.d("ContainerAgent2", "Shared Value set");
                            // The "knox_pref" marker is committed before the restore runs, so the
                            // restore is tried once per preference file. For example, on a second
                            // run the marker reads "ValueSet" and restorePrevSharePrefKnox is
                            // skipped even if the first attempt threw.
                            if (pref_Knox_1.getString("knox_pref", null) == null) {
                                SharedPreferences.Editor edit = pref_Knox_1.edit();
                                edit.putString("knox_pref", "ValueSet");
                                edit.commit();
                                Log.d("ContainerAgent2", "Shared commit");
                                restorePrevSharePrefKnox();
                            }
                        }
                    }
                    // Marks user setup complete in secure settings before the remaining lockscreen
                    // and broadcast steps.
                    Settings.Secure.putInt(getContentResolver(),
                            Settings.Secure.USER_SETUP_COMPLETE, 1);

                    // Set the default multi lockscreen mode option on the
                    // Lockscreen/Security menu
                    // in the settings page of the container
                    String multi_lockscreen_mode = Settings.System.getString(
                            mContext.getContentResolver(),
                            "lock_screen_option_category");
                    // The lockscreen option category is forced to the multiple widget category,
                    // and kg_multiple_lockscreen is set to 1.
                    Settings.System.putString(mContext.getContentResolver(),
                            "lock_screen_option_category", "multiple_widget_category");
                    multi_lockscreen_mode = Settings.System.getString(
                            mContext.getContentResolver(),
                            "lock_screen_option_category");
                    Settings.System.putInt(getContentResolver(), "kg_multiple_lockscreen", 1);

                    PersonaInfo personaInfo = ((PersonaManager) getApplicationContext().
                            getSystemService("persona")).getPersonaInfo(UserHandle.myUserId());
                    // Non-migrated personas release the dialog and wake lock here. Migrated ones
                    // leave them to case 3, which setupComplete posts.
                    if (!personaInfo.isMigratedPersona()) {
                        if (progressDialog != null) {
                            if (progressDialog.isShowing() && !mIsDestroyed) {
                                try {
                                    progressDialog.dismiss();
                                } catch (IllegalArgumentException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                        wakeLock.release();
                    }
                    KnoxLog.i("ContainerAgent2", "broadcasting com.sec.knox.bridge.receiver.SHOW_NOTIFICATION");
                    Intent intent = new Intent();
                    intent.setAction("com.sec.knox.bridge.receiver.SHOW_NOTIFICATION");
                    // FLAG_INCLUDE_STOPPED_PACKAGES lets receivers in packages that have never
                    // run, or were force-stopped, get the broadcast.
                    intent.setFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
                    sendBroadcast(intent);
                    // Start the restore activity if restore was selected
                    if (personaInfo.isUserManaged && mStartRestore) {
                        Intent restoreIntent =
                                new Intent(mContext, BNRKnoxRestoreActivity.class);
                        restoreIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(restoreIntent);
                    }
                    // setupComplete finishes this activity and kills the process.
                    setupComplete();
                    break;

                // The dialog and wake lock clean-up for migrated personas, matching the
                // non-migrated branch of COMPLETE.
                case 3:
                    if (progressDialog != null) {
                        if (progressDialog.isShowing() && !mIsDestroyed) {
                            try {
                                progressDialog.dismiss();
                            } catch (IllegalArgumentException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    wakeLock.release();
                    break;
            }
        }
    };

    /**
     * StatusBarManager.disable replaces the whole set of disabled features. Passing false sends 0
     * and so turns all of them back on, not just expand and recents.
     */
    private void lockStatusBar(boolean lock) {
        StatusBarManager mStatusBarManager =
                (StatusBarManager) getSystemService(Context.STATUS_BAR_SERVICE);
        if (mStatusBarManager == null) {
            KnoxLog.i("ContainerAgent2", "Cloud not get status bar manager");
        } else {
            int newFlags = 0;

            if (lock) {
                newFlags |= StatusBarManager.DISABLE_EXPAND;
                newFlags |= StatusBarManager.DISABLE_RECENT;
            }
            mStatusBarManager.disable(newFlags);
        }
    }

    /**
     * Ends setup in a fixed order: post PersonaEvent(2) to the persona state manager, unlock the
     * status bar, send the setup-complete broadcast once per process, and queue message 3 for
     * migrated personas. It then disables this activity, goes home or switches to user 0, sets
     * TASK_DONE, finishes and kills the process.
     */
    private void setupComplete() {
        PersonaStateManager personaService =
                (PersonaStateManager) mPersona.getPersonaService("persona_state_manager");
        try {
            if (personaService != null) {
                personaService.postEvent(UserHandle.myUserId(),
                        new PersonaEvent(2));
            } else {
                KnoxLog.i("ContainerAgent2", "screenTurnedOff() personaStateManagerService is null!");
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        lockStatusBar(false);
        if (!SHORTCUT_INIT) {
            SHORTCUT_INIT = true;
            try {
                //creating shortcut once the setup is completed
                sendBroadcast(new Intent("com.sec.knox.SETUP_COMPLETE"));
                Log.d("ContainerAgent2", "send setup complete");
            } catch (Exception e) {
                e.printStackTrace();
            }
            if ("KDI".equals("OPEN")) {
                disableComponent("com.sec.knox.shortcutsms",
                        "com.sec.knox.shortcutsms.MainActivity");
            }
        } else {
            KnoxLog.d("ContainerAgent2", "shortcut already created");
        }
        if (mPersona.getPersonaInfo(personaId).isMigratedPersona()) {
            // Message 3 goes to the handler's dialog and wake lock case.
            initialiseHandler.sendEmptyMessage(3);
        }
        PackageManager packageManager = getPackageManager();
        ComponentName name = new ComponentName(this, SetupWizardBackgroundWorker.class);
        try {
            KnoxLog.i("ContainerAgent2", "persona ID : " + personaId);
            // Disabling this activity for this user keeps the wizard from launching again in that
            // user. DONT_KILL_APP keeps the package running until the explicit kill below.
            packageManager.setComponentEnabledSetting(name,
                    PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                    PackageManager.DONT_KILL_APP);
        } catch (Exception e) {
            KnoxLog.i("ContainerAgent2", "handleMessage() DISMISS", e);
        }
        // A persona that is not a lightweight container gets a new-task home intent. A lightweight
        // one switches back to persona 0 instead.
        if (!mPersona.getPersonaInfo(UserHandle.myUserId()).isLightWeightContainer) {
            Log.d("ContainerAgent2", " launch home for non-LWC");
            Intent intent =
                    new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        } else {
            Log.d("ContainerAgent2", " switching back to owner for LWC");
            mPersona.switchPersona(0);
        }
        // TASK_DONE is set before finish() and the kill, so an onCreate that reaches this process
        // in between is rejected.
        TASK_DONE = true;
        finish();
        killWizardProcess();
    }

    /**
     * Kills the process this activity runs in. Nothing still queued on its main thread runs after
     * this.
     */
    private void killWizardProcess() {
        KnoxLog.d("ContainerAgent2", "KillWizardProcess");
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    /**
     * Called from the COMPLETE handler in the migration flow. It parses
     * container_agent_1_shared_prefs.xml from the files dir with a SAX reader that has external
     * general and parameter entities turned off, and passes the events to an XMLParser built with
     * this activity. A missing file returns early. Any other exception is logged, and the stream
     * is closed in finally.
     */
    public void restorePrevSharePrefKnox() {
        Log.d("ContainerAgent2", "restorePrevSharePrefKnox()");
        try {
            String sharedPrefsPath = getFilesDir().getAbsolutePath()
                    + File.separator + "container_agent_1_shared_prefs.xml";
            File oldSharePerf = new File(sharedPrefsPath);
            if (!oldSharePerf.exists()) {
                Log.d("ContainerAgent2", "restorePrevSharePrefKnox():File not exists!!!");
                return;
            } else
                Log.d("ContainerAgent2", "restorePrevSharePrefKnox():Parsing XML");
            {

                mInPutStream = new BufferedInputStream(new FileInputStream(oldSharePerf));

                // Initialise pull parser
                XmlPullParserFactory parserFactory = XmlPullParserFactory.newInstance();
                XmlPullParser xmlPullParser = parserFactory.newPullParser();

                //Initialise XML reader
                SAXParserFactory saxParserFactory = SAXParserFactory.newInstance();
                saxParserFactory.setNamespaceAware(true);
                SAXParser saxParser = saxParserFactory.newSAXParser();
                XMLReader xmlReader = saxParser.getXMLReader();
                // Do not resolve external entities
                xmlReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
                xmlReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                XMLParser xmlParser = new XMLParser(this);
                xmlReader.setContentHandler(xmlParser);


                if (mInPutStream != null) {
                    InputSource inputSource = new InputSource(mInPutStream);
                    xmlReader.parse(inputSource);
                }


            }
        } catch (Exception e) {
            Log.d("ContainerAgent2", "Exception_1");
            e.printStackTrace();
        } finally {
            if (mInPutStream != null) {
                try {
                    mInPutStream.close();
                } catch (IOException e) {
                    Log.d("ContainerAgent2", "IOException_2");
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Applies restored preferences to personaPolicy, which must already be set by the COMPLETE
     * handler. Each element is cast to CAPreferences. Four names are recognised; any value other
     * than "true" counts as false, and other names are ignored. For example, ("personal_events",
     * "true") calls setRCPDataPolicy("Calendar", "knox-import-data", "true"), and
     * ("quick_mode_change", "no") turns switch notifications off for the process's user.
     */
    public void onCallBack(ArrayList<Object> xmlResult) {

        for (int i = 0; i < xmlResult.size(); i++) {
            CAPreferences preferences = (CAPreferences) xmlResult.get(i);
            if (preferences.getCASharePerferenceName()
                    .equals("2way_bridge")) {
                if (preferences.getCASharePerferenceValue().equals("true")) {
                    personaPolicy.setRCPDataPolicy("Contacts", "knox-export-data", "true");
                } else
                    personaPolicy.setRCPDataPolicy("Contacts", "knox-export-data", "false");

            }
            if (preferences.getCASharePerferenceName()
                    .equals("personal_contacts")) {
                if (preferences.getCASharePerferenceValue().equals("true")) {
                    personaPolicy.setRCPDataPolicy("Contacts", "knox-import-data", "true");
                } else
                    personaPolicy.setRCPDataPolicy("Contacts", "knox-import-data", "false");

            }
            if (preferences.getCASharePerferenceName()
                    .equals("personal_events")) {
                if (preferences.getCASharePerferenceValue().equals("true")) {
                    personaPolicy.setRCPDataPolicy("Calendar", "knox-import-data", "true");
                } else
                    personaPolicy.setRCPDataPolicy("Calendar", "knox-import-data", "false");
            }
            if (preferences.getCASharePerferenceName()
                    .equals("quick_mode_change")) {
                if (preferences.getCASharePerferenceValue().equals("true")) {
                    personaPolicy.setSwitchNotifEnabled(UserHandle.myUserId(), true);
                } else
                    personaPolicy.setSwitchNotifEnabled(UserHandle.myUserId(), false);
            }
        }

    }


}
