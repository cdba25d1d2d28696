/*
 * Static helpers for the container settings screens: device and build checks read from system
 * properties, private preference reads and writes, container version and support-menu checks,
 * usage and survey logging, and the dialog shown before adding apps. The largest path is
 * changeLayout, which switches a container between type 1 (seamless) and type 2 (separate) by
 * enabling or disabling the wallpaper, widget, shortcut and launcher components and then
 * broadcasting the change to the owner user. The two directions share state through two private
 * files: going to type 2 writes "widgetList" and "launcher", and going back to type 1 reads them
 * to re-enable the same components. mDeviceType is a lazily filled cache shared by both isTablet
 * overloads.
 */
package com.sec.knox.containeragent2.ui.settings;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.WallpaperManager;
import android.app.enterprise.EnterpriseDeviceManager;
import android.app.enterprise.RestrictionPolicy;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.ComponentInfo;
import android.content.pm.IPackageDataObserver;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.pm.PersonaAttribute;
import android.content.pm.PersonaInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.UserInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PersonaManager;
import android.os.PersonaManager.KnoxContainerVersion;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.os.SystemProperties;
import android.os.UserHandle;
import android.os.UserManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;

import com.android.internal.appwidget.IAppWidgetService;
import com.samsung.android.feature.FloatingFeature;
import com.samsung.android.sdk.dualscreen.SDualScreen;
import com.samsung.android.sdk.dualscreen.SDualScreenActivity;
import com.sec.enterprise.knox.container.KnoxConfigurationType;
import com.sec.enterprise.knox.container.KnoxContainerManager;
import com.sec.knox.containeragent2.KnoxLog;
import com.sec.knox.containeragent2.R;
import com.sec.knox.containeragent2.knoxusage.KnoxUsageStore;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.List;
import java.util.Locale;

public class Utils {

    /**
     * Cache of the build characteristics property, filled by the first isTablet call that finds it
     * empty.
     */
    public static String mDeviceType;
    private static int initFlag = 0;
    private static boolean isKnoxVersionPostV24AndNewModel = false;
    /**
     * These four components are enabled for the seamless layout and disabled for the separate one
     * in changeLayout; the phone and message ones only when the device can make calls or send SMS.
     */
    private static final ComponentName componentNameIW = new ComponentName("com.android.systemui", "com.android.systemui.ImageWallpaper");
    private static final ComponentName componentNameGallery = new ComponentName("com.sec.android.gallery3d", "com.sec.android.gallery3d.app.Wallpaper");
    public static final ComponentName componentNamePhone = new ComponentName("com.sec.knox.shortcutsms", "com.sec.knox.shortcutsms.PhoneShortcut");
    public static final ComponentName componentNameMessage = new ComponentName("com.sec.knox.shortcutsms", "com.sec.knox.shortcutsms.SMSShortcut");
    /**
     * Set to true only while changeLayout runs its separate-layout branch, and cleared again at
     * the end of that branch.
     */
    public static boolean isDialogVisibleAndLayoutChangeRequested = false;

    /**
     * Read once when the class loads, so both insertLog overloads follow the feature state at that
     * moment, not later changes.
     */
    public static final boolean isSurveyModeEnabled = FloatingFeature.getInstance().getEnableStatus("SEC_FLOATING_FEATURE_CONTEXTSERVICE_ENABLE_SURVEY_MODE");

    /**
     * True only when the sales code equals the checked literal, the device is not a tablet, and
     * the default locale is exactly "en_US"; for example, a phone with locale "en_GB" returns
     * false.
     */
    public static boolean isVZWPhone(Context context) {
        boolean Vzw = false;

        String customerCode = Utils.readOMCSalesCode();

        if (customerCode != null && "VZW".equals(customerCode)) {
            String language = Locale.getDefault().toString(); // if VZW
            if (!Utils.isTablet()) { // if phone
                if (language.equals("en_US")) {
                    Vzw = true; // phone
                } else {
                    Vzw = false; // phone

                }
            } else {
                Vzw = false; // if tablet
            }
        }

        return Vzw;
    }

    /**
     * A non-empty cached value is tested directly; otherwise the property is read and stored, so
     * an empty property is read again on each call.
     */
    public static boolean isTablet() {
        boolean bResult = false;
        if (mDeviceType != null && mDeviceType.length() > 0) {
            bResult = mDeviceType.contains("tablet");
        } else {
            mDeviceType = SystemProperties.get("ro.build.characteristics");
            if (mDeviceType != null && mDeviceType.contains("tablet")) {
                bResult = true;
            }
        }
        return bResult;
    }

    /**
     * Same check as isTablet(); the context is not needed for it.
     */
    public static boolean isTablet(Context context) {
        return isTablet();
    }

    public static SharedPreferences getSharedPreferences(Context context, String name, int mode) {
        return context.getSharedPreferences(name, mode);
    }

    /**
     * commit writes synchronously and blocks until the value is stored, unlike apply.
     */
    public static void savePreference(Context context, String name, String key, boolean value) {
        SharedPreferences sp = getSharedPreferences(context, name, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean(key, value);
        editor.commit();
    }

    public static void savePreference(Context context, String name, String key, String value) {
        SharedPreferences sp = getSharedPreferences(context, name, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(key, value);
        editor.commit();
    }

    /**
     * Returns "" when the key has never been saved.
     */
    public static String loadPreferenceAsString(Context context, String name, String key) {
        SharedPreferences sp = getSharedPreferences(context, name, Context.MODE_PRIVATE);
        String value = sp.getString(key, "");
        return value;
    }

    public static boolean isVoiceCapable(Context context) {
        TelephonyManager phone = null;
        phone = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        return phone.isVoiceCapable();
    }

    public static boolean isSMSCapable(Context context) {
        TelephonyManager phone = null;
        phone = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        return phone.isSmsCapable();
    }

    /**
     * Diagonal size in inches by Pythagoras on the physical width and height: 1200 px at 400 dpi
     * is 3 in and 1600 px at 400 dpi is 4 in, giving sqrt(9 + 16) = 5.
     */
    public static double getDeviceInch(Context context) {
        DisplayMetrics dm = new DisplayMetrics();
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(dm);
        double x = Math.pow(dm.widthPixels / dm.xdpi, 2);
        double y = Math.pow(dm.heightPixels / dm.ydpi, 2);
        double screenInches = Math.sqrt(x + y);

        return screenInches;
    }

    /**
     * Only reads the stored version and never writes it; with nothing stored the default "default"
     * differs from any real firmware string, so the result is true.
     */
    public static boolean needMigration(Context mContext) {
        boolean result = false;
        String mFirmwareVersion = Utils.getDeviceFirmwareVersion();

        String mStoredVerion;

        SharedPreferences sp = Utils.getSharedPreferences(mContext, "FIRMWARE_VERSION", Context.MODE_PRIVATE);
        if (sp == null) {
            KnoxLog.i("version pref is null : u" + UserHandle.myUserId());
        } else {

            mStoredVerion = sp.getString("KEY_FIRMWARE_VERSION", "default");

            if (!mStoredVerion.equals(mFirmwareVersion)) {
                KnoxLog.i("version was changed");
                result = true;
            } else {
                KnoxLog.i("version is not changed");
            }
        }
        return result;
    }

    public static String getDeviceFirmwareVersion() {
        // Missing property yields "Unknown", which has no underscore and is returned unchanged.
        String pdaVersion = trimHiddenVersion(SystemProperties.get("ro.build.PDA", "Unknown"));
        KnoxLog.i("pdaVersion = " + pdaVersion);
        return pdaVersion;
    }

    /**
     * Keeps the text before the first underscore, e.g. "ABC123_XYZ_9" becomes "ABC123"; with no
     * underscore the input is returned as is.
     */
    private static String trimHiddenVersion(String mFirmwareVersion) {
        String trimFirmwareVersion = mFirmwareVersion;
        if (trimFirmwareVersion.indexOf('_') != -1) {
            trimFirmwareVersion = trimFirmwareVersion.substring(0, trimFirmwareVersion.indexOf('_'));
        }
        return trimFirmwareVersion;
    }
    public static boolean isKnoxVersionPostV24() {
        KnoxContainerVersion knoxContainerVersion = PersonaManager.getKnoxContainerVersion();
        // compareTo >= 0, so version 2.4.0 itself counts as post-2.4.
        return knoxContainerVersion.compareTo(KnoxContainerVersion.KNOX_CONTAINER_VERSION_2_4_0) >= 0;
    }

    /**
     * The support menu is shown only when the container has a changed name and the support app
     * advertises the feature flag.
     */
    public static boolean isMyKnoxSupportMenuAvailable(Context context, PersonaManager mPM, String MY_KNOX_PKG_NAME, String KNOX_FEATURE_SUPPORTED_KEY, int mCurrentUserId) {

        if (!isMyKnox(context, mPM, mCurrentUserId)) {
            return false;
        }
        return isKnoxSupportMenuAvailable(context, MY_KNOX_PKG_NAME, KNOX_FEATURE_SUPPORTED_KEY, mCurrentUserId);
    }

    /**
     * Requires container version 2.5.0 support, an installed and enabled package, and a true
     * meta-data boolean under the given key. A missing package logs and returns false; a package
     * with no meta-data bundle throws NullPointerException, which is caught, so the result also
     * stays false.
     */
    public static boolean isKnoxSupportMenuAvailable(Context context, String MY_KNOX_PKG_NAME, String KNOX_FEATURE_SUPPORTED_KEY, int mCurrentUserId) {
        boolean isSupportMenuAvailable = false;

        if (PersonaManager.isKnoxVersionSupported(KnoxContainerVersion.KNOX_CONTAINER_VERSION_2_5_0)) {
            try {
                ApplicationInfo supportAppInfo = context.getPackageManager().getApplicationInfo(MY_KNOX_PKG_NAME, PackageManager.GET_META_DATA);
                if (supportAppInfo != null && supportAppInfo.enabled) {
                    isSupportMenuAvailable = supportAppInfo.metaData.getBoolean(KNOX_FEATURE_SUPPORTED_KEY, false);
                } else {
                    KnoxLog.i("app has been disabled : " + MY_KNOX_PKG_NAME);
                }
            } catch (NameNotFoundException e) {
                KnoxLog.i("app doesn't exist : " + MY_KNOX_PKG_NAME);
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
        }
        return isSupportMenuAvailable;
    }

    /**
     * A container counts as this kind only when the persona manager returns a non-null changed
     * name for the user; null arguments give false.
     */
    public static boolean isMyKnox(Context context, PersonaManager mPM, int mCurrentUserId) {
        if (context != null && mPM != null) {
            String MyKnoxName = mPM.getKnoxNameChangedAsUser(mCurrentUserId);
            return MyKnoxName != null;
        } else {
            return false;
        }
    }

    public static boolean isDeviceA8() {
        boolean isA8 = false;
        String productName = SystemProperties.get("ro.product.name");
        // Substring match anywhere in the product name, so "a8xx" or "xa8" both count.
        if (productName.contains("a8")) {
            isA8 = true;
        }
        return isA8;
    }

    public static boolean isDualScreenFeatureEnabled() {
        SDualScreen sdual = new SDualScreen();
        return sdual.isFeatureEnabled(1);
    }

    /**
     * Rewrites the intent so the launched activity opens on the screen the given activity is
     * currently on, with launch mode 0.
     */
    public static void setDualScreenIntent(Activity activity, Intent intent) {
        SDualScreenActivity mDualScreenActivity = new SDualScreenActivity(activity);
        if (mDualScreenActivity != null) {
            SDualScreenActivity.DualScreen currScreen = mDualScreenActivity.getScreen();
            KnoxLog.d("currScreen : " + currScreen);
            int launchMode = 0;
            SDualScreenActivity.makeIntent(activity, intent, currScreen, launchMode);
        }
    }

    @SuppressLint("ServiceCast")
    public static void setWallpaper(int personaID, Context context) {

        InputStream wallpaperStream = null;
        int resid = 0;

        try {
            Resources apkRes = context.getPackageManager()
                    .getResourcesForApplicationAsUser("com.sec.knox.knoxsetupwizardclient", 0);

            // A null configuration type means nothing is changed, not even the transparency
            // setting.
            KnoxConfigurationType configurationType = KnoxContainerManager.getConfigurationType(UserHandle.myUserId());

            if (configurationType != null) {
                WallpaperManager wpManager = (WallpaperManager) context.getSystemService(Context.WALLPAPER_SERVICE);
                android.provider.Settings.System.putInt(context.getContentResolver(),
                        "android.wallpaper.settings_systemui_transparency", 0);
                String HomeWallpaperPath = configurationType.getCustomHomeScreenWallpaper();

                KnoxLog.d("ContainerAgent2", "wallpaper image path : " + HomeWallpaperPath);
                UserManager um = (UserManager) context.getSystemService(Context.USER_SERVICE);

                UserInfo ui = um.getUserInfo(personaID);

                // A null path, the bundled default path or any path containing the default file
                // name means the built-in drawable is used instead of a file.
                if ((HomeWallpaperPath == null)
                        || ("/system/container/resources/CustomHomeWallpaper-b2b.jpg".equals(HomeWallpaperPath) || (HomeWallpaperPath.contains("DefaultHomeWallpaper.jpeg")))) {

                    // The drawable depends on the user name: "KNOX" gets the first, "KNOX II" the
                    // second, and any other name leaves the wallpaper unchanged before returning.
                    if (ui != null && "KNOX".equals(ui.name)) {
                        resid = apkRes.getIdentifier("knox_bg_01", "drawable", "com.sec.knox.knoxsetupwizardclient");
                        wallpaperStream = apkRes.openRawResource(resid);
                        if (wallpaperStream != null) {
                            wpManager.setStream(wallpaperStream);
                        }
                        KnoxLog.d("ContainerAgent2", "knox_bg_01 wallpaper image path : " + HomeWallpaperPath);

                    } else if (ui != null && "KNOX II".equals(ui.name)) {
                        resid = apkRes.getIdentifier("knox_bg_02", "drawable", "com.sec.knox.knoxsetupwizardclient");
                        wallpaperStream = apkRes.openRawResource(resid);
                        if (wallpaperStream != null) {
                            wpManager.setStream(wallpaperStream);
                        }
                        KnoxLog.d("ContainerAgent2", "knox_bg_02 wallpaper image path : " + HomeWallpaperPath);
                    }


                    return;
                }
                // An empty custom path sets nothing.
                if (HomeWallpaperPath.equals("")) {
                    return;
                }
                InputStream bmpStream = new BufferedInputStream(new FileInputStream(new File(HomeWallpaperPath)));

                if (bmpStream != null) {
                    // Stored in wallpaperStream so the finally block closes the file stream.
                    wallpaperStream = bmpStream;
                    wpManager.setStream(bmpStream);
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (wallpaperStream != null) {
                try {
                    wallpaperStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * selected_value 0 converts to type 1 (seamless) and 1 converts to type 2 (separate). The
     * first test catches a request for the type the container already has: 1 with a lightweight
     * container, or 0 with a non-lightweight one. Any other value also lands here, because for it
     * one of the two tests always holds.
     */
    public static void changeLayout(Context context, PersonaInfo pInfo, int selected_value) {

        if ((pInfo.isLightWeightContainer == (selected_value == 1))
                || ((!pInfo.isLightWeightContainer) == (selected_value == 0))) {
            Log.d("ContainerAgent2", "Cannot change layout. Same type is selected.");
        } else {
            PackageManager pm = context.getPackageManager();
            PersonaManager mPersona = (PersonaManager) context.getSystemService("persona");

            if (selected_value == 0) { // seamless
                pm.setComponentEnabledSetting(componentNameIW, PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                        PackageManager.DONT_KILL_APP);
                toggleWidgetStatus(context, PackageManager.COMPONENT_ENABLED_STATE_ENABLED);
                pm.setComponentEnabledSetting(componentNameGallery, PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                        PackageManager.DONT_KILL_APP);
                try {
                    if (isVoiceCapable(context))
                        pm.setComponentEnabledSetting(componentNamePhone,
                                PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
                } catch (IllegalArgumentException e) {
                    Log.d("ContainerAgent2", "componentNamePhone: " + e);
                }
                try {
                    if (isSMSCapable(context))
                        pm.setComponentEnabledSetting(componentNameMessage,
                                PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
                } catch (IllegalArgumentException e) {
                    Log.d("ContainerAgent2", "componentNameMessage: " + e);
                }
                // Re-enables the widget app disabled by the separate branch.
                enablePackage(context, "com.sec.android.widgetapp.SPlannerAppWidget");

                // Reads back the launcher saved when the container was switched to separate; a
                // missing file, or the package "android", falls back to the default launcher
                // package.
                ComponentName ceaLauncherCN = getLauncherComponent(context);
                if ((ceaLauncherCN == null) || (ceaLauncherCN.getPackageName().compareTo("android") == 0)) {
                    enablePackage(context, "com.sec.android.app.launcher");
                } else {
                    enablePackage(context, ceaLauncherCN.getPackageName());
                }


                // The container type changes only after all components are enabled, then the owner
                // user is told through the broadcast.
                mPersona.convertContainerType(pInfo.id, 1);

                Intent intent = new Intent("com.sec.knox.action.KNOX_LAYOUT_CHANGED");
                intent.putExtra(Intent.EXTRA_USER_HANDLE, UserHandle.getCallingUserId());
                context.sendBroadcastAsUser(intent, new UserHandle(UserHandle.USER_OWNER));

                // The wallpaper is reapplied only when policy allows wallpaper changes; a missing
                // enterprise service skips this step.
                RestrictionPolicy rp = getRestrictionPolicy(context);
                if (rp != null) {
                    Log.d("ContainerAgent2", "isWallpaperChangeAllowed " + rp.isWallpaperChangeAllowed(false));
                    if (rp.isWallpaperChangeAllowed(false)) {
                        setWallpaper(UserHandle.myUserId(), context);
                    }
                }

            } else if (selected_value == 1) { // separate
                isDialogVisibleAndLayoutChangeRequested = true;
                // Must run before the components are disabled, since it writes the widgetList file
                // that toggleWidgetStatus reads here and that the seamless branch later reads to
                // re-enable the same list.
                saveAppWidgetProviderInfo(context);
                pm.setComponentEnabledSetting(componentNameIW, PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                        PackageManager.DONT_KILL_APP);
                toggleWidgetStatus(context, PackageManager.COMPONENT_ENABLED_STATE_DISABLED);
                pm.setComponentEnabledSetting(componentNameGallery, PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                        PackageManager.DONT_KILL_APP);
                try {
                    if (isVoiceCapable(context))
                        pm.setComponentEnabledSetting(componentNamePhone,
                                PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
                } catch (IllegalArgumentException e) {
                    Log.d("ContainerAgent2", "componentNamePhone: " + e);
                }
                try {
                    if (isSMSCapable(context))
                        pm.setComponentEnabledSetting(componentNameMessage,
                                PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
                } catch (IllegalArgumentException e) {
                    Log.d("ContainerAgent2", "componentNameMessage: " + e);
                }

                disablePackage(context, "com.sec.android.widgetapp.SPlannerAppWidget");
                // Resolves the current home activity and writes it to the launcher file so the
                // seamless branch can restore it.
                ComponentName launcherName = getLauncherComponentAndSaveToFile(context);
                String packageName;

                if ((launcherName == null) || (launcherName.getPackageName().compareTo("android") == 0)) {
                    packageName = "com.sec.android.app.launcher";
                } else {
                    packageName = launcherName.getPackageName();
                }

                disablePackage(context, packageName);
                // No-op observer: the result of clearing the launcher data is neither waited for
                // nor checked.
                IPackageDataObserver mPackageDataObserver = new IPackageDataObserver() {
                    @Override
                    public IBinder asBinder() {
                        return null;
                    }

                    @Override
                    public void onRemoveCompleted(String packageName, boolean succeeded) throws RemoteException {
                    }
                };

                // Clears the data of the launcher that was just disabled, using the same fallback
                // package name.
                pm.clearApplicationUserData(packageName, mPackageDataObserver);

                IAppWidgetService service = IAppWidgetService.Stub.asInterface(ServiceManager
                        .getService(Context.APPWIDGET_SERVICE));

                try {
                    // Removes every app widget host, so widgets placed on the old home screen are
                    // dropped.
                    service.deleteAllHosts();
                } catch (RemoteException e) {
                    e.printStackTrace();
                }

                mPersona.convertContainerType(pInfo.id, 2);
                // The folder container package is enabled for the owner user, not the calling
                // user.
                enablePackageAsUser(context, "com.sec.knox.foldercontainer", UserHandle.USER_OWNER); // Enable
                Intent intent = new Intent("com.sec.knox.action.KNOX_LAYOUT_CHANGED");
                intent.putExtra(Intent.EXTRA_USER_HANDLE, UserHandle.getCallingUserId());
                context.sendBroadcastAsUser(intent, new UserHandle(UserHandle.USER_OWNER));
                isDialogVisibleAndLayoutChangeRequested = false;
            }
        }
    }

    /**
     * Returns null when the enterprise policy service is unavailable.
     */
    private static RestrictionPolicy getRestrictionPolicy(Context context){
        EnterpriseDeviceManager edm = (EnterpriseDeviceManager) context
                .getSystemService("enterprise_policy");
        return edm != null ? edm.getRestrictionPolicy() : null;
    }

    /**
     * Reads the widgetList file line by line, each line as "package:class", and applies the flag
     * to that component. A missing file is only logged and nothing is toggled; a failure on one
     * component is printed and the loop goes on with the next line.
     */
    private static void toggleWidgetStatus(Context context, int flag) {
        PackageManager pm = context.getPackageManager();
        String[] component;
        String line = "";
        FileInputStream fis = null;
        try {
            fis = context.openFileInput("widgetList");
            InputStreamReader isr = new InputStreamReader(fis);
            BufferedReader br = new BufferedReader(isr);

            while ((line = br.readLine()) != null) {
                component = line.split(":");
                Log.d("ContainerAgent2", "LIST Package name : " + component[0] + ", Class name : " + component[1]);
                try {
                    pm.setComponentEnabledSetting(new ComponentName(component[0], component[1]), flag,
                            PackageManager.DONT_KILL_APP);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Enables the whole application with flags 0; an unknown package raises
     * IllegalArgumentException, which is only printed.
     */
    private static void enablePackage(Context context, String packageName) {
        PackageManager packageManager = context.getPackageManager();
        try {
            packageManager.setApplicationEnabledSetting(packageName, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, 0);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    private static void disablePackage(Context context, String packageName) {
        PackageManager packageManager = context.getPackageManager();
        try {
            packageManager.setApplicationEnabledSetting(packageName, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, 0);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    /**
     * Uses the package manager of a context for the given user, so that the package is enabled for
     * that user rather than the caller's user. Failures are only logged.
     */
    private static void enablePackageAsUser(Context context, String packageName, int userHandle) {
        PackageManager userPackageManager = context.createContextAsUser(new UserHandle(userHandle), 0).getPackageManager();
        try {
            userPackageManager.setApplicationEnabledSetting(packageName, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, 0);
            Log.d("ContainerAgent2", "enablePackageAsUser " + userHandle + " / " + packageName);
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
    }

    /**
     * Only the first line of the launcher file is used. Returns null when the file is missing,
     * empty or unreadable.
     */
    private static ComponentName getLauncherComponent(Context context) {

        FileInputStream fis = null;
        String line = "";
        String[] component;
        try {
            fis = context.openFileInput("launcher");
            InputStreamReader isr = new InputStreamReader(fis);
            BufferedReader br = new BufferedReader(isr);

            if ((line = br.readLine()) != null) {
                component = line.split(":");
                Log.d("ContainerAgent2", "Package name : " + component[0] + ", Class name : " + component[1]);
                return new ComponentName(component[0], component[1]);
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }

    /**
     * Resolves the default home activity and writes "package:class" with no newline, overwriting
     * any earlier file. The component is returned even if writing the file failed; null comes back
     * only when nothing resolves.
     */
    private static ComponentName getLauncherComponentAndSaveToFile(Context context) {

        ResolveInfo ri;
        Intent intent;
        FileOutputStream fos = null;
        intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);

        ri = context.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);

        if (ri == null) {
            return null;
        } else {
            try {
                fos = context.openFileOutput("launcher", Context.MODE_PRIVATE);
                fos.write((ri.activityInfo.packageName + ":" + ri.activityInfo.name).getBytes());

            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (fos != null) {
                    try {
                        fos.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            return new ComponentName(ri.activityInfo.packageName, ri.activityInfo.name);
        }
    }

    /**
     * Writes each installed widget provider and then each activity that handles
     * ACTION_CREATE_SHORTCUT, one "package:class" line each, replacing the old file. If there are
     * no widget providers the file is not written at all, even when shortcut activities exist, so
     * any earlier list is kept.
     */
    private static void saveAppWidgetProviderInfo(Context context) {
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        List<AppWidgetProviderInfo> widgetList = appWidgetManager.getInstalledProviders();
        Log.e("ContainerAgent2", "Widgets : " + widgetList.size());

        Intent shortCutsIntent = new Intent(Intent.ACTION_CREATE_SHORTCUT);

        List<ResolveInfo> sWidgetList = context.getPackageManager().queryIntentActivities(shortCutsIntent, 0);

        FileOutputStream fos = null;

        if (widgetList.size() != 0) {
            try {
                fos = context.openFileOutput("widgetList", Context.MODE_PRIVATE);

                for (int i = 0; i < widgetList.size(); i++) {

                    Log.d("ContainerAgent2", "" + widgetList.get(i).provider);

                    fos.write(widgetList.get(i).provider.getPackageName().getBytes());
                    fos.write(":".getBytes());
                    fos.write(widgetList.get(i).provider.getClassName().getBytes());
                    fos.write("\n".getBytes());
                }

                // Add shortcut-creating activities

                if ((sWidgetList != null) && (sWidgetList.size() > 0)) {

                    for (int i = 0; i < sWidgetList.size(); i++) {
                        ComponentInfo cia;
                        // Falls back to serviceInfo when the resolve entry has no activityInfo;
                        // entries with neither are skipped.
                        if (sWidgetList.get(i).activityInfo == null) {
                            cia = sWidgetList.get(i).serviceInfo;
                        } else {
                            cia = sWidgetList.get(i).activityInfo;
                        }
                        if (cia != null) {
                            fos.write(cia.packageName.getBytes());
                            fos.write(":".getBytes());
                            fos.write(cia.name.getBytes());
                            fos.write("\n".getBytes());
                        }
                    }
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (fos != null) {
                    try {
                        fos.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Tries three properties in order and stops at the first non-empty one; for example, an empty
     * first property and "XYZ" in the second returns "XYZ". Any exception or null result yields
     * "".
     */
    public static String readOMCSalesCode() {

        String omcCode = "";
        try {
            omcCode = SystemProperties.get("persist.omc.sales_code");
            if ("".equals(omcCode) || (omcCode == null)) {
                omcCode = SystemProperties.get("ro.csc.sales_code");
                if ("".equals(omcCode) || (omcCode == null)) {
                    omcCode = SystemProperties.get("ril.sales_code");
                }
            }
        } catch (Exception e) {
            Log.d("ContainerAgent2", "readOMCSalesCode failed");
        }

        if (omcCode == null) {
            omcCode = "";
        }
        return omcCode;

    }

    /**
     * Packs the three values under fixed bundle keys and passes them to the usage store.
     */
    public static void updateKnoxSettingsDb(Context mContext, String mPersonaId, String mSettingsMenu, String mSettingsSubMenu) {

        KnoxLog.d("ContainerAgent2", "updateKnoxSettingsValues:: mPersonaId- " + mPersonaId + " ; mSettingsMenu- " + mSettingsMenu + " ; mSettingsSubMenu- " + mSettingsSubMenu);

        Bundle bundle = new Bundle();
        bundle.putString("persona_id", mPersonaId);
        bundle.putString("setting_menu", mSettingsMenu);
        bundle.putString("setting_submenu", mSettingsSubMenu);

        KnoxUsageStore.CONTAINER_USAGE_API.updateSettingsUsage(mContext, bundle);
    }

    public static boolean isEnabledShowBtnBg(Context context) {
        // A missing setting counts as 0, so the result is false.
        return Settings.System.getInt(context.getContentResolver(), "show_button_background", 0) != 0;
    }

    /**
     * Returns the country value from the customer configuration, or "" when the parser is null,
     * not loaded, or has no value.
     */
    public static String getCountryCodeFromCSC() {
        String country_code = "";
        CscParser cscParser = CscParser.getCustomerInstance();

        if (cscParser != null && cscParser.isLoaded()) {
            country_code = cscParser.get("GeneralInfo.Country");
        } else {
            Log.d("ContainerAgent2", "CscParser is null or no customer.xml");
        }

        if (country_code == null) {
            country_code = "";
        }

        return country_code;
    }

    public static void applyLandscapeFullScreen(Context context, Window window) {
        // Landscape adds FLAG_FULLSCREEN and any other orientation removes it, so rotating back to
        // portrait shows the status bar again.
        int orientation = context.getResources().getConfiguration().orientation;
        if ("LAND".equals(FloatingFeature.getInstance().getString(
                "SEC_FLOATING_FEATURE_COMMON_CONFIG_HIDE_STATUS_BAR"))) {
            // None of this runs unless the feature string is exactly "LAND".
            if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                // for hiding status bar in full screen
                WindowManager.LayoutParams lp = window.getAttributes();
                lp.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
                window.setAttributes(lp);
            } else {
                WindowManager.LayoutParams lp = window.getAttributes();
                lp.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
                window.setAttributes(lp);
            }
        }
    }

    /**
     * Does nothing when survey mode is off or the context is null; otherwise the data goes out as
     * a broadcast aimed only at the context provider package.
     */
    public static void insertLog(Context context, String appId, String feature) {
        if (isSurveyModeEnabled && context != null) {
            ContentValues cv = new ContentValues();

            cv.put("app_id",  appId);
            cv.put("feature", feature);

            Intent i = new Intent();
            i.setAction("com.samsung.android.providers.context.log.action.USE_APP_FEATURE_SURVEY");
            i.putExtra("data", cv);
            i.setPackage("com.samsung.android.providers.context");

            context.sendBroadcast(i);
        }
    }

    /**
     * Same as the two-argument overload, with an extra integer under "value".
     */
    public static void insertLog(Context context, String appId, String feature, int value) {
        if (isSurveyModeEnabled && context != null) {
            ContentValues cv = new ContentValues();

            cv.put("app_id",  appId);
            cv.put("feature", feature);
            cv.put("value",   value);

            Intent i = new Intent();
            i.setAction("com.samsung.android.providers.context.log.action.USE_APP_FEATURE_SURVEY");
            i.putExtra("data", cv);
            i.setPackage("com.samsung.android.providers.context");

            context.sendBroadcast(i);
        }
    }

    /**
     * The context must be an Activity, since it is cast to inflate the checkbox layout. Only the
     * positive button is set: tapping it stores the checkbox state as the do-not-show-again
     * attribute and then starts the intent, while dismissing the dialog any other way launches
     * nothing.
     */
    private static void createAlertDialog(final Context context, final Intent intent, final PersonaManager mPM, final int personaId) {
        String newPersonaName = mPM.getKnoxNameChangedAsUser(personaId);
        String mKnoxName;
        if (newPersonaName != null) {
            mKnoxName = newPersonaName;
        } else {
            mKnoxName = context.getString(R.string.app_name_b2c);
        }

        AlertDialog mDialog = new AlertDialog.Builder(new ContextThemeWrapper(context, android.R.style.Theme_DeviceDefault_Light)).create();
        mDialog.setTitle(context.getString(R.string.alert_dialog_title));
        mDialog.setMessage(context.getString(R.string.alert_dialog_message, mKnoxName));
        View view = ((Activity) context).getLayoutInflater().inflate(R.layout.checkbox_view, null);
        mDialog.setView(view);
        final CheckBox doNotShowAgain = (CheckBox) view.findViewById(R.id.dont_show_again);
        mDialog.setButton(AlertDialog.BUTTON_POSITIVE, context.getString(R.string.app_chooser_activity_ok),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mPM.getStateManager(personaId).setAttribute(PersonaAttribute.ALERT_DO_NOT_SHOW_AGAIN, doNotShowAgain.isChecked());
                        context.startActivity(intent);
                    }
                });

        mDialog.show();
    }

    /**
     * The dialog appears only when all three checks pass: the container has a changed name or is a
     * secure folder, the customer country code is one of three spellings ("China", "CHINA",
     * "CHN"), and the do-not-show-again attribute is unset. Every other case starts the intent
     * directly.
     */
    public static void showDialogForAddApps(Context context, Intent intent, PersonaManager mPM, int personaID) {
        if (!isMyKnox(context, mPM, personaID) && !mPM.getPersonaInfo(personaID).isSecureFolder) {
            context.startActivity(intent);
            return;
        }

        String cscCountryCode = getCountryCodeFromCSC();
        if (!cscCountryCode.equals("China") && !cscCountryCode.equals("CHINA") && !cscCountryCode.equals("CHN")) {
            context.startActivity(intent);
            return;
        }

        boolean dontShowAgain = mPM.getStateManager(personaID).isAttribute(PersonaAttribute.ALERT_DO_NOT_SHOW_AGAIN);
        if (!dontShowAgain) {
            createAlertDialog(context, intent, mPM, personaID);
        } else {
            context.startActivity(intent);
        }
    }
}
