/*
 * Holds fixed lists of Android identifiers as public static final arrays: package names, a
 * permission name, installer package names, and package-plus-class pairs that each name a single
 * component. There are no methods and no instance state; every value is set when the class is
 * initialised and is read through the static fields directly. Several strings recur across lists,
 * so a package can sit in one list while another list singles out parts of it, and whatever reads
 * these arrays decides which list takes precedence.
 */
package com.sec.knox.containeragent2.ui.settings;

/**
 * Only static fields are declared, so nothing here depends on creating an instance, though the
 * implicit public constructor still allows one.
 */
public class KnoxSettingsConfig {
    /**
     * Each entry is a complete package name with no pattern syntax. Being final fixes only the
     * array reference, so any code can still overwrite an element and change it for every reader.
     * The settings package listed here is also the first half of many rows in excludedComponents,
     * and another entry appears again in approvedInstallers.
     */
    public static final String[] excludedPackages = { "com.android.settings",
                                                    "com.sec.knox.knoxsetupwizardclient",
                                                    "com.sec.knox.containeragent2",
                                                    "com.android.mms",
			                                        "com.sec.knox.setupwizardstub",
                                                    "com.sec.chaton",
                                                    "com.sec.pcw",
                                                    "com.sec.knox.shortcutsms",
							                        "com.sec.knox.switcher",
                                                    "com.sec.watchon.phone",
                                                    "com.sec.android.automotive.drivelink",
							                        "com.samsung.android.app.lifetimes",
                                                    "com.sec.android.app.shealth",
                                                    "com.sec.android.app.voicenote",
                                                    "com.sec.android.app.kidshome",
                                                    "com.sec.knox.app.container",
                                                    "com.sec.knox.shortcuti",
                                                    "com.sec.knox.containeragent",
                                                    "com.sec.android.app.samsungapps",
                                                    "tv.peel.smartremote",
                                                    "com.samsung.mdmtest1",
                                                    "com.samsung.mdmtest2",
                                                    "com.skt.prod.phonebook",
                                                    "com.sec.enterprise.knox.express"};
    
    /**
     * Its single entry is also listed in approvedPackages, so one package can be in both lists at
     * once, and precedence is left to the code that reads these fields.
     */
    public static final String[] excludedPackagesForMyKnox = {
                                                    "com.google.android.googlequicksearchbox"
                                                    };
    
    /**
     * Holds package names only. The mail package here is also the first half of two rows in
     * excludedComponents, which name single classes inside that package.
     */
    public static final String[] approvedPackages = {
                                                    "com.android.chrome",
                                                    "com.google.android.apps.docs",
                                                    "com.google.android.gm",
                                                    "com.google.android.googlequicksearchbox",
                                                    "com.google.android.talk",
                                                    "com.google.android.apps.maps",
                                                    "com.google.android.apps.books",
                                                    "com.google.android.play.games",
                                                    "com.google.android.music",
                                                    "com.google.android.videos",
                                                    "com.google.android.apps.magazines",
                                                    "com.google.android.youtube",
                                                    "com.whatsapp",
                                                    "com.tencent.mm"
                                                    };
    
    
    /**
     * Each row holds exactly two strings: index 0 is the package and index 1 is the fully
     * qualified class name within it. Code that indexes a row depends on that order, and a row
     * with more or fewer items would still compile, so new rows must keep the pair shape.
     */
    public static final String[][] excludedComponents = {
                                                    {"com.sec.android.gallery3d","com.sec.android.gallery3d.app.LockScreen"},//external gallery lockscreen
                                                    {"com.sec.android.gallery3d","com.sec.android.gallery3d.app.BothScreen"},//external gallery bothscreen
                                                    {"com.android.contacts","com.sec.android.app.contacts.RecntcallEntryActivity"},//This is for samsung call shortcut
                                                    {"com.android.contacts", "com.android.contacts.activities.DialtactsActivity"},//This is for samsung phone app
                                                    {"com.sec.android.app.sbrowser", "com.sec.android.app.sbrowser.firefox.FxAccountAuthenticatorService"},//This is for sync with firefox
                                                    {"com.android.settings","com.android.settings.UsbSettings"},//This is for USB settings
                                                    {"com.android.settings","com.android.settings.widget.DualsimWidget"},//This is for Dualsim widgets
                                                    {"com.android.settings","com.android.settings.favoritesettingswidget.FavoriteSettingsWidget"},//This is for Favourite settings widget
                                                    {"com.android.settings","com.android.settings.accessibilitywidget.AccessibilityWidgetProviderMobileHotspot"},//This is for Accessibility mobile HOTSPOT widget
                                                    {"com.android.settings","com.android.settings.accessibilitywidget.AccessibilityWidgetProviderNegativeColor"},//This is for Accessibility negativeColor widget
                                                    {"com.android.settings","com.android.settings.powersavingmode.ConnectivityLocationWidgetProvider"},//This is for power saving mode widget
                                                    {"com.android.settings","com.android.settings.accessibilitywidget.AccessibilityWidgetProviderAssistiveLight"},//This is for Accessibility assistiveLight widget
                                                    {"com.android.settings","com.android.settings.accessibilitywidget.AccessibilityWidgetProviderMonoAudio"},//This is for Accessibility mono audio widget
                                                    {"com.android.settings","com.android.settings.widget.SmartSwitchWidgetProvider"},//This is for Smart Switch widget
                                                    {"com.google.android.gm","com.google.android.gm.widget.GoogleMailWidgetProvider"},//google Gmail widget
                                                    {"com.google.android.gm","com.google.android.gm.CreateShortcutActivityGoogleMail"},//google Gmail shortcut
    };
    /**
     * Uses the same two-column layout as excludedComponents but is kept as a separate array. The
     * second row uses the binary form Settings$TetherSettingsActivity2, where the dollar sign
     * joins a nested class to its outer class, the form Android uses in component class names.
     */
    public static final String[][] excludedComponents_noncom = {
                                                    {"com.android.settings","com.android.settings.TetherSettings"},//tethering settings
                                                    {"com.android.settings","com.android.settings.Settings$TetherSettingsActivity2"},
    };
    /**
     * Holds a single permission name, stored as its full dotted string.
     */
    public static final String[] excludedPermissions = {"com.google.android.c2dm.permission.RECEIVE"};
    
    /**
     * Holds installer package names. The second entry also appears in excludedPackages, so the
     * same package is listed both as an installer here and in that list.
     */
    public static final String[] approvedInstallers = {"com.android.vending",
                                                    "com.sec.android.app.samsungapps"};
}
