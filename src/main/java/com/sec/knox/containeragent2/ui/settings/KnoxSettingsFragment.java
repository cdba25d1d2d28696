/*
 * Builds and drives the settings screen shown inside a Knox container or Secure Folder. onCreate
 * picks one of two preference XML layouts according to whether the current persona is a Secure
 * Folder. getPreferencesReference then looks up each preference, attaches a click or change
 * listener, and removes entries that do not apply to the container type, kiosk mode, Knox version
 * or device policy. onResume refreshes the summaries for lock type, timeout, launcher type and
 * trust agent. It also compares values saved in shared preferences with the live state and writes
 * any difference to the Knox settings database through Utils. Activities started for a result
 * report back through onActivityResult, which matches them by request code, and setCheckButton
 * enables or disables entries from container policies after every create and resume.
 */
package com.sec.knox.containeragent2.ui.settings;

import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.app.admin.ProxyDeviceAdminInfo;
import android.app.enterprise.EnterpriseDeviceManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.IRCPInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.PersonaInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.UserInfo;
import android.graphics.Outline;
import android.net.Uri;
import android.os.Bundle;
import android.os.PersonaManager;
import android.os.PersonaPolicyManager;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.os.UserHandle;
import android.os.UserManager;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;
import android.preference.SwitchPreference;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.android.internal.widget.vendor.LockPatternUtils;
import com.sec.enterprise.knox.EnterpriseKnoxManager;
import com.sec.enterprise.knox.container.ContainerConfigurationPolicy;
import com.sec.enterprise.knox.container.IRCPPolicy;
import com.sec.enterprise.knox.container.KnoxConfigurationType;
import com.sec.enterprise.knox.container.KnoxContainerManager;
import com.sec.enterprise.knox.container.LightweightConfigurationType;
import com.sec.enterprise.knox.container.RCPPolicy;
import com.sec.enterprise.knox.ucm.core.IUcmService;
import com.sec.knox.containeragent2.KnoxLog;
import com.sec.knox.containeragent2.R;
import com.sec.knox.containeragent2.ui.KnoxRemoveConfirmActivity;
import com.sec.knox.containeragent2.ui.bnr.BNRKnoxRestoreActivity;
import com.sec.knox.containeragent2.ui.bnr.SecureFolderBackupDialogActivity;
import com.sec.knox.containeragent2.ui.help.KnoxHelpMainActivity;
import com.sec.knox.containeragent2.ui.settings.password.KnoxSettingsChooseLockSettingsHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Serves as its own change listener only for the power-button lock switch, which is registered
 * with this in kiosk mode. The timeout entry is also matched in onPreferenceChange. Every other
 * preference gets its own anonymous listener in getPreferencesReference.
 */
public class KnoxSettingsFragment extends KnoxSettingsBasePreferenceFragment implements Preference.OnPreferenceChangeListener {

    /**
     * Call shortcut activity. getPreferencesReference probes whether it exists, and appToShow
     * enables or disables it in this user's package manager on voice-capable devices.
     */
    private ComponentName componentNameCall = new ComponentName("com.sec.knox.shortcutsms",
		"com.sec.knox.shortcutsms.CallMainActivity");
    /**
     * SMS shortcut activity, handled like the call component but only on SMS-capable devices.
     */
    private ComponentName componentNameSms = new ComponentName("com.sec.knox.shortcutsms",
		"com.sec.knox.shortcutsms.MainActivity");
    /**
     * The only trust agent that gets the express-auth preference. Any other active agent found by
     * TrustAgentUtils is logged and skipped.
     */
    private ComponentName componentNameTrustAgent  = new ComponentName("com.samsung.knox.knoxtrustagent",
		"com.samsung.knox.knoxtrustagent.KnoxTrustAgentService");
	
    private LockPatternUtils mLockPatternUtils = null;
    /**
     * Display labels built by initTimeOutEntries, parallel to timeOutValues index for index, so a
     * value index found by getScreenTimeOffValuesIdx can be used directly as an entry index.
     */
    private String[] timeOutEntries = null;
    /**
     * Timeout values in milliseconds, stored as strings and loaded from
     * R.array.security_timeout_values. The second-to-last element is also used as the upper cap
     * when combining with the device-policy maximum lock time.
     */
    private String[] timeOutValues = null;
    /**
     * Last timeout read from or written to the persona manager. It stays -1 until
     * setSecurityTimeOutValueNSummary or changeKNOXTimeout runs.
     */
    private long screenOffTimeOut = -1;
    private PersonaManager mPersona = null;
    private PersonaPolicyManager mPersonaPolicy = null;
    private ContentResolver mContentResolver;

    /**
     * Name substituted into titles and summaries. modifyPreferencesforEC replaces this default
     * with the EC name or the persona name. For Secure Folders it is never replaced.
     */
    private String mKnoxName = "KNOX";

    /**
     * Binder proxy for the container RCP policy service. When the service lookup returns null,
     * setCheckButton skips all its policy checks.
     */
    IRCPPolicy mContainerService = null;
    EnterpriseKnoxManager mEkm;

    /**
     * Set in onCreate to the calling process's user id, which is the container's user id. Most
     * persona lookups in this class key on it.
     */
    private int personaID = -1;
    /**
     * Read once in onCreate. Later changes to kiosk mode are not seen until the fragment is
     * recreated.
     */
    private boolean mIsKioskModeEnabled = false;
    /**
     * True only when PersonaInfo reports a Secure Folder. It selects the b2c layout and skips the
     * EC renaming pass.
     */
    private boolean mIsSecureFolder = false;

	private PackageManager packageManager = null;
 
    // preference references.
    private PreferenceScreen mPrefMain;
    private PreferenceCategory mSecurityCategory;
    private PreferenceCategory mGeneralCategory;
    private PreferenceCategory mAppAndFileMgrCategory;
    private PreferenceScreen mPrefLocktype;
    private PreferenceScreen mPrefTimeout;
    private PreferenceScreen mPrefOtherSecuritySettings;
    private SwitchPreference mPrefFingerprintSupplement;
    private SwitchPreference mPrefLockInstantly = null;
    private SwitchPreference mPrefKnoxModeChange;
    private SwitchPreference mPrefHideShowSecureFolder;
    private PreferenceScreen mPrefNotifications;
    private PreferenceScreen mPrefRestore;
    private PreferenceScreen mPrefAppInstallation;
    private SwitchPreference mPrefCallerIdToShow;
    private SwitchPreference mPrefAppsToShow;
    private PreferenceScreen mPrefDataSharing;
    private PreferenceScreen mPrefAccount;
    private PreferenceScreen mPrefAppliactionManger;
    private PreferenceScreen mPrefDataUsage;
    private PreferenceScreen mPrefKeyboardInputMethods;
    private PreferenceScreen mPrefBackup;
    private PreferenceScreen mPrefBackupAndUninstall;
    private PreferenceScreen mPrefAboutKnox;
    private PreferenceScreen mPrefHelp;
    private PreferenceScreen mPrefMyKnoxFeedback;
    private PreferenceScreen mPrefMyKnoxBackupAndRestore;
    private Preference mTrustAgentPreference;
    private static final Intent TRUST_AGENT_INTENT = new Intent("android.service.trust.TrustAgentService");
    private TrustAgentUtils.TrustAgentComponentInfo mTrustAgentComponent;

    private PreferenceScreen mPreflaunchertype;

    /**
     * Launches the lock confirmation screen for the trust agent entry. Its result comes back to
     * onActivityResult under request code 1033.
     */
    private KnoxSettingsChooseLockSettingsHelper mChooseLockSettingshelper;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The order of steps matters: services must be bound before preference lookup,
        // timeOutValues must be loaded before initTimeOutEntries indexes into them, and the XML
        // must be inflated before getPreferencesReference and setCheckButton read the preferences.
        KnoxLog.i("ContainerAgent2", "onCreate");
        super.onCreate(savedInstanceState);
        mEkm = EnterpriseKnoxManager.getInstance();
        mLockPatternUtils = new LockPatternUtils(getActivity());
        mChooseLockSettingshelper = new KnoxSettingsChooseLockSettingsHelper(getActivity(), this);
        packageManager = getActivity().getPackageManager();
        // A caller that sets "fromSetting" gets an up arrow in the action bar. A missing extra
        // defaults to false.
        Boolean bShowHomeAsUp = getActivity().getIntent().getBooleanExtra("fromSetting", false);
        if (bShowHomeAsUp) {
            getActivity().getActionBar().setDisplayHomeAsUpEnabled(true);
        }
        Log.d("ContainerAgent2", "onCreate : fromSetting extra : " + bShowHomeAsUp);
        mPersona = (PersonaManager) getActivity().getSystemService("persona");

        // The policy manager comes from the persona manager, so a null mPersona here would stop
        // onCreate with an exception.
        mPersonaPolicy = (PersonaPolicyManager) mPersona
                .getPersonaService("persona_policy");

        mContainerService = IRCPPolicy.Stub.asInterface(ServiceManager.getService("mum_container_rcp_policy"));
        personaID = UserHandle.myUserId();
        // Kiosk mode and the Secure Folder flag are fixed for the fragment's lifetime. A null
        // PersonaInfo leaves mIsSecureFolder false and selects the regular layout.
        mIsKioskModeEnabled = mPersona.isKioskModeEnabled(personaID);
        PersonaInfo info = mPersona.getPersonaInfo(personaID);
        if (info != null && info.isSecureFolder)
            mIsSecureFolder = true;
        timeOutValues = getResources().getStringArray(R.array.security_timeout_values);
        initTimeOutEntries();
        // The b2c XML is used only for Secure Folders. Every other container gets
        // knox_settings_main and then the EC renaming in modifyPreferencesforEC.
        if (mIsSecureFolder) {
            addPreferencesFromResource(R.xml.knox_settings_main_b2c);
        } else {
            addPreferencesFromResource(R.xml.knox_settings_main);
        }
        getPreferencesReference();
        if (!mIsSecureFolder) {
            modifyPreferencesforEC();
        }
        // Called here and again in onResume so that policy changes made while the screen was
        // hidden are reflected when it returns.
        setCheckButton();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs after the activity's views exist, because both helpers look up views through
        // getActivity().findViewById rather than through the fragment's own view.
        alignListViewToActionBarTitle();
        setFloatingFolderButton();
    }

    private View getActionBarTitle() {
        // Resolves the framework's action bar title id by name at run time. If the id is not
        // found, findViewById returns null and the alignment step is skipped.
        int actionBarTitleResId = getResources().getIdentifier("action_bar_title", "id", "android");
        return getActivity().findViewById(actionBarTitleResId);
    }

    private void alignListViewToActionBarTitle() {
        ListView lv = (ListView) getActivity().findViewById(android.R.id.list);
        View title = getActionBarTitle();

        // Copies only the title's left padding onto the list so that list items start in line with
        // the title text. The list keeps its own top, right and bottom padding.
        if ((lv != null) && (title != null)) {
            lv.setPadding(title.getPaddingLeft(),
                    lv.getPaddingTop(),
                    lv.getPaddingRight(),
                    lv.getPaddingBottom());
        }
    }

    @Override
    public void onResume() {
        // Runs on every return to the screen. It rebuilds timeout labels, refreshes summaries,
        // re-evaluates which MyKnox entries appear and reconciles the trust agent state before
        // reapplying policy enablement.
        KnoxLog.i("ContainerAgent2", "onResume");
        super.onResume();
        setLockTypeSummary();
        initTimeOutEntries();
        setLauncherTypeSummary();
        // The current timeout is read fresh from the persona manager each time. setDefaultValue
        // only changes the default and leaves any stored value untouched.
        int currentTimeout = mPersona.getKnoxSecurityTimeout();
        if (mPrefTimeout != null) {
            mPrefTimeout.setDefaultValue(String.valueOf(currentTimeout));
        }
        updateTimeoutPreferenceDescription(currentTimeout);
        if (mGeneralCategory != null) {
        	// removeRestoreDataMenu returns true when the restore entry should go, for example
        	// after a completed restore or when no backup file exists. Removing an entry already
        	// removed is harmless.
        	boolean isDoneRestore = removeRestoreDataMenu();
            if(isDoneRestore) { 
            	mGeneralCategory.removePreference(mPrefRestore);
            }
            // The MyKnox feedback entry is added or removed on each resume, so it appears or
            // disappears as the helper package's availability changes.
            if(!Utils.isMyKnoxSupportMenuAvailable(getActivity(), mPersona, "com.samsung.knox.myknoxfeedback", "myknox_settings_menu_available", UserHandle.myUserId())) {
                mGeneralCategory.removePreference(mPrefMyKnoxFeedback);
            } else {
                mGeneralCategory.addPreference(mPrefMyKnoxFeedback);
            }
            // Backup and restore needs both the helper package's menu flag and Knox 2.6.0 or
            // later. If either is missing, the entry is removed.
            if(!Utils.isMyKnoxSupportMenuAvailable(getActivity(), mPersona, "com.samsung.knox.bnr", "myknox_settings_menu_available", UserHandle.myUserId()) || 
                    !PersonaManager.isKnoxVersionSupported(PersonaManager.KnoxContainerVersion.KNOX_CONTAINER_VERSION_2_6_0)) {
                mGeneralCategory.removePreference(mPrefMyKnoxBackupAndRestore);
            } else {
                mGeneralCategory.addPreference(mPrefMyKnoxBackupAndRestore);
            }
        }
        // In kiosk mode the switch mirrors the system setting. A missing setting reads as 0 and
        // shows as unchecked.
        if (mIsKioskModeEnabled && mPrefLockInstantly != null) {
            int lockinstantly = Settings.System.getInt(getContentResolver(),
                    "knox.power_button_instantly_locks", 0);
            mPrefLockInstantly.setChecked(lockinstantly > 0);
        }
        // Only runs when getPreferencesReference matched the known trust agent. Otherwise both
        // fields stay null and this whole block is skipped.
        if (mTrustAgentPreference != null && mTrustAgentComponent != null) {
            boolean isAllowed;
        	DevicePolicyManager dpm = (DevicePolicyManager) getActivity().getSystemService(Context.DEVICE_POLICY_SERVICE);
        	// getKeyguardDisabledFeatures(null) combines the flags from all admins. Trust agents
        	// count as allowed only when the trust-agent bit is clear.
        	if((dpm.getKeyguardDisabledFeatures(null)&DevicePolicyManager.KEYGUARD_DISABLE_TRUST_AGENTS)==0) {
        		isAllowed = true;
        	} else {
        		isAllowed = false;
        	}
            boolean isEnabled = mPersona.getIsQuickAccessUIEnabled();
            KnoxLog.i("trust agent isEnabled: " + isEnabled);
            // Holds the last reported quick access state as "QUICK_ACCESS_ON" or
            // "QUICK_ACCESS_OFF". An empty string means nothing has been saved yet.
            String trustAgentSavedPreference = Utils.loadPreferenceAsString(getActivity(), "EXISTING_QUICK_ACCESS_SETTING", "pref_quick_access");
            Log.d("ContainerAgent2", "trustAgentSavedPreference = " + trustAgentSavedPreference);
            // Quick access is shown as on only when the persona manager reports it enabled and
            // policy allows trust agents. A policy block shows "off" even when the feature is
            // enabled.
            if (isEnabled && isAllowed) {
                mTrustAgentPreference.setSummary(R.string.trust_agent_on);
                // The first run only records the state. The settings database is updated only on a
                // later run where the saved state differs, for example a saved OFF meeting a live
                // ON.
                if (trustAgentSavedPreference.isEmpty()) {
                    Utils.savePreference(getActivity(), "EXISTING_QUICK_ACCESS_SETTING", "pref_quick_access", "QUICK_ACCESS_ON");
                    Log.d("ContainerAgent2", "trustAgentSavedPreference.isEmpty() :: " + "trustAgentSavedPreference = " + trustAgentSavedPreference);
                } else {
                    if (!"QUICK_ACCESS_ON".equalsIgnoreCase(trustAgentSavedPreference)) {
                        Utils.updateKnoxSettingsDb(getActivity(), String.valueOf(UserHandle.myUserId()), "QUICK_ACCESS", "QUICK_ACCESS_ON");
                            Utils.savePreference(getActivity(), "EXISTING_QUICK_ACCESS_SETTING", "pref_quick_access", "QUICK_ACCESS_ON");
                            Log.d("ContainerAgent2", "!Utils.QUICK_ACCESS_ON.equalsIgnoreCase(trustAgentSavedPreference) :: " + "trustAgentSavedPreference = " + trustAgentSavedPreference);
                    }
                }
            } else {
                // Same reconciliation for the off state. A saved "QUICK_ACCESS_ON" here causes a
                // database update to OFF and then a new saved value.
                mTrustAgentPreference.setSummary(R.string.trust_agent_off);
                if (trustAgentSavedPreference.isEmpty()) {
                    Utils.savePreference(getActivity(), "EXISTING_QUICK_ACCESS_SETTING", "pref_quick_access", "QUICK_ACCESS_OFF");
                    Log.d("ContainerAgent2", "trustAgentSavedPreference.isEmpty() :: " + "trustAgentSavedPreference = " + trustAgentSavedPreference);
                } else {
                    if (!"QUICK_ACCESS_OFF".equalsIgnoreCase(trustAgentSavedPreference)) {
                        Utils.updateKnoxSettingsDb(getActivity(), String.valueOf(UserHandle.myUserId()), "QUICK_ACCESS", "QUICK_ACCESS_OFF");
                            Utils.savePreference(getActivity(), "EXISTING_QUICK_ACCESS_SETTING", "pref_quick_access", "QUICK_ACCESS_OFF");
                            Log.d("ContainerAgent2", "!Utils.QUICK_ACCESS_OFF.equalsIgnoreCase(trustAgentSavedPreference) :: " + "trustAgentSavedPreference = " + trustAgentSavedPreference);
                    }
                }
            }
            // Enablement follows the policy on every resume, so a policy lifted while the screen
            // was hidden re-enables the entry.
            if (!isAllowed) {
            	mTrustAgentPreference.setEnabled(false);
            	KnoxLog.i("This Trust is Disabled by policy");
            } else {
            	mTrustAgentPreference.setEnabled(true);
            	KnoxLog.i("This Trust is enabled by policy");
            }
        }
        setFingerprintSupplememtEnabled();
        setCheckButton();
    }

    private void setLauncherTypeSummary() {
        if (mPreflaunchertype != null && mPersona != null) {
            PersonaInfo pInfo = mPersona.getPersonaInfo(personaID);
            // Uses the stored personaID and assumes PersonaInfo is non-null. A lightweight
            // container shows the folder label and any other container shows the launcher label.
            if (pInfo.isLightWeightContainer) {
                mPreflaunchertype.setSummary(getString(R.string.knox_folder));
            } else {
                mPreflaunchertype.setSummary(getString(R.string.knox_launcher));
            }
        }
    }

    private void initTimeOutEntries() {

        // The first entry is always the screen-off label and the last is always the installing or
        // restarting message. The array needs at least two values, or the final assignment falls
        // outside it.
        timeOutEntries = new String[timeOutValues.length];
        int idx = 0, idx1 = 0;
        timeOutEntries[idx++] = getString(R.string.when_screen_turns_off);

        // Middle entries convert milliseconds to whole minutes. For example, a value "300000"
        // gives 300000/1000/60 = 5, which is formatted into R.string.minutes. The last value is
        // never parsed here.
        for (idx1 = idx; idx1 < timeOutValues.length - 1; idx1++) {
            timeOutEntries[idx1] = String.format(getString(R.string.minutes), Integer.parseInt(timeOutValues[idx1]) / 1000 / 60);
        }
        // After the loop, idx1 equals length - 1, so this fills the final slot whether or not the
        // loop ran.
        timeOutEntries[idx1] = getString(R.string.text_security_timeout_msg_installing_or_restarting_b2c);
    }

    private void setSecurityTimeOutValueNSummary() {
        DevicePolicyManager dpm = (DevicePolicyManager) getActivity().getSystemService(Context.DEVICE_POLICY_SERVICE);
        // The cap comes from the second-to-last value, the last one that holds a real duration.
        // The policy maximum is clamped so that it never exceeds it.
        int limit = Integer.parseInt(timeOutValues[timeOutValues.length - 2]);
        // getMaximumTimeToLock returns 0 when no admin sets a limit. Negative values are treated
        // as 0, so adminTimeout stays 0 or positive, with 0 meaning no admin limit.
        long dpmTimeout = dpm != null ? dpm.getMaximumTimeToLock(null) : 0;
        if (dpmTimeout < 0)
            dpmTimeout = 0;
        // For example, a policy maximum of 120000 with a cap of 600000 gives adminTimeout 120000,
        // which getTimeoutNewEntry later renders as two minutes.
        final long adminTimeout = (dpm != null ? Math.min(dpmTimeout, limit) : 0);
        KnoxLog.i("ContainerAgent2", "setSecurityTimeOutValueNSummary");
        if (mPrefTimeout == null) {
            // Looked up again in case this runs before getPreferencesReference has set the field.
            mPrefTimeout = (PreferenceScreen) findPreference("pref_samsung_timeout");
        }
        screenOffTimeOut = mPersona.getKnoxSecurityTimeout();
        // A timeout that matches no value falls back to index 0, the screen-off entry.
        int idx = getScreenTimeOffValuesIdx(screenOffTimeOut);
        KnoxLog.i("ContainerAgent2", "setSecurityTimeOutValueNSummary : " + timeOutEntries[idx]);
        // Index 0 shows the plain screen-off label when no admin limit applies. Otherwise it shows
        // the admin limit formatted by getTimeoutNewEntry.
        if (idx == 0) {
            if (adminTimeout < 1)
                mPrefTimeout.setSummary(timeOutEntries[idx]);
            else
                mPrefTimeout.setSummary(getString(R.string.text_security_timeout_msg_b2c,getTimeoutNewEntry(adminTimeout)));
        } else if (idx == timeOutEntries.length - 1) {
            // The last index shows the installing or restarting message unless an admin limit
            // exists, in which case the limit is shown instead.
            if (adminTimeout < 1)
                mPrefTimeout.setSummary(getString(R.string.text_security_timeout_msg_installing_or_restarting_b2c));
            else
                mPrefTimeout.setSummary(getString(R.string.text_security_timeout_msg_b2c,
                        getTimeoutNewEntry(adminTimeout)));
        }
        else {
            // Any middle index shows its own minute count through a plural string. For example,
            // "600000" gives 10 minutes.
            int minute = Integer.parseInt(timeOutValues[idx]) / 1000 / 60;
            mPrefTimeout.setSummary(getString(
                    R.string.text_security_timeout_msg_b2c,
                    String.format(getResources().getQuantityString(R.plurals.lock_timeout_minutes, minute),
                            minute)));
        }

    }

    private void getPreferencesReference() {
        KnoxLog.i("ContainerAgent2", "getPreferencesReference");
        // Each lookup is guarded against null because the two XML layouts do not share every key.
        // When PersonaInfo is null, no listeners are attached and the fields other than the
        // category references stay null.
        mPrefMain = (PreferenceScreen) findPreference("mainFragement");
        mSecurityCategory = (PreferenceCategory) findPreference("category_security");
        mGeneralCategory = (PreferenceCategory) findPreference("category_general");
        mAppAndFileMgrCategory = (PreferenceCategory) findPreference("category_mamager");

        PersonaInfo pInfo = mPersona.getPersonaInfo(personaID);
        if (pInfo == null) {
            KnoxLog.i("ContainerAgent2", "getPreferencesReference: pInfo is null");
        } else {
            mPrefLocktype = (PreferenceScreen) findPreference("pref_security_locktype");
            if (mPrefLocktype != null) {
                mPrefLocktype
                        .setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

                            @Override
                            public boolean onPreferenceClick(Preference preference) {
                                KnoxLog.i("ContainerAgent2", mPrefLocktype.getTitle() + " clicked");
                                // Opens the system lock chooser in Knox mode with a Knox-specific
                                // title. The extra marking fingerprint mode is added only when the
                                // fingerprint lockscreen is active.
                                Intent intent = new Intent();
                                intent.putExtra(":settings:show_fragment_title_resid_knox",
                                        R.string.knox_security_locktype);
                                intent.setClassName("com.android.settings",
                                        "com.android.settings.ChooseLockGeneric");
                                intent.putExtra("is_knox", true);
                                if (mLockPatternUtils
                                        .isFingerPrintLockscreen(UserHandle.myUserId())) {
                                    intent.putExtra("isFromKnoxFinger", true);
                                }
                                // On dual-screen devices Utils adjusts the intent before launch. A
                                // missing settings activity is caught and only logged.
                                if (Utils.isDualScreenFeatureEnabled()) {
                                    Utils.setDualScreenIntent(getActivity(), intent);
                                }
                                try {
                                    startActivity(intent);
                                } catch (ActivityNotFoundException e) {
                                    e.printStackTrace();
                                }
                                // Returning false leaves normal preference handling in place. The
                                // lock chooser result is not awaited, and the summary refreshes in
                                // onResume instead.
                                return false;
                            }
                        });
            }
            mPrefTimeout = (PreferenceScreen) findPreference("pref_samsung_timeout");
            if (mPrefTimeout != null) {
                mPrefTimeout
                        .setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

                            @Override
                            public boolean onPreferenceClick(Preference preference) {
                                // Passes the current timeout to the chooser. The chooser's pick
                                // returns under request code 1236 and is applied in
                                // onActivityResult through changeKNOXTimeout.
                                Intent intent = new Intent(getActivity(),
                                        KnoxSettingsTimeoutActivity.class);

                                Bundle extras = new Bundle();
                                extras.putLong("timeoutValue", mPersona.getKnoxSecurityTimeout());
                                intent.putExtras(extras);

                                startActivityForResult(intent, 1236);
                                return false;
                            }
                        });
            }

            mPrefOtherSecuritySettings = (PreferenceScreen) findPreference("pref_security_other_security_settings");
            if (mPrefOtherSecuritySettings != null) {
                mPrefOtherSecuritySettings
                        .setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

                            @Override
                            public boolean onPreferenceClick(Preference preference) {
                                Intent intent = new Intent(getActivity(),
                                        KnoxSettingsOtherSecuritySettingsActivity.class);
                                startActivity(intent);
                                return false;
                            }
                        });
            }

            // The fingerprint supplement switch is always removed from the security category when
            // both exist. setFingerprintSupplememtEnabled still disables the reference on each
            // resume.
            mPrefFingerprintSupplement = (SwitchPreference) findPreference("pref_fingerprint_supplement");
            if (mSecurityCategory != null && mPrefFingerprintSupplement != null) {
                mSecurityCategory.removePreference(mPrefFingerprintSupplement);
            }

			mPrefLockInstantly = (SwitchPreference) findPreference("power_button_instantly_locks");
            if (mSecurityCategory != null && mPrefLockInstantly != null) {
                // The lock-instantly switch exists only in kiosk mode. There the fragment itself
                // handles its changes, writing the system setting in onPreferenceChange.
                if(mIsKioskModeEnabled) {
                	mPrefLockInstantly.setOnPreferenceChangeListener(this);
                } else {
                    mSecurityCategory.removePreference(mPrefLockInstantly);
                }
            }
			
            // The trust agent entry is set up only when isTrustAgentSupported passes for this
            // persona.
            if (mSecurityCategory != null && isTrustAgentSupported(personaID)) {

                DevicePolicyManager dpm = (DevicePolicyManager) getActivity().getSystemService(Context.DEVICE_POLICY_SERVICE);
                boolean isAllowed;
                if((dpm.getKeyguardDisabledFeatures(null)&DevicePolicyManager.KEYGUARD_DISABLE_TRUST_AGENTS)==0) {
                    isAllowed = true;
                } else {
                    isAllowed = false;
                }
                // Scans the active agents in order and stops at the first one whose component
                // equals componentNameTrustAgent.
                ArrayList<TrustAgentUtils.TrustAgentComponentInfo> agents = TrustAgentUtils.getActiveTrustAgents(packageManager, mLockPatternUtils);
                if (agents != null && agents.size() > 0) {
                    for (int i = 0; i < agents.size(); i++) {
                        TrustAgentUtils.TrustAgentComponentInfo agent = agents.get(i);
                        KnoxLog.i("trust agent found " + agent.componentName);
						if (!agent.componentName.equals(componentNameTrustAgent)) {
							KnoxLog.i("not known trust agent" + agent.componentName);
							continue;
						}
						// The preference takes the agent's own title. Its summary reflects both
						// the enabled flag and the policy, as onResume does.
						mTrustAgentPreference = findPreference("pref_express_auth");
						mTrustAgentPreference.setTitle(agent.title);

						boolean isEnabled = mPersona.getIsQuickAccessUIEnabled();
						KnoxLog.i("trust agent isEnabled: " + isEnabled);
						if (isEnabled && isAllowed) {
							mTrustAgentPreference.setSummary(R.string.trust_agent_on);
						} else {
							mTrustAgentPreference.setSummary(R.string.trust_agent_off);
						}

						Log.d("ContainerAgent2", "agent package name: "
								+ agent.componentName.getPackageName());
						Log.d("ContainerAgent2", "agent class name: "
								+ agent.componentName.getClassName());
						// Saved for onResume's reconciliation and for onActivityResult, which
						// opens this agent's settings component after confirmation.
						mTrustAgentComponent = agent;
						mTrustAgentPreference
								.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

									@Override
									public boolean onPreferenceClick(Preference arg0) {
										Log.d("ContainerAgent2", "onCreate going to launchConfirmationActivity");
										// Asks for the container credential before showing agent
										// settings. On RESULT_OK, onActivityResult starts the
										// agent's settings activity for request code 1033.
										boolean result = mChooseLockSettingshelper
												.launchConfirmationActivity(
														1033, null, null);
										Log.d("ContainerAgent2", "onCreate launchConfirmationActivity result: "
												+ result);

										return false;
									}
								});

						// The entry is disabled by policy here but never re-enabled in this
						// method. onResume sets enablement both ways.
						if (!isAllowed) {
							mTrustAgentPreference
									.setEnabled(false);
							KnoxLog.i("This Trust is Disabled by policy");
						}
						// Only one agent is ever bound, so duplicates of the known component later
						// in the list are ignored.
						break;
                    }
                }
            }
            // If no agent matched, or trust agents are unsupported, the express-auth entry is
            // removed so that it never shows with a stale summary.
            if (mSecurityCategory != null && mTrustAgentPreference == null) {
                Preference trustAgentPreference = findPreference("pref_express_auth");
                mSecurityCategory.removePreference(trustAgentPreference);
            }

            mPrefKnoxModeChange = (SwitchPreference) findPreference("pref_quickmode_change");
            if (mPrefKnoxModeChange != null) {
                // Initial state comes from the persona policy rather than any stored preference
                // value.
                mPrefKnoxModeChange.setChecked(mPersonaPolicy.getSwitchNotifEnabled(UserHandle
                        .myUserId()));
                mPrefKnoxModeChange
                        .setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                            @Override
                            public boolean onPreferenceChange(Preference preference, Object newValue) {
                                KnoxLog.d("mPrefKnoxModeChange is Changed");
                                // The change listener runs before the switch updates, so the
                                // inverse of the current checked state is the requested state.
                                // newValue is not read.
                                boolean isChecked = mPrefKnoxModeChange.isChecked() == false;
                                
                                if (isChecked) {
                                    mPersonaPolicy.setSwitchNotifEnabled(
                                            UserHandle.myUserId(), true);
                                    KnoxLog.d("[mPrefKnoxModeChange]Checked getSwitchNotifEnabled : "
                                            + mPersonaPolicy.getSwitchNotifEnabled(UserHandle
                                                    .myUserId()));
                                } else {
                                    mPersonaPolicy.setSwitchNotifEnabled(
                                            UserHandle.myUserId(), false); 
                                    KnoxLog.d("[mPrefKnoxModeChange]UnChecked getSwitchNotifEnabled : "
                                            + mPersonaPolicy.getSwitchNotifEnabled(UserHandle
                                                    .myUserId()));
                                }
                                // Broadcasts the value read back from policy, not the requested
                                // one, to the owner user. If the fragment has detached, the
                                // broadcast is skipped and logged.
                                Intent i = new Intent();
                                i.setAction("samsung.knox.intent.action.MODE_SWITCH_CHANGED");
                                boolean modeSwitcher = mPersonaPolicy.getSwitchNotifEnabled(UserHandle
                                        .myUserId());
                                i.putExtra("modeSwitcherValue", modeSwitcher);
                                Context context = getActivity();
                                if (context != null) {
                                    context.sendBroadcastAsUser(i, UserHandle.OWNER);
                                } else {
                                    KnoxLog.i("ContainerAgent2",
                                            "mPrefKnoxModeChange onPreferenceChange : Context is null, cant send broadcast");
                                }
                                // Returning true lets the switch toggle itself to match the new
                                // policy state.
                                return true;

                            }

                        });
                // The mode switch is taken off the main screen for lightweight containers and in
                // kiosk mode, after its listener is already attached.
                if (mPrefMain != null && (pInfo.isLightWeightContainer || mIsKioskModeEnabled)) {
                    mPrefMain.removePreference(mPrefKnoxModeChange);
                }
            }

            mPrefHideShowSecureFolder = (SwitchPreference) findPreference("pref_hide_secure_folder");
            if (mPrefHideShowSecureFolder != null) {
                if (mIsSecureFolder) {
                    // For Secure Folders the title embeds the product name. The checked state
                    // comes from a private shared preference that defaults to not hidden.
                    mPrefHideShowSecureFolder.setTitle(getString(R.string.knox_hide_knox_name,
                            getString(R.string.app_name_b2c)));
                    SharedPreferences pref = Utils.getSharedPreferences(getActivity(),
                            "STATUS_OF_HID_SECUREFOLDER",
                            Context.MODE_PRIVATE);
                    boolean isHideSecureFolder = pref.getBoolean(
                            "STATUS_OF_HID_SECUREFOLDER", false);
                    mPrefHideShowSecureFolder.setChecked(isHideSecureFolder);

                    mPrefHideShowSecureFolder
                            .setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                                @Override
                                public boolean onPreferenceChange(Preference preference,
                                        Object newValue) {
                                    Log.e(this.toString(),
                                            "mPrefHideShowSecureFolder is Changed. :"
                                                    + mPrefHideShowSecureFolder.isChecked());
                                    final ComponentName cname = new ComponentName(
                                            "com.sec.knox.switcher",
                                            "com.sec.knox.switcher.SwitchSfActivity");
                                    // newValue is the requested state. The listener returns false
                                    // so the switch does not toggle itself. It is checked or
                                    // unchecked only after the component and shortcut changes
                                    // succeed. A package manager failure leaves both the switch and the
                                    // saved flag unchanged.
                                    if ((Boolean) newValue) {
                                        // Component state is changed through a package manager
                                        // bound to user 0, so the switcher entry is hidden or
                                        // shown in the owner user rather than in the container.
                                        PackageManager pm = getActivity().createContextAsUser(new UserHandle(0), 0).getPackageManager();
                                        try {
                                            String name = null;
                                            PackageManager iPackageManager = getActivity().getPackageManager();
                                            // The shortcut name is resolved in order: a renamed
                                            // label for persona ids of 150 and above, then the
                                            // launcher label of the switcher activity in user 0,
                                            // then a fixed settings string.
                                            if (personaID >= 150 && mPersona != null) {
                                                name = mPersona.getKnoxNameChanged(
                                                        "com.sec.knox.switcher", personaID);
                                            }
                                            if (name == null) {
                                                Intent mainIntent = new Intent(
                                                        Intent.ACTION_MAIN, null);
                                                mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                                                mainIntent.setComponent(cname);
                                                List<ResolveInfo> apps = null;
                                                try {
                                                    // A runtime failure in the query is caught here, so
                                                    // the fallback name is still used and hiding goes
                                                    // ahead.
                                                    apps = iPackageManager
                                                            .queryIntentActivitiesAsUser(mainIntent,
                                                                    0, 0);
                                                    if (apps != null && apps.size() > 0) {
                                                        name = apps.get(0)
                                                                .loadLabel(
                                                                        getActivity()
                                                                                .getPackageManager())
                                                                .toString();
                                                    }
                                                } catch (RuntimeException e1) {
                                                    Log.e("ContainerAgent2",
                                                            "There is an exception!");
                                                    e1.printStackTrace();
                                                }
                                            }
                                            if (name == null) {
                                                name = getActivity().getString(
                                                        R.string.app_name_settings_b2c);
                                            }
                                            // The switcher component is disabled before the
                                            // shortcut is removed. If disabling throws, the outer
                                            // catch skips the shortcut removal, the saved flag and
                                            // the switch update.
                                            pm.setComponentEnabledSetting(cname,
                                                    PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                                                    PackageManager.DONT_KILL_APP);
                                            // The uninstall broadcast carries the resolved name
                                            // and an intent matching the switcher's launcher
                                            // entry.
                                            Intent shortcut = new Intent(
                                                    "com.android.launcher.action.UNINSTALL_SHORTCUT");
                                            shortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME, name);
                                            shortcut.putExtra(
                                                    Intent.EXTRA_SHORTCUT_INTENT,
                                                    new Intent(Intent.ACTION_MAIN).addCategory(
                                                            Intent.CATEGORY_LAUNCHER).setComponent(
                                                            cname));
                                            getActivity().sendBroadcast(shortcut);
                                            // also remove the remote shortcuts of this user
                                            Intent i = new Intent();
                                            // Asks the remote shortcut service, running as the
                                            // owner, to remove every remote shortcut created for
                                            // this persona id.
                                            i.setComponent(new ComponentName(
                                                    "com.samsung.knox.rcp.components",
                                                    "com.samsung.knox.rcp.components.remoteshortcut.RCPRemoteShortcutProvider"));
                                            Bundle bundle = new Bundle();
                                            bundle.putInt("userId", personaID);
                                            bundle.putString("createOrRemove", "removeAllForUser");
                                            i.putExtras(bundle);
                                            getActivity().getApplicationContext().startServiceAsUser(
                                                    i, UserHandle.OWNER);
                                            // The saved flag is written only after all the steps
                                            // above succeed. It is the value read back when the
                                            // screen is next built.
                                            Utils.savePreference(getActivity(),
                                                    "STATUS_OF_HID_SECUREFOLDER",
                                                    "STATUS_OF_HID_SECUREFOLDER", true);
                                            mPrefHideShowSecureFolder.setChecked(true);
                                        } catch (RuntimeException e1) {
                                            e1.printStackTrace();
                                        }
                                    } else {
                                        // Unhiding only re-enables the switcher component. No
                                        // shortcut is created here, and the flag and switch change
                                        // only if enabling succeeds.
                                        PackageManager packageManager = getActivity()
                                                .createContextAsUser(new UserHandle(0), 0).getPackageManager();
                                        try {
                                            packageManager
                                                    .setComponentEnabledSetting(
                                                            cname,
                                                            PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                                                            PackageManager.DONT_KILL_APP);
                                            Utils.savePreference(getActivity(),
                                                    "STATUS_OF_HID_SECUREFOLDER",
                                                    "STATUS_OF_HID_SECUREFOLDER", false);
                                            mPrefHideShowSecureFolder.setChecked(false);
                                        } catch (RuntimeException e1) {
                                            e1.printStackTrace();
                                        }
                                    }
                                    return false;
                                }
                            });
                } else {
                    // Outside a Secure Folder the hide switch is removed and its field cleared, so
                    // later code sees null.
                    mPrefMain.removePreference(mPrefHideShowSecureFolder);
                    mPrefHideShowSecureFolder = null;
                }
            }

            mPrefNotifications = (PreferenceScreen) findPreference("pref_notifications_notifications");
            if (mPrefNotifications != null) {
                mPrefNotifications
                        .setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

                            @Override
                            public boolean onPreferenceClick(Preference preference) {
                                Intent intent = new Intent(getActivity(),
                                        KnoxSettingsNotificationsActivity.class);
                                startActivity(intent);
                                return false;
                            }
                        });
            }

            mPrefAppInstallation = (PreferenceScreen) findPreference("pref_general_app_installation");
            if (mPrefAppInstallation != null) {
                mPrefAppInstallation
                        .setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

                            @Override
                            public boolean onPreferenceClick(Preference preference) {
                                Context context = getActivity();
                                Intent intent = new Intent(
                                        context,
                                        KnoxSettingsAppChooserActivity.class);
                                // Utils.showDialogForAddApps decides whether to show a dialog or
                                // start the app chooser with this intent and persona.
                                Utils.showDialogForAddApps(context, intent, mPersona, personaID);
                                return false;
                            }
                        });
            }
            // App installation is hidden for user-managed, lightweight and kiosk containers.
            // setCheckButton can still change the enablement of the reference.
            if (mAppAndFileMgrCategory != null && mPrefAppInstallation != null && pInfo != null
                    && (pInfo.isUserManaged || pInfo.isLightWeightContainer || mIsKioskModeEnabled)) {
                mAppAndFileMgrCategory.removePreference(mPrefAppInstallation);
            }
            
            mPrefCallerIdToShow = (SwitchPreference) findPreference("pref_general_callerid_to_show");
            // The caller id switch is always removed when the category holds it.
            if (mAppAndFileMgrCategory != null && mPrefCallerIdToShow != null) {
                mAppAndFileMgrCategory.removePreference(mPrefCallerIdToShow);
            }
			
			mPrefAppsToShow = (SwitchPreference) findPreference("pref_general_apps_to_show");
            if (mPrefAppsToShow != null) {
				// Starts checked, and unchecks if the call or SMS shortcut activity is missing on
				// a device that supports that feature.
				mPrefAppsToShow.setChecked(true);
                if (Utils.isVoiceCapable(getActivity())) {
					try {
						packageManager.getActivityInfo(componentNameCall, 0);
					} catch(android.content.pm.PackageManager.NameNotFoundException e) {
						mPrefAppsToShow.setChecked(false);
					}
                }
                if (Utils.isSMSCapable(getActivity())) {
					try {
						packageManager.getActivityInfo(componentNameSms, 0);
					} catch(android.content.pm.PackageManager.NameNotFoundException e) {
						mPrefAppsToShow.setChecked(false);
					}
                }
                // Clicks go to appToShow, which reads the switch's checked state to decide whether
                // to enable or disable the shortcut components.
                mPrefAppsToShow
                        .setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                            @Override
                            public boolean onPreferenceClick(Preference preference) {
                                KnoxLog.d("mPrefAppsToShow is Clicked");
                                appToShow();
                                return false;
                            }
                        });
            }
            // The switch is taken out of the category whenever both exist, after its listener has
            // been attached.
            if (mAppAndFileMgrCategory != null && mPrefAppsToShow != null) {
                mAppAndFileMgrCategory.removePreference(mPrefAppsToShow);
            }

            mPrefDataSharing = (PreferenceScreen) findPreference("pref_general_data_sharing_settings");
            if (mPrefDataSharing != null) {
                mPrefDataSharing
                        .setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                            @Override
                            public boolean onPreferenceClick(Preference preference) {
                                Intent intent = new Intent(getActivity(),
                                        KnoxSettingsDataToShareActivity.class);
                                startActivity(intent);
                                return false;
                            }
                        });
            }
            // Data sharing is hidden only in kiosk mode. Otherwise setCheckButton enables it when
            // any of the four sync policies allows change.
            if (mAppAndFileMgrCategory != null && mPrefDataSharing != null) {
                if (mIsKioskModeEnabled) {
                    mAppAndFileMgrCategory.removePreference(mPrefDataSharing);
                }
            }

            mPrefAccount = (PreferenceScreen) findPreference("pref_general_accounts");
            if (mPrefAccount != null) {

                // Opens the system account settings with an up arrow and a Knox title. It follows
                // the same launch pattern used for the application manager, data usage and
                // keyboard entries.
                mPrefAccount.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        Intent intent = new Intent();
                        intent.putExtra(":settings:show_navigation_up", true);
                        intent.putExtra(":settings:show_fragment_title_resid_knox",
                                R.string.knox_general_accounts);
                        intent.setClassName("com.android.settings",
                                "com.android.settings.Settings$AccountSettingsActivity");
                        if (Utils.isDualScreenFeatureEnabled()) {
                            Utils.setDualScreenIntent(getActivity(), intent);
                        }
                        try {
                            startActivity(intent);
                        } catch (ActivityNotFoundException e) {
                            e.printStackTrace();
                        }
                        return false;
                    }
                });
            }

            mPrefAppliactionManger = (PreferenceScreen) findPreference("pref_general_application_manager");
            if (mPrefAppliactionManger != null) {
                mPrefAppliactionManger
                        .setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

                            @Override
                            public boolean onPreferenceClick(Preference preference) {
                                Intent intent = new Intent();
                                intent.putExtra(":settings:show_navigation_up", true);
                                intent.putExtra(":settings:show_fragment_title_resid_knox",
                                        R.string.knox_general_application_manager);
                                intent.setClassName("com.android.settings",
                                        "com.android.settings.Settings$ManageApplicationsActivity");
                                if (Utils.isDualScreenFeatureEnabled()) {
                                    Utils.setDualScreenIntent(getActivity(), intent);
                                }
                                try {
                                    startActivity(intent);
                                } catch (ActivityNotFoundException e) {
                                    e.printStackTrace();
                                }
                                return false;
                            }
                        });
            }

            mPrefDataUsage = (PreferenceScreen) findPreference("pref_general_datausage");
            if (mPrefDataUsage != null) {
                mPrefDataUsage.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        Intent intent = new Intent();
                        intent.putExtra(":settings:show_navigation_up", true);
                        intent.putExtra(":settings:show_fragment_title_resid_knox",
                                R.string.knox_general_datausage);
                        intent.setClassName("com.android.settings",
                                "com.android.settings.Settings$DataUsageSummaryActivity");
                        if (Utils.isDualScreenFeatureEnabled()) {
                            Utils.setDualScreenIntent(getActivity(), intent);
                        }
                        try {
                            startActivity(intent);
                        } catch (ActivityNotFoundException e) {
                            e.printStackTrace();
                        }
                        return false;
                    }
                });
            }

            mPrefKeyboardInputMethods = (PreferenceScreen) findPreference("pref_general_keyboard_input_methods");
            if (mPrefKeyboardInputMethods != null) {
                // Before Knox 2.7.0 the entry uses the older keyboard title. Kiosk mode overrides
                // either with the language and input title, because that check runs second.
                if (!PersonaManager
                        .isKnoxVersionSupported(PersonaManager.KnoxContainerVersion.KNOX_CONTAINER_VERSION_2_7_0)) {
                    mPrefKeyboardInputMethods
                            .setTitle(R.string.knox_general_keyboard_input_methods);
                }
				if (mIsKioskModeEnabled) {
                    mPrefKeyboardInputMethods
                            .setTitle(R.string.knox_general_language_and_input);
                }
                mPrefKeyboardInputMethods
                        .setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

                            @Override
                            public boolean onPreferenceClick(Preference preference) {
                                Intent intent = new Intent();
                                intent.putExtra("KnoxContainer", true);
                                intent.putExtra(":settings:show_navigation_up", true);
                                // The title passed to the settings activity follows the same
                                // precedence as the entry's title: kiosk first, then the version
                                // check, then the newest label.
                                if (mIsKioskModeEnabled) {
                                    intent.putExtra(
                                            ":settings:show_fragment_title_resid_knox",
                                            R.string.knox_general_language_and_input);
                                } else if (!PersonaManager
                                        .isKnoxVersionSupported(PersonaManager.KnoxContainerVersion.KNOX_CONTAINER_VERSION_2_7_0)) {
                                    intent.putExtra(
                                            ":settings:show_fragment_title_resid_knox",
                                            R.string.knox_general_keyboard_input_methods);
                                } else {
                                    intent.putExtra(
                                            ":settings:show_fragment_title_resid_knox",
                                            R.string.knox_general_keyboard_settings_input_methods);
                                }
                                intent.setClassName(
                                        "com.android.settings",
                                        "com.android.settings.Settings$InputMethodAndLanguageSettingsActivity");
                                if (Utils.isDualScreenFeatureEnabled()) {
                                    Utils.setDualScreenIntent(getActivity(), intent);
                                }
                                try {
                                    startActivity(intent);
                                } catch (ActivityNotFoundException e) {
                                    e.printStackTrace();
                                }
                                return false;
                            }
                        });
            }
            mPreflaunchertype = (PreferenceScreen) findPreference("pref_general_launcher_type");
            if (mPreflaunchertype != null) {
                mPreflaunchertype
                        .setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

                            @Override
                            public boolean onPreferenceClick(Preference preference) {
                                Intent intent = new Intent(getActivity(),
                                        KnoxSettingsContainerType.class);
                                // Request code 1234. A RESULT_OK for it finishes this activity in
                                // onActivityResult.
                                startActivityForResult(intent, 1234);
                                return false;
                            }
                        });
            }
            // Only lightweight configurations carry the folder flag. A null configuration leaves
            // layout switching disallowed.
            KnoxConfigurationType typeObj = KnoxContainerManager
                    .getConfigurationType(personaID);
            String isFolderDisabledChangeLayout = null;
            if (typeObj instanceof LightweightConfigurationType) {
                isFolderDisabledChangeLayout = ((LightweightConfigurationType) typeObj)
                        .getFolderDisabledChangeLayout();
            }
            boolean mAllowChangeLayout = false;
            if (typeObj != null) {
                mAllowChangeLayout = typeObj.isLayoutSwitchingAllowed();
            }
            // The launcher type entry is removed if container types are unavailable before Knox
            // 2.2.0, in kiosk mode, when the folder flag is exactly "true" (case-sensitive), or
            // when layout switching is not allowed.
            if ((mPreflaunchertype != null && !isContainerTypeAvailable())
                    || PersonaManager.isKioskModeEnabled(getActivity())
                    || (isFolderDisabledChangeLayout != null
                            && "true".compareTo(isFolderDisabledChangeLayout) == 0)
                    || !mAllowChangeLayout) {
                if (mPrefMain != null) {
                    mPrefMain.removePreference(mPreflaunchertype);
                }
            }

            mPrefBackup = (PreferenceScreen) findPreference("pref_general_backup");
            if (mPrefBackup != null) {
                mPrefBackup.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        KnoxLog.i("ContainerAgent2", mPrefBackup.getTitle() + " clicked");
                        Intent intent = new Intent(getActivity(),
                                KnoxSettingsGeneralBackupActivity.class);
                        startActivity(intent);
                        return false;
                    }
                });
            }
            if (mGeneralCategory != null && mPrefBackup != null) {
                // all types of containers should not have backup menu
                mGeneralCategory.removePreference(mPrefBackup);
            }
            
            mPrefRestore = (PreferenceScreen) findPreference("pref_general_restore");
            if (mPrefRestore != null) {
                mPrefRestore.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        Intent intent = new Intent(getActivity(), BNRKnoxRestoreActivity.class);
                        intent.putExtra("FromSetupWizard", false);
                        startActivity(intent);
                        return false;
                    }
                });
            }
            if (mGeneralCategory != null && mPrefRestore != null) {
                // admin managed containers should not have the restore menu
                if (pInfo != null && (!pInfo.isUserManaged)) {
                    mGeneralCategory.removePreference(mPrefRestore);
                }
            }

            // One entry serves both flows: Secure Folders open the backup dialog, and other
            // containers open the remove confirmation.
            mPrefBackupAndUninstall = (PreferenceScreen) findPreference("pref_general_backup_uninstall");
            if (mPrefBackupAndUninstall != null) {
                mPrefBackupAndUninstall
                        .setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

                            @Override
                            public boolean onPreferenceClick(Preference preference) {
                                KnoxLog.i("ContainerAgent2",
                                        mPrefBackupAndUninstall.getTitle() + " clicked");
                                if (mIsSecureFolder) {
                                    Intent intent = new Intent(getActivity(),
                                            SecureFolderBackupDialogActivity.class);
                                    startActivity(intent);
                                } else {
                                    Intent intent = new Intent(getActivity(),
                                            KnoxRemoveConfirmActivity.class);
                                    startActivity(intent);
                                }

                                return false;
                            }
                        });
            }

            mPrefAboutKnox = (PreferenceScreen) findPreference("pref_general_about_knox");
            if (mPrefAboutKnox != null) {
                // Secure Folders get a b2c title here. modifyPreferencesforEC is skipped for them,
                // so the "KNOX" replacement never runs on this title.
                if (mIsSecureFolder) {
                    mPrefAboutKnox.setTitle(R.string.knox_general_about_knox_b2c);
                }
                mPrefAboutKnox
                        .setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

                            @Override
                            public boolean onPreferenceClick(Preference preference) {
                                Intent intent = new Intent(getActivity(), 
                                        KnoxSettingsAboutKnoxActivity.class);
                                startActivity(intent);
                                return false;
                            }
                        });
            }
            mPrefHelp = (PreferenceScreen) findPreference("pref_general_help");
            if (mPrefHelp != null) {
                mPrefHelp
                .setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        // Records a HELP event in the settings database under this persona's id
                        // before opening help in menu mode.
                        Utils.updateKnoxSettingsDb(getActivity(),
                                String.valueOf(pInfo.id), "HELP", "");
                        Intent intent = new Intent(getActivity(), KnoxHelpMainActivity.class);
                        intent.putExtra("launched_from_menu", true);
                        startActivity(intent);
                        return false;
                    }
                });
            }
            mPrefMyKnoxFeedback = (PreferenceScreen) findPreference("pref_general_myknox_feedback");
            if(mPrefMyKnoxFeedback != null) {
                mPrefMyKnoxFeedback.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        // Passes this app's package name to the feedback launcher. The entry's
                        // visibility is re-evaluated on every resume.
                        Intent intent = new Intent();
                        intent.putExtra("packagename", getActivity().getApplicationContext().getPackageName());
                        intent.setClassName("com.samsung.knox.myknoxfeedback", "com.samsung.knox.myknoxfeedback.MyKnoxFeedbackLauncher");
                        try {
                            startActivity(intent);
                        } catch (ActivityNotFoundException e) {
                            e.printStackTrace();
                        }
                        return false;
                    }
                });
                if (mGeneralCategory != null) {
                    // Removed at build time when the feedback package reports no menu. onResume
                    // may add it back later.
                    if(!Utils.isMyKnoxSupportMenuAvailable(getActivity(), mPersona, "com.samsung.knox.myknoxfeedback", "myknox_settings_menu_available", UserHandle.myUserId())) {
                        mGeneralCategory.removePreference(mPrefMyKnoxFeedback);
                    }
                }
            }
            mPrefMyKnoxBackupAndRestore = (PreferenceScreen) findPreference("pref_general_backup_and_restore");
                if(mPrefMyKnoxBackupAndRestore != null) {
                    mPrefMyKnoxBackupAndRestore.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                        
                        @Override
                        public boolean onPreferenceClick(Preference preference) {
                            Intent intent = new Intent();
                            intent.putExtra("packagename", getActivity().getApplicationContext().getPackageName());
                            intent.putExtra(":settings:show_navigation_up", true);
                            // Opens the backup and restore app with this app's package name and an
                            // up arrow.
                            intent.setClassName("com.samsung.knox.bnr", "com.samsung.knox.bnr.ui.MainActivity");
                            try {
                                startActivity(intent);
                            } catch (ActivityNotFoundException e) {
                                e.printStackTrace();
                            }
                            return false;
                        }
                    });
                    if (mGeneralCategory != null) {
                        // At build time the entry is removed only when both the menu flag and the
                        // 2.6.0 version check fail. onResume removes it when either fails.
                        if(!Utils.isMyKnoxSupportMenuAvailable(getActivity(), mPersona, "com.samsung.knox.bnr", "myknox_settings_menu_available", UserHandle.myUserId()) && 
                                !PersonaManager.isKnoxVersionSupported(PersonaManager.KnoxContainerVersion.KNOX_CONTAINER_VERSION_2_6_0)) {
                            mGeneralCategory.removePreference(mPrefMyKnoxBackupAndRestore);
                        }
                    }
                }
            // Help is hidden in kiosk mode.
            if (mGeneralCategory != null && mPrefHelp != null) {
                if (mIsKioskModeEnabled) {
                    mGeneralCategory.removePreference(mPrefHelp);
                }
            }
            PreferenceScreen mPrefLaunchAdmin = (PreferenceScreen) findPreference("pref_general_app_launchadmin");
            if (mPrefLaunchAdmin != null) {
                // The admin launcher stays only when the persona itself reports kiosk mode, or
                // when the general category is missing.
                if (mGeneralCategory != null
                        && (!pInfo.isKioskModeEnabled)) {
                    mGeneralCategory.removePreference(mPrefLaunchAdmin);
                } else {
                    mPrefLaunchAdmin
                            .setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                                public boolean onPreferenceClick(Preference preference) {
                                    // Finds the admin package, queries its launcher activities in
                                    // user 0 and starts the first match as user 0. Nothing happens
                                    // when there is no package or no match.
                                    String adminpkg = getAdminPackage();
                                    if (adminpkg != null) {
                                        Intent in = new Intent(Intent.ACTION_MAIN);
                                        in.addCategory(Intent.CATEGORY_LAUNCHER);
                                        in.setPackage(adminpkg);
                                        List<ResolveInfo> ris = getActivity().getPackageManager()
                                                .queryIntentActivitiesAsUser(in,
                                                        0, 0);
                                        if (ris != null && ris.size() > 0) {
                                            ResolveInfo launchable = ris.get(0);
                                            ActivityInfo activity = launchable.activityInfo;
                                            ComponentName name = new ComponentName(
                                                    activity.applicationInfo.packageName,
                                                    activity.name);
                                            try {
                                                Intent intent = new Intent();
                                                intent.setComponent(name);
                                                getActivity().getApplicationContext()
                                                        .startActivityAsUser(
                                                                intent,
                                                                new UserHandle(0));
                                                Log.d("ContainerAgent2",
                                                        "Starting admin activity "
                                                                + name);
                                            } catch (ActivityNotFoundException e) {
                                                Log.d("ContainerAgent2",
                                                        "ActivityNotFoundException for "
                                                                + name + ", " + e);
                                            }
                                        }
                                    }
                                    // Returning true marks the click as handled, unlike the other
                                    // entries, which return false.
                                    return true;
                                }
                            });
                }
            }
        }
    }

    /**
     * Replaces placeholders in titles and summaries with the container's display name. It looks up
     * any reference still null because it may run without a prior lookup. It is called only for
     * non-Secure Folder containers.
     */
    private void modifyPreferencesforEC() {
        if (mPersona != null) {
            // EC containers use their EC name and all others use the persona name. The result
            // stays in mKnoxName for later use.
            boolean isEC = mPersona.isECContainer(personaID);
            if (isEC) {
                mKnoxName = mPersona.getECName(personaID);
            } else {
                mKnoxName = PersonaManager.getPersonaName(getActivity().getApplicationContext(),
                        personaID);
            }
            if (mPreflaunchertype == null) {
                mPreflaunchertype = (PreferenceScreen) findPreference("pref_general_launcher_type");
            }
            if (mPrefKnoxModeChange == null) {
                mPrefKnoxModeChange = (SwitchPreference) findPreference("pref_quickmode_change");
            }
            if (mPrefTimeout == null) {
                mPrefTimeout = (PreferenceScreen) findPreference("pref_samsung_timeout");
            }
            if (mPrefDataSharing == null) {
                mPrefDataSharing = (PreferenceScreen) findPreference("pref_general_data_sharing_settings");
            }
            if (mPrefAppInstallation == null) {
                mPrefAppInstallation = (PreferenceScreen) findPreference("pref_general_app_installation");
            }
            if (mPrefAppsToShow == null) {
                mPrefAppsToShow = (SwitchPreference) findPreference("pref_general_apps_to_show");
            }
            if (mPrefAboutKnox == null) {
                mPrefAboutKnox = (PreferenceScreen) findPreference("pref_general_about_knox");
            }
            if (mPrefFingerprintSupplement == null) {
                mPrefFingerprintSupplement = (SwitchPreference) findPreference("pref_fingerprint_supplement");
            }
            if (mPreflaunchertype != null) {
                mPreflaunchertype.setTitle(getString(R.string.knox_launcher_type, mKnoxName));
            }
            if (mPrefKnoxModeChange != null) {
                mPrefKnoxModeChange.setSummary(getString(R.string.knox_quickmode_change_summary,
                        mKnoxName));
            }
            if (mPrefTimeout != null) {
                mPrefTimeout.setTitle(getString(R.string.knox_security_timeout, mKnoxName));
            }
            if (mPrefDataSharing != null) {
                mPrefDataSharing.setSummary(getString(
                        R.string.knox_general_data_sharing_settings_summary, mKnoxName));
            }
            if (mPrefAppInstallation != null) {
                mPrefAppInstallation.setSummary(getString(
                        R.string.knox_general_app_installation_summary, mKnoxName));
            }
            if (mPrefAppsToShow != null) {
                mPrefAppsToShow.setSummary(getString(R.string.knox_general_show_phone_messsages_sum,
                        mKnoxName,
                        mKnoxName));
            }
            if (mPrefAboutKnox != null) {
                // About Knox does a plain text substitution of "KNOX" in the existing title, so a
                // title without that word is left as it is.
                mPrefAboutKnox.setTitle(mPrefAboutKnox.getTitle().toString()
                        .replace("KNOX", mKnoxName));
            }
            if (mPrefFingerprintSupplement != null) {
                mPrefFingerprintSupplement.setSummary(getString(R.string.fingerprint_supplement_summary,
                        mKnoxName));
            }
        }
    }

    /**
     * Returns true only on Knox 2.4.0 or later when PersonaInfo is available, full SDP is not
     * active and no kiosk container exists on the device. The lookup itself uses the personaID
     * field.
     */
    @SuppressWarnings("deprecation")
    private boolean isTrustAgentSupported(int personaId) {
        boolean result = false;
        if (!PersonaManager
                .isKnoxVersionSupported(PersonaManager.KnoxContainerVersion.KNOX_CONTAINER_VERSION_2_4_0)) {
            Log.d("ContainerAgent2", "Knox version not supported for trust agent");
        } else {
            PersonaManager pm = (PersonaManager) getActivity().getSystemService(
                    "persona");
            if (pm == null) {
                KnoxLog.i("ContainerAgent2", "isTrustAgentSupported pm is null");
            } else {
                PersonaInfo pInfo = pm.getPersonaInfo(personaID);
                if (pInfo == null) {
                    KnoxLog.i("ContainerAgent2", "isTrustAgentSupported pInfo is null");
                }
                else if (pInfo != null && pInfo.sdpEnabled && !pInfo.isSdpMinor) {
                    KnoxLog.i("not supportted for SDP full for express auth");
                } else if (pm.isKioskContainerExistOnDevice()) {
                    KnoxLog.i("not supportted for COM container for express auth");
                } else {
                    result = true;
                }
            }
        }
        return result;
    }

    /**
     * Compares the running Knox container version with 2.2.0. Equal or later returns true.
     */
    public boolean isContainerTypeAvailable() {
        boolean result = false;
        if (PersonaManager.getKnoxContainerVersion().compareTo(
                PersonaManager.KnoxContainerVersion.KNOX_CONTAINER_VERSION_2_2_0) >= 0) {
            result = true;
        }
        return result;
    }

    /**
     * Takes the first persona from the persona list and the first proxy admin registered for it,
     * then returns that admin component's package. It returns null when the persona list is null,
     * no admins exist or the component is null.
     */
    private String getAdminPackage() {
        if (mPersona != null && mPersona.getPersonas() != null) {
            PersonaInfo pi = mPersona.getPersonas().get(0);
            List<ProxyDeviceAdminInfo> infolist = getEDM().getProxyAdmins(pi.id);
            if (infolist != null && infolist.size() > 0) {
                ProxyDeviceAdminInfo info = infolist.get(0);
                ComponentName comp = info.getComponent();
                if (comp != null) {
                    KnoxLog.e("ContainerAgent2", "Admin PackageName : " + comp);
                    return comp.getPackageName();
                }
            }
        }
        return null;
    }

    // enables or disables the preferences that depend on container policies
    private void setCheckButton() {
        // A RemoteException from any of the four sync-policy calls skips everything in this
        // method, so all enablement stays as it was.
        try {
            if (mContainerService != null) {
                // The four calls ask whether contacts and calendar export and import settings may
                // be changed. Data sharing stays enabled if even one is true and is disabled only
                // when all four are false.
                boolean dataSyncPolicyKnoxContacts = mContainerService.getAllowChangeDataSyncPolicy(null, "Contacts", "knox-export-data");
                boolean dataSyncPolicyKnoxCalendar = mContainerService.getAllowChangeDataSyncPolicy(null, "Calendar", "knox-export-data");
            	boolean dataSyncPolicyPersonalContacts = mContainerService.getAllowChangeDataSyncPolicy(null, "Contacts", "knox-import-data");
            	boolean dataSyncPolicyPersonalCalendar = mContainerService.getAllowChangeDataSyncPolicy(null, "Calendar", "knox-import-data");
            	if(mPrefDataSharing != null) {
            		if(!dataSyncPolicyKnoxContacts && !dataSyncPolicyKnoxCalendar && !dataSyncPolicyPersonalContacts && !dataSyncPolicyPersonalCalendar)
            			mPrefDataSharing.setEnabled(false);
            		else
            			mPrefDataSharing.setEnabled(true);
            	}
                try{
                    if (mEkm != null) {
                    	boolean status = false;
                    	// App installation follows whether moving apps into the container is
                    	// allowed. Without a container manager, status is false, so the entry is
                    	// disabled.
                    	KnoxContainerManager containerMgr = mEkm.getKnoxContainerManager(getActivity(), UserHandle.myUserId());
                		if(containerMgr != null){
                			RCPPolicy rcpPolicy = containerMgr.getRCPPolicy();
                			status = rcpPolicy.isMoveAppsToContainerAllowed();
                		}
                		else{
                			status = false;
                		}
                		if(mPrefAppInstallation != null){
                			mPrefAppInstallation.setEnabled(status);
                		}
                		if(containerMgr != null){
                			ContainerConfigurationPolicy configPolicy = containerMgr.getContainerConfigurationPolicy();
                			// Lock type and timeout follow the container's enforce-auth flag and
                			// are disabled when it is false or no container manager exists.
                			status = configPolicy.getEnforceAuthForContainer();
                		}
                		else{
                			status = false;
                		}
                		if(mPrefLocktype != null){
							mPrefLocktype.setEnabled(status);
                        }
                		// If mPrefTimeout is null, the resulting NullPointerException is caught
                		// below and logged, after lock type has already been set.
                		mPrefTimeout.setEnabled(status);
                    }
                } catch (SecurityException e) {
                    KnoxLog.e("ContainerAgent2", "SecurityException: " + e);
                } catch (NullPointerException npe) {
                    KnoxLog.e("ContainerAgent2", "NullPointerException: " + npe);
                }
            }
        } catch (RemoteException e) {
            e.printStackTrace();
            KnoxLog.e("ContainerAgent2", "setCheckButton error message : " + e.getMessage());
        }
    }
    
    private EnterpriseDeviceManager getEDM() {
        EnterpriseDeviceManager edm = (EnterpriseDeviceManager) getActivity().getSystemService(
                "enterprise_policy");
        return edm;
    }
    
    /**
     * Matches by exact string equality against the decimal form of timeOut. For example, 300000
     * matches "300000" but not "300000.0". With no match it returns 0.
     */
    private int getScreenTimeOffValuesIdx(long timeOut) {
        KnoxLog.i("ContainerAgent2", "getScreenTimeOffValuesIdx");
        for (int idx = 0; idx < timeOutValues.length; idx++) {
            if (timeOutValues[idx].equals(String.valueOf(timeOut))) {
                KnoxLog.i("ContainerAgent2", "getScreenTimeOffValuesIdx : " + timeOutValues[idx]);
                return idx;
            }
        }
        KnoxLog.i("ContainerAgent2", "getScreenTimeOffValuesIdx : " + timeOutValues[0]);
        // default value is the first element in the array
        return 0;
    }

    /**
     * Builds the lock type summary from the stored password quality and the biometric flags, then
     * reconciles the shared-preference record with it. When the record differs from the detected
     * type, it writes the new type to the settings database and then saves it.
     */
    private void setLockTypeSummary() {
        KnoxLog.i("ContainerAgent2", "setLockTypeSummary");

        Context context = getActivity();
        String personaId = String.valueOf(UserHandle.myUserId());
        if (mPrefLocktype == null) {
            mPrefLocktype = (PreferenceScreen) findPreference("pref_security_locktype");
        }
        boolean isFingerPlus = false;
        boolean isSwitchedIris = false;
        try {
            // A missing finger-print-plus setting is logged and leaves isFingerPlus false.
            if(Settings.System.getInt(getContentResolver(), "knox_finger_print_plus") == 1)
                isFingerPlus = true;
            else
                isFingerPlus = false;
        } catch (Settings.SettingNotFoundException e) {
            KnoxLog.d("SettingNotFoundException : " + e.getMessage());
            e.printStackTrace();
        }
        KnoxLog.d("isFingerPlus : " + isFingerPlus);
        int currentLockTypeQuality = mLockPatternUtils
                .getKeyguardStoredPasswordQuality(UserHandle.myUserId());
        // When the fingerprint lockscreen is active and finger-plus is off, the stored quality is
        // replaced with 397312 so that the switch below shows the fingerprint summary.
        if (!isFingerPlus && mLockPatternUtils.isFingerPrintLockscreen(UserHandle.myUserId())) {
            currentLockTypeQuality = 397312;
        }
        int newLockTypeQuality = currentLockTypeQuality;
        String mPrefSavedLockType = Utils.loadPreferenceAsString(context, "EXISTING_LOCK_TYPE", "pref_lock_type");
        // When the biometric type queried with 16 is set and finger-plus is off, the summary is
        // fixed to iris, only an empty record is filled, and the method returns before the quality
        // switch.
        if (mLockPatternUtils.getBiometricLockscreen(16, UserHandle.myUserId()) != 0) {
            isSwitchedIris = true;
            if (!isFingerPlus) {
                mPrefLocktype.setSummary(getString(R.string.knox_lock_iris));
                if (mPrefSavedLockType.isEmpty()) {
                    Utils.savePreference(getActivity(), "EXISTING_LOCK_TYPE", "pref_lock_type", "LOCK_TYPE_IRIS");
                }
                return;
            }
        }

        // With finger-plus on, pattern, PIN and password show as a two-step summary, using the
        // iris variant when the biometric check above was set, and record
        // "LOCK_TYPE_TWO_STEP_VERIFICATION".
        switch (newLockTypeQuality) {
        case DevicePolicyManager.PASSWORD_QUALITY_SOMETHING:
            if (isFingerPlus) {
                if (isSwitchedIris) {
                    mPrefLocktype.setSummary(
                        getString(R.string.text_two_locktype_iris,
                            getString(R.string.knox_lock_pattern)));
                } else {
                    mPrefLocktype.setSummary(
                        getString(R.string.text_two_locktype,
                            getString(R.string.knox_lock_pattern)));
                }
                // An empty record is just saved. A different record, for example "LOCK_TYPE_PIN",
                // triggers a database update and then a save. A matching record causes no write.
                if (mPrefSavedLockType.isEmpty()) {
                    Utils.savePreference(getActivity(), "EXISTING_LOCK_TYPE", "pref_lock_type", "LOCK_TYPE_TWO_STEP_VERIFICATION");
                } else if (!"LOCK_TYPE_TWO_STEP_VERIFICATION".equalsIgnoreCase(mPrefSavedLockType)) {
                    Utils.updateKnoxSettingsDb(context, personaId, "LOCK_TYPE", "LOCK_TYPE_TWO_STEP_VERIFICATION");
                    Utils.savePreference(context, "EXISTING_LOCK_TYPE", "pref_lock_type", "LOCK_TYPE_TWO_STEP_VERIFICATION");
                }
            } else {
                mPrefLocktype.setSummary(getString(R.string.knox_lock_pattern));
                if (mPrefSavedLockType.isEmpty()) {
                    Utils.savePreference(getActivity(), "EXISTING_LOCK_TYPE", "pref_lock_type", "LOCK_TYPE_PATTERN");
                } else if (!"LOCK_TYPE_PATTERN".equalsIgnoreCase(mPrefSavedLockType)) {
                    Utils.updateKnoxSettingsDb(context, personaId, "LOCK_TYPE", "LOCK_TYPE_PATTERN");
                    Utils.savePreference(context, "EXISTING_LOCK_TYPE", "pref_lock_type", "LOCK_TYPE_PATTERN");
                }
            }
            break;
        case DevicePolicyManager.PASSWORD_QUALITY_NUMERIC:
        case DevicePolicyManager.PASSWORD_QUALITY_NUMERIC_COMPLEX:
            if (isFingerPlus) {
                if (isSwitchedIris) {
                    mPrefLocktype.setSummary(
                        getString(R.string.text_two_locktype_iris,
                            getString(R.string.knox_lock_pin)));
                } else {
                    mPrefLocktype.setSummary(
                        getString(R.string.text_two_locktype,
                            getString(R.string.knox_lock_pin)));
                }

                if (mPrefSavedLockType.isEmpty()) {
                    Utils.savePreference(getActivity(), "EXISTING_LOCK_TYPE", "pref_lock_type", "LOCK_TYPE_TWO_STEP_VERIFICATION");
                } else if (!"LOCK_TYPE_TWO_STEP_VERIFICATION".equalsIgnoreCase(mPrefSavedLockType)) {
                    Utils.updateKnoxSettingsDb(context, personaId, "LOCK_TYPE", "LOCK_TYPE_TWO_STEP_VERIFICATION");
                    Utils.savePreference(context, "EXISTING_LOCK_TYPE", "pref_lock_type", "LOCK_TYPE_TWO_STEP_VERIFICATION");
                }
            } else {
                mPrefLocktype.setSummary(getString(R.string.knox_lock_pin));
                // isFingerPlus is always false in this branch, so the extra test never changes the
                // outcome and an empty record is simply saved.
                if (mPrefSavedLockType.isEmpty()
                        && !isFingerPlus) {
                    Utils.savePreference(getActivity(), "EXISTING_LOCK_TYPE", "pref_lock_type", "LOCK_TYPE_PIN");
                } else if (!"LOCK_TYPE_PIN".equalsIgnoreCase(mPrefSavedLockType)) {
                    Utils.updateKnoxSettingsDb(context, personaId, "LOCK_TYPE", "LOCK_TYPE_PIN");
                    Utils.savePreference(context, "EXISTING_LOCK_TYPE", "pref_lock_type", "LOCK_TYPE_PIN");
                }
            }
            break;
        case DevicePolicyManager.PASSWORD_QUALITY_COMPLEX:
        case DevicePolicyManager.PASSWORD_QUALITY_ALPHABETIC:
        case DevicePolicyManager.PASSWORD_QUALITY_ALPHANUMERIC: {
            // Alphabetic-class qualities distinguish an enterprise identity lock from a plain
            // password. The enterprise identity summary never writes a record in either
            // finger-plus branch.
            boolean isEnterpriseIdentityLock = mLockPatternUtils
                    .isEnterpriseIdentityLockSet(UserHandle.myUserId());
            KnoxLog.d("isEnterpriseIdentityLock : " + isEnterpriseIdentityLock);
            if (isFingerPlus) {
                if (isEnterpriseIdentityLock) {
                    if (isSwitchedIris) {
                        mPrefLocktype.setSummary(
                            getString(R.string.text_two_locktype_iris,
                                getString(R.string.text_secure_enterprise_identity)));
                    } else {
                        mPrefLocktype.setSummary(
                            getString(R.string.text_two_locktype,
                                getString(R.string.text_secure_enterprise_identity)));
                    }
                } else {
                    if (isSwitchedIris) {
                        mPrefLocktype.setSummary(
                            getString(R.string.text_two_locktype_iris,
                                getString(R.string.knox_lock_password)));
                    } else {
                        mPrefLocktype.setSummary(
                            getString(R.string.text_two_locktype,
                                getString(R.string.knox_lock_password)));
                    }
                    
                    if (mPrefSavedLockType.isEmpty()) {
                        Utils.savePreference(getActivity(), "EXISTING_LOCK_TYPE", "pref_lock_type", "LOCK_TYPE_TWO_STEP_VERIFICATION");
                    } else if (!"LOCK_TYPE_TWO_STEP_VERIFICATION".equalsIgnoreCase(mPrefSavedLockType)) {
                        Utils.updateKnoxSettingsDb(context, personaId, "LOCK_TYPE", "LOCK_TYPE_TWO_STEP_VERIFICATION");
                        Utils.savePreference(context, "EXISTING_LOCK_TYPE", "pref_lock_type", "LOCK_TYPE_TWO_STEP_VERIFICATION");
                    }
                }
            } else {
                if (isEnterpriseIdentityLock) {
                    mPrefLocktype
                            .setSummary(getString(R.string.text_secure_enterprise_identity));
                } else {
                    mPrefLocktype.setSummary(getString(R.string.knox_lock_password));
                    if (mPrefSavedLockType.isEmpty()
                            && !isFingerPlus) {
                        Utils.savePreference(getActivity(), "EXISTING_LOCK_TYPE", "pref_lock_type", "LOCK_TYPE_PASSWORD");
                    } else if (!"LOCK_TYPE_PASSWORD".equalsIgnoreCase(mPrefSavedLockType)) {
                        Utils.updateKnoxSettingsDb(context, personaId, "LOCK_TYPE", "LOCK_TYPE_PASSWORD");
                        Utils.savePreference(context, "EXISTING_LOCK_TYPE", "pref_lock_type", "LOCK_TYPE_PASSWORD");
                    }
                }
            }
        }
            break;
        // Reached only through the substitution above. It shows the fingerprint summary and
        // records "LOCK_TYPE_FINGERPRINTS".
        case 397312:
            mPrefLocktype.setSummary(getString(R.string.knox_lock_fingerprint));
            if (mPrefSavedLockType.isEmpty()
                    && !isFingerPlus) {
                Utils.savePreference(getActivity(), "EXISTING_LOCK_TYPE", "pref_lock_type", "LOCK_TYPE_FINGERPRINTS");
            } else if (!"LOCK_TYPE_FINGERPRINTS".equalsIgnoreCase(mPrefSavedLockType)) {
                Utils.updateKnoxSettingsDb(context, personaId, "LOCK_TYPE", "LOCK_TYPE_FINGERPRINTS");
                Utils.savePreference(context, "EXISTING_LOCK_TYPE", "pref_lock_type", "LOCK_TYPE_FINGERPRINTS");
            }
            break;
        // This quality shows the credential storage name from checkUCMKeyguardStatus. A null name
        // leaves the earlier summary, and only an empty record is saved.
        case 458752: {
            String csName = checkUCMKeyguardStatus();
            if (csName != null) {
                // Keeps only the text after the last colon. For example, "a:b:Card" becomes
                // "Card", and a name without a colon is shown unchanged.
                int index = csName.lastIndexOf(":");
                if (index != -1) {
                    csName = csName.substring(
                            index + 1,
                            csName.length());
                }
                mPrefLocktype.setSummary(csName);
            }
            if (mPrefSavedLockType.isEmpty()) {
                Utils.savePreference(getActivity(), "EXISTING_LOCK_TYPE", "pref_lock_type", "LOCK_TYPE_SMART_CARD");
            }
            break;
            }
        // Any other quality clears both the summary and the saved record, so the next known type
        // is saved without a database update.
        default:
            mPrefLocktype.setSummary("");
            Utils.savePreference(getActivity(), "EXISTING_LOCK_TYPE", "pref_lock_type", "");
            break;
        }
    }

    /**
     * Returns the keyguard storage name for this user from the UCM binder. It returns null when
     * the service is absent, the call fails, or the name is empty or "none".
     */
    private String checkUCMKeyguardStatus() {
        String keyguardCSName = null;
        IUcmService ucmBinder = IUcmService.Stub.asInterface(ServiceManager.getService("com.samsung.ucs.ucsservice"));
        if (ucmBinder == null) {
            Log.d("ContainerAgent2", "failed to get UCM service");
        } else {
            try {
                int userId = UserHandle.myUserId();
                keyguardCSName = ucmBinder.getKeyguardStorageForCurrentUser(userId);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            if (keyguardCSName == null || keyguardCSName.equals("") || keyguardCSName.equals("none")) {
                keyguardCSName = null;
            }
        }
        return keyguardCSName;
    }

    /**
     * Parses the value as milliseconds and stores it in the persona manager before the policy
     * check. The summary and the settings database record change only when the restriction policy
     * allows settings changes.
     */
    protected void changeKNOXTimeout(String newValue) {
        KnoxLog.i("ContainerAgent2", "Time out value changed");
        // newValue must be a decimal integer string. A non-numeric value throws
        // NumberFormatException before any state changes.
        final int newScreenOffTimeOut = Integer.parseInt(newValue);
        screenOffTimeOut = newScreenOffTimeOut;
        if (getContentResolver() != null) {
            KnoxLog.i("ContainerAgent2", "set changed Time out value to system : "
                    + newScreenOffTimeOut);
            mPersona.setKnoxSecurityTimeout(newScreenOffTimeOut);
            if (mEkm != null) {
                // The null check covers mEkm only. The container manager and the restriction
                // policy returned by these calls are used without a check.
                boolean status = mEkm.getKnoxContainerManager(getActivity(), UserHandle.myUserId()).getRestrictionPolicy().isSettingsChangesAllowed(false);
                KnoxLog.d("isSettingsChangesAllowed status : " + status);
                if (status) {
                    updateTimeoutPreferenceDescription(newScreenOffTimeOut);
                    Utils.updateKnoxSettingsDb(getActivity(), String.valueOf(personaID),
                            "KNOX_TIMEOUT", String.valueOf(newScreenOffTimeOut));
                }
            }
        }

    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        if (preference.equals(mPrefTimeout)) {
            changeKNOXTimeout((String) newValue);
        } else if (preference.equals(mPrefLockInstantly)) {
            // Writes the system setting that onResume reads back when setting the switch's checked
            // state.
            int newActivationValue = (Boolean) newValue ? 1 : 0;
            Settings.System.putInt(getContentResolver(),
                    "knox.power_button_instantly_locks",
                    newActivationValue);

        }
        // Always accepts the change, so the preference updates its own state too.
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        KnoxLog.e("ContainerAgent2", "Result code : " + resultCode + ", Request code : "
                + requestCode);
        Log.d("ContainerAgent2", "onActivityResult Result code : " + resultCode + ", Request code : "
                + requestCode);
        if (resultCode == Activity.RESULT_OK) {
            // A successful launcher type change closes this settings activity.
            if (requestCode == 1234) {
                getActivity().finish();
            }
            // RESULT_OK for 1014 turns the finger supplement on. RESULT_CANCELED for the same code
            // turns it off below.
            if (requestCode == 1014) {
                mPersona.setIsFingerAsSupplement(UserHandle.myUserId(), true);
                KnoxLog.d("mPersona.setIsFingerAsSupplement(true) : " + mPersona.getIsFingerAsSupplement());
            }
            if (requestCode == 1236) {
                // A missing "timeoutValue" extra becomes -1, which is passed on as "-1". A null
                // data intent throws here.
                changeKNOXTimeout(Integer.toString(data.getIntExtra("timeoutValue", -1)));
            }
            // Runs only when an agent was bound in getPreferencesReference. It opens that agent's
            // settings component with the main action.
            if (requestCode == 1033 && mTrustAgentComponent != null) {
                Intent intent = new Intent();
                intent.setComponent(mTrustAgentComponent.settingsComponentName);
                intent.setAction(Intent.ACTION_MAIN);
                Log.d("ContainerAgent2", "onActivityResult start activity " + mTrustAgentComponent.settingsComponentName);
                // start the activity without waiting for a result
                startActivity(intent);
            }
            
        } else if (resultCode == 1235) {
            // Finishes this activity and then asks the persona manager to launch the home for
            // persona 0.
            getActivity().finish();
            mPersona.launchPersonaHome(0);
        } else if (resultCode == Activity.RESULT_CANCELED) {
            if(requestCode == 1014) {
                mPersona.setIsFingerAsSupplement(UserHandle.myUserId(), false);
                KnoxLog.d("mPersona.setIsFingerAsSupplement(false) : " + mPersona.getIsFingerAsSupplement());
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        KnoxLog.e("ContainerAgent2", "onDestroy");
    }

    /**
     * Caches the last resolver obtained while attached. After detach it returns that cached one,
     * or null if the fragment was never attached.
     */
    protected ContentResolver getContentResolver() {
        Context context = getActivity();
        if (context != null) {
            mContentResolver = context.getContentResolver();
        }
        return mContentResolver;
    }

    /**
     * Splits milliseconds into whole minutes and leftover seconds, joined by a space when both are
     * non-zero. For example, 90000 gives "1 minute 30 seconds" through the plural strings, and 0
     * gives an empty string.
     */
    private String getTimeoutNewEntry(long time) {
        long second = time / 1000;
        long minute = second / 60;
        second = second % 60;
        String result = "";
        if (minute > 0) {
            result = String.format(getResources().getQuantityString(R.plurals.lock_timeout_minutes,
                    (int) minute), (int) minute);
        }
        if (minute > 0 && second > 0) {
            result = result + " ";
        }
        if (second > 0) {
            result = result + String.format(getResources().getQuantityString(R.plurals.lock_timeout_seconds,
                    (int) second), (int) second);
        }
        KnoxLog.i("ContainerAgent2", "getTimeoutNewEntry : " + result);
        return result;
    }

    /**
     * Reloads the timeout array and compares each value as a long. Any non-numeric value throws
     * NumberFormatException.
     */
    private boolean isInDefaultTimeoutList(long timeout) {
        boolean found = false;
        String[] values = getResources().getStringArray(R.array.security_timeout_values);
        if (values != null) {
            for (int i = 0; i < values.length; i++) {
                if (Long.valueOf(values[i]) == timeout) {
                    return true;
                }
            }
        }
        return found;
    }

    /**
     * Sets the timeout summary. Zero or negative timeouts go through
     * setSecurityTimeOutValueNSummary. Default-list values and values above the admin limit use
     * the nearest list entry or the admin limit. Other custom values show their own formatted
     * duration.
     */
    private void updateTimeoutPreferenceDescription(long currentTimeout) {
        KnoxLog.d("updateTimeoutPreferenceDescription currentTimeout : " + currentTimeout);
        PreferenceScreen preference = mPrefTimeout;
        String summary;
        DevicePolicyManager dpm = (DevicePolicyManager) getActivity().getSystemService(Context.DEVICE_POLICY_SERVICE);
        // The cap and the admin limit are computed as in setSecurityTimeOutValueNSummary.
        // adminTimeout is 0 when no policy limit applies.
        int limit = Integer.parseInt(timeOutValues[timeOutValues.length - 2]);
        long dpmTimeout = dpm != null ? dpm.getMaximumTimeToLock(null) : 0;
        if (dpmTimeout < 0)
            dpmTimeout = 0;
        final long adminTimeout = (dpm != null ? Math.min(dpmTimeout, limit) : 0);
        int timeoutMsg = R.string.text_security_timeout_msg_b2c;
        if (currentTimeout < 1) {
            setSecurityTimeOutValueNSummary();
        } else {

            if (isInDefaultTimeoutList(currentTimeout) || (currentTimeout > adminTimeout)) {

                CharSequence[] entries = timeOutEntries;
                CharSequence[] values = timeOutValues;
                if (entries == null || entries.length == 0) {
                    summary = "";
                } else {
                    int best = 0;
                    // best ends as the highest middle index whose value is at or below
                    // currentTimeout, or 0 when none is. For example, with middle values 60000 and
                    // 300000, a timeout of 300000 picks the 300000 index.
                    for (int i = 1; i < values.length-1; i++) {
                        long timeout = Long.parseLong(values[i].toString());
                        if (currentTimeout >= timeout) {
                            best = i;
                        }
                    }
                    if (entries.length == 0 || values.length == 0) {
                        summary = getString(timeoutMsg, getTimeoutNewEntry(adminTimeout));
                    } else if ((Long.valueOf(values[best].toString()) < adminTimeout) && (adminTimeout < currentTimeout)) {
                        summary = getString(timeoutMsg, getTimeoutNewEntry(adminTimeout));
                    } else if (isInDefaultTimeoutList(currentTimeout) && ((currentTimeout < adminTimeout) || adminTimeout == 0)) {
                        summary = getString(timeoutMsg, entries[best]);
                    } else if (adminTimeout == 0) {
                        summary = getString(timeoutMsg, getTimeoutNewEntry(currentTimeout));
                    } else {
                        summary = getString(timeoutMsg, getTimeoutNewEntry(adminTimeout));
                    }
                }
            } else {
                // A custom value at or below the admin limit is shown as its own exact duration.
                summary = getString(timeoutMsg, getTimeoutNewEntry(currentTimeout));
            }
            preference.setSummary(summary);

        }

    }

    /**
     * Returns true when the restore entry should be removed and false when it should stay. Any
     * exception leaves the current result, which is true unless a backup file was already found.
     */
    private boolean removeRestoreDataMenu() {
        boolean result = true;
        try {
            PersonaInfo pInfo = mPersona.getPersonaInfo(personaID);
            // Containers that are not user-managed always lose the restore entry. A null
            // PersonaInfo continues to the later checks.
            if (pInfo != null && !pInfo.isUserManaged) {
                return result;
            }
            SharedPreferences mPrefs  = Utils.getSharedPreferences(getActivity(), "SHOW_RESTORE_MENU", Context.MODE_PRIVATE);
            // The "key" flag in SHOW_RESTORE_MENU marks a restore as already done, and a set flag
            // removes the entry.
            boolean isDoneRestore = mPrefs.getBoolean("key", false);
            if (isDoneRestore)
                return result;
            IRCPInterface mRcpProxy = mPersona.getRCPInterface();
            UserManager um = (UserManager) getActivity().getSystemService(Context.USER_SERVICE);
            UserInfo ui = um.getUserInfo(personaID);
            // A missing user record keeps the entry, because no backup path can be built without
            // the user name.
            if(ui == null) {
                return false;
            }
            // The backup file name includes the container user's name. For example, a user named
            // "Work" maps to KnoxBackup_Work.zip under the knox_backup folder.
            String filePath = "/mnt/sdcard/knox_backup/KnoxBackup_"+ ui.name + ".zip";
            KnoxLog.d("ContainerAgent2", "filePath =" + filePath);
            // keep the restore menu while a backup file exists
            if (mRcpProxy.isFileExist(filePath, 0)) {
                result = false;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Enables or disables the call and SMS shortcut activities according to the switch and the
     * device's abilities, then broadcasts a package-changed intent for the shortcut package in
     * this user so that launchers refresh.
     */
    private void appToShow() {
        if (mPrefAppsToShow.isChecked()) {
            try {
                if (Utils.isVoiceCapable(getActivity()))
					packageManager.setComponentEnabledSetting(
							componentNameCall,
							android.content.pm.PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
							android.content.pm.PackageManager.DONT_KILL_APP);
                if (Utils.isSMSCapable(getActivity()))
					packageManager.setComponentEnabledSetting(
							componentNameSms,
							android.content.pm.PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
							android.content.pm.PackageManager.DONT_KILL_APP);
                // The broadcast carries this user's id both as the uid extra and as the user
                // handle extra.
                final Bundle extras = new Bundle(1);
                extras.putInt(Intent.EXTRA_UID, UserHandle.myUserId());
                final Intent intent = new Intent(
                        Intent.ACTION_PACKAGE_CHANGED, Uri.fromParts("package",
                                "com.sec.knox.shortcutsms", null));
                intent.putExtras(extras);
                intent.putExtra(Intent.EXTRA_USER_HANDLE, UserHandle.myUserId());
                // The flag lets the broadcast go out before boot completes, reaching only
                // receivers registered at run time.
                intent.addFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY_BEFORE_BOOT);
                getActivity().sendBroadcastAsUser(intent, UserHandle.CURRENT);
            } catch (IllegalArgumentException e) {
            }
        } else {
            // Disabling mirrors enabling, except that the broadcast failure is caught and logged
            // on its own. An IllegalArgumentException from the component changes still ends the
            // method silently.
            try {
                if (Utils.isVoiceCapable(getActivity()))
					packageManager.setComponentEnabledSetting(
							componentNameCall,
							android.content.pm.PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
							android.content.pm.PackageManager.DONT_KILL_APP);
                if (Utils.isSMSCapable(getActivity()))
					packageManager.setComponentEnabledSetting(
							componentNameSms,
							android.content.pm.PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
							android.content.pm.PackageManager.DONT_KILL_APP);
                final Intent intent = new Intent(
                        Intent.ACTION_PACKAGE_CHANGED, Uri.fromParts("package",
                                "com.sec.knox.shortcutsms", null));
                final Bundle extras = new Bundle(1);
                extras.putInt(Intent.EXTRA_UID, UserHandle.myUserId());
                intent.putExtras(extras);
                intent.putExtra(Intent.EXTRA_USER_HANDLE, UserHandle.myUserId());
                intent.addFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY_BEFORE_BOOT);
                try {
                    getActivity().sendBroadcastAsUser(intent,
                            UserHandle.CURRENT);
                    KnoxLog.d("uninstall sendBroadcast success!!");
                } catch (Exception e) {
                    KnoxLog.e("ContainerAgent2",
                            "sendBroadcast for uninstall " + e.getMessage());
                }
            } catch (IllegalArgumentException e) {
            }
        }
    }

    /**
     * Always disables the fingerprint supplement switch when the reference exists. A
     * SecurityException is logged as a warning.
     */
    private void setFingerprintSupplememtEnabled() {
        KnoxLog.i("ContainerAgent2", "setFingerprintSupplememtEnabled()");
        try {
            if (mPrefFingerprintSupplement != null) {
                mPrefFingerprintSupplement.setEnabled(false);
                KnoxLog.d("mPrefFingerprintSupplement.setEnabled : " + mPrefFingerprintSupplement.isEnabled());
            }
        } catch (SecurityException e) {
            KnoxLog.w("ContainerAgent2", "SecurityException: " + e);
        }
    }
	
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup viewGroup, Bundle bundle) {
        Context context = getActivity();
        View contentLayout = super.onCreateView(inflater, viewGroup, bundle);
        View result = null;

        // Only the Secure Folder id check chooses the wrapped layout. In that case the settings
        // list is placed inside the floating button layout and the button is kept above it.
        if (PersonaManager.isSecureFolderId()) {
            RelativeLayout.LayoutParams contentlayoutParams =
                    new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                            RelativeLayout.LayoutParams.MATCH_PARENT);
            RelativeLayout layout = (RelativeLayout) inflater
                    .inflate(R.layout.floating_folder_button,
                            null);
            result = layout;
            if (result != null) {
                FrameLayout floatingActionButton = (FrameLayout) layout
                        .findViewById(R.id.floating_action_button_container);
                if (floatingActionButton != null) {
                    // An oval outline gives the button's shadow a round shape that matches its
                    // width and height.
                    floatingActionButton.setOutlineProvider(new ViewOutlineProvider() {
                        @Override
                        public void getOutline(View view, Outline outline) {
                            outline.setOval(0, 0, view.getWidth(), view.getHeight());
                        }
                    });

                    // The translation Z comes from a dimension resource. The list is then added
                    // and the button brought to front so that it is drawn over the list.
                    floatingActionButton.setTranslationZ(getResources().getDimension(R.dimen.floating_btn_elevation));
                    layout.addView(contentLayout, contentlayoutParams);
                    floatingActionButton.bringToFront();
                }
                layout.invalidate();
            }
        } else {
            result = contentLayout; // the settings list remains without change
        }

        return result;
    }

    /**
     * Finds the floating button through the activity. It exists only when onCreateView inflated
     * the Secure Folder layout, and is otherwise null with no listener attached.
     */
    private void setFloatingFolderButton() {
        ImageButton floatingActionButton = (ImageButton) getActivity()
                .findViewById(R.id.floating_action_button);

        if (floatingActionButton != null) {
            floatingActionButton
                    .setOnClickListener(new android.view.View.OnClickListener() {

                        @Override
                        public void onClick(View arg0) {
                            // Opens the folder container for this user in lightweight folder mode,
                            // in a new task that clears activities above it. A missing activity is
                            // only logged.
                            Intent intent = new Intent(
                                    Intent.ACTION_MAIN);
                            intent.setClassName(
                                    "com.sec.knox.foldercontainer",
                                    "com.sec.knox.foldercontainer.FolderContainer");
                            intent.putExtra("userId",
                                    UserHandle.myUserId());
                            intent.putExtra("folderMode", "lwc");
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            try {
                                getActivity().startActivityAsUser(
                                        intent,
                                        new UserHandle(UserHandle
                                                .myUserId()));
                            } catch (ActivityNotFoundException e) {
                                e.printStackTrace();
                            }
                        }
                    });
        }
    }
}
