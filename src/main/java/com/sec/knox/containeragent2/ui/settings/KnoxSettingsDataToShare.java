/*
 * Settings screen that lets the user choose whether contacts and calendar data move between the
 * container and the personal side, and whether container caller details are shown. onCreate binds
 * the persona, policy and RCP services, loads the preference XML, sets titles and listeners, and
 * sets the switches' enabled states. Each switch listener writes the matching RCP data policy
 * string and logs the choice to the settings database. onResume snapshots the four policy strings.
 * onPause compares the current strings with that snapshot and sends one RCP_POLICY_CHANGED
 * broadcast naming the data types that changed.
 */
package com.sec.knox.containeragent2.ui.settings;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.PersonaInfo;
import android.content.pm.UserInfo;
import android.os.Bundle;
import android.os.PersonaManager;
import android.os.PersonaPolicyManager;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.os.UserHandle;
import android.os.UserManager;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.SwitchPreference;
import android.provider.Settings;

import com.sec.enterprise.knox.container.IKnoxContainerManager;
import com.sec.enterprise.knox.container.IRCPPolicy;
import com.sec.knox.containeragent2.KnoxLog;
import com.sec.knox.containeragent2.R;

import java.util.ArrayList;
import java.util.Locale;

/**
 * The fragment keeps no state of its own for the switches; the persona policy service is the
 * source of truth, read on creation, on resume and on pause.
 */
public class KnoxSettingsDataToShare extends KnoxSettingsBasePreferenceFragment {

    private PersonaManager mPersona = null;
    private PersonaInfo personaInfo = null;
    private PersonaPolicyManager mPersonaPolicy = null;
    private IRCPPolicy mContainerService = null;
    private SwitchPreference mPrefDeviceKnoxContact;
    private SwitchPreference mPrefCalendarKnoxEvent;
    private SwitchPreference mPrefPersonalKnoxContact;
    private SwitchPreference mPrefCalendarPersonalEvent;
    private SwitchPreference mPrefCallerIdToShow;

    private PreferenceCategory mToPersonalCategory;
    private PreferenceCategory mToKNOXCategory;
    /**
     * Default shown in titles; it is kept when getPersonaInfo returns null in onCreate.
     */
    private String mKnoxName = "KNOX";
    private Context mContext = null;
    /**
     * Stays -1 until onCreate sets it to the calling user's id, so no method that uses it should
     * run before onCreate.
     */
    int personaID = -1;
    private boolean mIsKioskModeEnabled = false;
    private ContentResolver mContentResolver;

    /**
     * Policy strings captured in onResume and compared in onPause. A switch toggled on and back
     * off during one visit leaves its value equal to the snapshot, so no broadcast is sent for it.
     */
    private String initialContactsExportValue;
    private String initialCalendarExportValue;
    private String initialContactsImportValue;
    private String initialCalendarImportValue;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Every later policy read and write goes through these three handles. mPersonaPolicy and
        // mContainerService may be null, and most paths check for that.
        mPersona = (PersonaManager)getActivity().getSystemService("persona");
        mPersonaPolicy = (PersonaPolicyManager) mPersona.getPersonaService("persona_policy");
        mContainerService = IRCPPolicy.Stub.asInterface(ServiceManager.getService(
                "mum_container_rcp_policy"));
        // The fragment runs inside the container user, so this id is the persona whose policies
        // and name are shown.
        personaID = UserHandle.myUserId();
        personaInfo = mPersona.getPersonaInfo(personaID);
        mIsKioskModeEnabled = mPersona.isKioskModeEnabled(personaID);

        mContext = getActivity();
        // EC containers take their name from getECName and other personas from getPersonaName.
        // Every title and summary built later embeds this name.
        if(personaInfo != null){
            if(personaInfo.isECContainer()){
                mKnoxName  = mPersona.getECName(personaID);
            }else {
                mKnoxName  = PersonaManager.getPersonaName(mContext, personaID);
            }
        }
        // Load the preferences from an XML resource
        addPreferencesFromResource(R.xml.knox_settings_data_share);

        // This must follow addPreferencesFromResource because findPreference only finds keys that
        // are already inflated. setCheckButton must follow it too, or its null checks would skip
        // every switch.
        getPreferencesReference();
        setCheckButton();
        setHasOptionsMenu(true);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Enabled states are refreshed on each resume because an administrator may change the
        // allow-change policy while the screen is in the background.
        setCheckButton();

        // The snapshot is taken after super.onResume, so any policy change the user makes from
        // here on is counted in onPause.
        if(mPersonaPolicy != null){
            initialContactsExportValue = mPersonaPolicy.getRCPDataPolicy("Contacts", "knox-export-data");
            initialCalendarExportValue = mPersonaPolicy.getRCPDataPolicy("Calendar", "knox-export-data");
            initialContactsImportValue = mPersonaPolicy.getRCPDataPolicy("Contacts", "knox-import-data");
            initialCalendarImportValue = mPersonaPolicy.getRCPDataPolicy("Calendar", "knox-import-data");

        } else{
            KnoxLog.i("ContainerAgent2", "onstart() - mPersonaPolicy is null ");
            // Without a policy manager, onPause skips its comparison entirely, so these defaults
            // only keep the fields non-null.
            initialContactsExportValue = "false";
            initialCalendarExportValue = "false";
            initialContactsImportValue = "false";
            initialCalendarImportValue = "false";
        }

    }

   @Override
    public void onStart() {
        KnoxLog.i("ContainerAgent2", "onStart");
        super.onStart();
    }

   @Override
    public void onPause() {
        KnoxLog.i("ContainerAgent2", "onPause");
        boolean isSyncValueChanged = false;

        // A single Intent carries both directions. Import changes go under the
        // "policyChangedBundle" extra and export changes under "policyChangedBundleExport". Both
        // branches set the same action, so the order of the two blocks does not matter.
        if(mPersonaPolicy != null){

            String currContactsExportValue = mPersonaPolicy.getRCPDataPolicy("Contacts", "knox-export-data");
            String currCalendarExportValue = mPersonaPolicy.getRCPDataPolicy("Calendar", "knox-export-data");
            String currContactsImportValue = mPersonaPolicy.getRCPDataPolicy("Contacts", "knox-import-data");
            String currCalendarImportValue = mPersonaPolicy.getRCPDataPolicy("Calendar", "knox-import-data");

            KnoxLog.i("ContainerAgent2", "onPause(): initialContactsExportValueToPersonal = " + initialContactsExportValue + "; currContactsImportValueToPersonal = " + currContactsExportValue);
            KnoxLog.i("ContainerAgent2", "onPause(): initialCalendarExportValueToPersonal = " + initialCalendarExportValue + "; currContactsImportValueToPersonal = " + currCalendarExportValue);
            KnoxLog.i("ContainerAgent2", "onPause(): initialContactsImportValue = " + initialContactsImportValue + "; currContactsImportValue = " + currContactsImportValue);
            KnoxLog.i("ContainerAgent2", "onPause(): initialCalendarImportValue = " + initialCalendarImportValue + "; currCalendarImportValue = " + currCalendarImportValue);

            Intent i = new Intent();

            // Example: contacts import goes from "false" to "true" and calendar import is
            // unchanged. The import bundle then gets syncerList ["Contacts"], policyName
            // "knox-import-data" and this user's id.
            if (!initialContactsImportValue.equals(currContactsImportValue) || !initialCalendarImportValue.equals(currCalendarImportValue)) {

                isSyncValueChanged = true;
                i.setAction("samsung.knox.intent.action.RCP_POLICY_CHANGED");

                Bundle policyChangedBundleImport = new Bundle();
                policyChangedBundleImport.putInt("personaId", UserHandle.myUserId());
                ArrayList<String> syncerList = new ArrayList<String>();

                if (!initialContactsImportValue.equals(currContactsImportValue)) {
                    syncerList.add("Contacts");
                }

                if (!initialCalendarImportValue.equals(currCalendarImportValue)) {
                    syncerList.add("Calendar");
                }

                policyChangedBundleImport.putStringArrayList("syncerList", syncerList);
                policyChangedBundleImport.putString("policyName", "knox-import-data");

                i.putExtra("policyChangedBundle", policyChangedBundleImport);
            }

            // The export bundle works the same way as the import one. If both directions changed,
            // the receiver gets two extras on one broadcast.
            if(!initialContactsExportValue.equals(currContactsExportValue ) ||
                    !initialCalendarExportValue.equals(currCalendarExportValue)){

                isSyncValueChanged = true;
                i.setAction("samsung.knox.intent.action.RCP_POLICY_CHANGED");

                Bundle policyChangedBundleExport = new Bundle();
                policyChangedBundleExport.putInt("personaId", UserHandle.myUserId());
                ArrayList<String> syncerListExport = new ArrayList<String>();

                if(!initialContactsExportValue.equals(currContactsExportValue )){
                    syncerListExport.add("Contacts");
                }

                if(!initialCalendarExportValue.equals(currCalendarExportValue )){
                    syncerListExport.add("Calendar");
                }
                policyChangedBundleExport.putStringArrayList("syncerList", syncerListExport);
                policyChangedBundleExport.putString("policyName", "knox-export-data");

                i.putExtra("policyChangedBundleExport", policyChangedBundleExport);
            }

            // The broadcast goes out only when at least one of the four strings differs. It also
            // needs the fragment to still be attached, because getActivity returns null after
            // detach.
            if(isSyncValueChanged) {
                Context c = getActivity();
                if (c != null) {
                    c.sendBroadcast(i);
                } else {
                    KnoxLog.i("ContainerAgent2", "onPause(): Oops! Context is null, cant send RCP broadcast");
                }
            }
        }
        // super.onPause is called last so the comparison runs while the fragment is still
        // attached.
        super.onPause();
    }


    /**
     * Binds the fields to their XML keys, then builds each title, sets each switch's checked state
     * from the current policy and attaches its listener. Each block runs only when its key exists
     * in the inflated XML.
     */
    private void getPreferencesReference() {

        mToPersonalCategory = (PreferenceCategory) findPreference("category_importing_item_personal");
        mToKNOXCategory = (PreferenceCategory) findPreference("category_importing_item_knox");
        mPrefDeviceKnoxContact = (SwitchPreference) findPreference("pref_showingoption_knox_contacts");
        mPrefCalendarKnoxEvent = (SwitchPreference) findPreference("pref_showingoption_knox_calendar");
        mPrefPersonalKnoxContact = (SwitchPreference) findPreference("pref_showingoption_personal_contacts");
        mPrefCalendarPersonalEvent = (SwitchPreference) findPreference("pref_showingoption_personalcalendar");
        mPrefCallerIdToShow = (SwitchPreference) findPreference("pref_general_callerid_to_show");

        if (mToKNOXCategory != null) {
            // Only the "to container" category gets a formatted title. The personal category keeps
            // its XML title.
            mToKNOXCategory.setTitle(getString(R.string.knox_samsung_item_to_knox, mKnoxName));
        }

        if (mPrefDeviceKnoxContact != null) {
            String title = getString(R.string.knox_showingoption_knox_contacts, mKnoxName );
            // Keeps only the parenthesised part of the localized title, which is then joined to
            // the installed app's label with a non-breaking space. The label and the bracket
            // therefore wrap as one unit.
            String knox = subString(title);
            String appName = getAppName("com.android.contacts");
            // For the "DCM" sales code the contacts label is read from a different package, and
            // that label replaces the one found just above.
            if("DCM".equals(Utils.readOMCSalesCode())){
                appName = getAppName("com.samsung.contacts");
                KnoxLog.d("DCM contacts appName : " +appName);
            }
            KnoxLog.d("contacts appName : " +appName);
            // When no label is found, the full localized title, which already contains the
            // container name, is used instead.
            if(appName != null){
                String newTitle = appName + "\u00A0"+knox;
                mPrefDeviceKnoxContact.setTitle(newTitle);
            }else if(appName == null){
                mPrefDeviceKnoxContact.setTitle(title);
            }
            // A switch is on only when the policy string is exactly "true". Any other string
            // leaves it off.
            if(mPersonaPolicy != null)
                mPrefDeviceKnoxContact.setChecked(mPersonaPolicy.getRCPDataPolicy("Contacts", "knox-export-data").equals("true"));

            mPrefDeviceKnoxContact.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference arg0, Object arg1) {
                    KnoxLog.d("mPrefDeviceKnoxContact is changed");
                    // onPreferenceChange runs before the switch stores its new value, so the
                    // inverse of isChecked() is the state the user is moving to. Returning true
                    // lets the switch then take that value.
                    boolean switchOn = !mPrefDeviceKnoxContact.isChecked();
                    if (switchOn) {
                        // The read-back in the log that follows shows what the service actually
                        // stored. updateKnoxSettingsDb records the choice under the
                        // SHARE_CONTACTS_AND_CALENDARS category with an ON or OFF suffix.
                        mPersonaPolicy.setRCPDataPolicy("Contacts","knox-export-data", "true");
                        KnoxLog.d("[RCPDataPolicy]Checked Contacts knox-export-data : " + mPersonaPolicy.getRCPDataPolicy("Contacts","knox-export-data"));
                        Utils.updateKnoxSettingsDb(getActivity(), String.valueOf(personaID), "SHARE_CONTACTS_AND_CALENDARS", "SHARE_DATA_CONTACTS_EXPORT_TO_PERSONAL-ON");
                    } else {
                        mPersonaPolicy.setRCPDataPolicy("Contacts", "knox-export-data", "false");
                        KnoxLog.d("[RCPDataPolicy]UnChecked Contacts knox-export-data : " + mPersonaPolicy.getRCPDataPolicy("Contacts","knox-export-data"));
                        Utils.updateKnoxSettingsDb(getActivity(), String.valueOf(personaID), "SHARE_CONTACTS_AND_CALENDARS", "SHARE_DATA_CONTACTS_EXPORT_TO_PERSONAL-OFF");
                    }
                    return true;
                }
            });
        }

        if (mPrefCalendarKnoxEvent != null) {

            String title = getString(R.string.knox_showingoption_knox_calendar, mKnoxName );
            String knox = subString(title);
            String appName = getAppName("com.android.calendar");
            if(appName != null){
                String newTitle = appName + "\u00A0"+knox;
                String currentLang = Locale.getDefault().getLanguage();
                // For Hebrew, Arabic and Persian, the app label is wrapped in a right-to-left
                // override and a pop directional formatting mark (U+202E and U+202C). For Urdu,
                // the bracketed part is placed first, followed by the wrapped label.
                if("iw".equals(currentLang) || "ar".equals(currentLang) || "fa".equals(currentLang))
                     newTitle = "\u202E"+appName+"\u202C"+"\u00A0"+knox;
                if("ur".equals(currentLang))
                    newTitle = knox+"\u00A0"+"\u202E"+appName+"\u202C";
                mPrefCalendarKnoxEvent.setTitle(newTitle);
            }else if (appName == null){
                mPrefCalendarKnoxEvent.setTitle(title);
            }
            // Same rule as contacts: a switch is on only when the calendar export string equals
            // "true".
            if(mPersonaPolicy != null)
                mPrefCalendarKnoxEvent.setChecked(mPersonaPolicy.getRCPDataPolicy("Calendar", "knox-export-data").equals("true"));

            mPrefCalendarKnoxEvent.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference arg0, Object arg1) {
                    KnoxLog.d("mPrefCalendarKnoxEvent is changed");
                    boolean switchOn = !mPrefCalendarKnoxEvent.isChecked();
                    if (switchOn) {
                        mPersonaPolicy.setRCPDataPolicy("Calendar", "knox-export-data", "true");
                        KnoxLog.d("[RCPDataPolicy]Checked Calendar knox-export-data : " + mPersonaPolicy.getRCPDataPolicy("Calendar","knox-export-data"));
                        Utils.updateKnoxSettingsDb(getActivity(), String.valueOf(personaID), "SHARE_CONTACTS_AND_CALENDARS", "SHARE_DATA_CALENDARS_EXPORT_TO_PERSONAL-ON");
                    } else {
                        mPersonaPolicy.setRCPDataPolicy("Calendar", "knox-export-data", "false");
                        KnoxLog.d("[RCPDataPolicy]UnChecked Calendar knox-export-data : " + mPersonaPolicy.getRCPDataPolicy("Calendar","knox-export-data"));
                        Utils.updateKnoxSettingsDb(getActivity(), String.valueOf(personaID), "SHARE_CONTACTS_AND_CALENDARS", "SHARE_DATA_CALENDARS_EXPORT_TO_PERSONAL-OFF");
                    }
                    return true;
                }
            });
        }

        // Import switches describe personal data coming into the container, so their titles take
        // no container name. If no app label is found, the title set in the XML stays unchanged.
        if (mPrefPersonalKnoxContact != null) {
            String title = getString(R.string.knox_showingoption_personal_contacts);
            String personal = subString(title) ;
            String appName = getAppName("com.android.contacts");
            if("DCM".equals(Utils.readOMCSalesCode())){
                appName = getAppName("com.samsung.contacts");
                KnoxLog.d("DCM contacts appName : " +appName);
            }
            KnoxLog.d("contacts appName : " +appName);
            if(appName != null){
                String newTitle = appName + "\u00A0"+ personal;
                mPrefPersonalKnoxContact.setTitle(newTitle);
            }

            if(mPersonaPolicy != null)
                mPrefPersonalKnoxContact.setChecked(mPersonaPolicy.getRCPDataPolicy("Contacts", "knox-import-data").equals("true"));

            mPrefPersonalKnoxContact.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference arg0, Object arg1) {
                    KnoxLog.d("mPrefPersonalKnoxContact is changed");
                    // As with the export switches, the negated isChecked() gives the state being
                    // moved to. The policy written here is "knox-import-data", which onPause
                    // reports under the "policyChangedBundle" extra.
                    boolean switchOn = !mPrefPersonalKnoxContact.isChecked();
                    if (switchOn) {
                        mPersonaPolicy.setRCPDataPolicy("Contacts","knox-import-data", "true");
                        KnoxLog.d("[RCPDataPolicy]Checked Contacts knox-import-data : " + mPersonaPolicy.getRCPDataPolicy("Contacts", "knox-import-data"));
                        Utils.updateKnoxSettingsDb(getActivity(), String.valueOf(personaID), "SHARE_CONTACTS_AND_CALENDARS", "SHARE_DATA_CONTACTS_IMPORT_TO_KNOX-ON");
                    } else {
                        mPersonaPolicy.setRCPDataPolicy("Contacts","knox-import-data", "false");
                        KnoxLog.d("[RCPDataPolicy]UnChecked Contacts knox-import-data : " + mPersonaPolicy.getRCPDataPolicy("Contacts", "knox-import-data"));
                        Utils.updateKnoxSettingsDb(getActivity(), String.valueOf(personaID), "SHARE_CONTACTS_AND_CALENDARS", "SHARE_DATA_CONTACTS_IMPORT_TO_KNOX-OFF");
                    }
                    return true;
                }
            });
        }

        if (mPrefCalendarPersonalEvent != null) {
            String title = getString(R.string.title_showingoption_personalcalendar);
            String personal = subString(title);
            String appName = getAppName("com.android.calendar");
            if(appName != null){
                String newTitle = appName + "\u00A0"+personal;
                String currentLang = Locale.getDefault().getLanguage();
                // These are the same directional controls as for the export calendar title, except
                // that Urdu uses a right-to-left mark (U+200F) in front of the label and does not
                // reorder the parts.
                if("iw".equals(currentLang) || "ar".equals(currentLang) || "fa".equals(currentLang))
                    newTitle = "\u202E"+appName+"\u202C"+"\u00A0"+personal;
                if("ur".equals(currentLang))
                    newTitle = "\u200F"+appName+"\u00A0"+personal;
                mPrefCalendarPersonalEvent.setTitle(newTitle);
            }
            if(mPersonaPolicy != null)
                mPrefCalendarPersonalEvent.setChecked(mPersonaPolicy.getRCPDataPolicy("Calendar", "knox-import-data").equals("true"));

            mPrefCalendarPersonalEvent.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference arg0, Object arg1) {
                     KnoxLog.d("mPrefCalendarPersonalEvent is changed");
                    boolean switchOn = !mPrefCalendarPersonalEvent.isChecked();
                    if (switchOn) {
                        mPersonaPolicy.setRCPDataPolicy("Calendar", "knox-import-data", "true");
                        KnoxLog.d("[RCPDataPolicy]Checked Calendar knox-import-data : " + mPersonaPolicy.getRCPDataPolicy("Calendar","knox-import-data"));
                        Utils.updateKnoxSettingsDb(getActivity(), String.valueOf(personaID), "SHARE_CONTACTS_AND_CALENDARS", "SHARE_DATA_CALENDARS_IMPORT_TO_KNOX-ON");
                    } else {
                        // Turning this switch off stores "false", which is what onPause compares
                        // with the snapshot to decide whether Calendar goes into the import
                        // syncerList.
                        mPersonaPolicy.setRCPDataPolicy("Calendar", "knox-import-data", "false");
                        KnoxLog.d("[RCPDataPolicy]UnChecked Calendar knox-import-data : " + mPersonaPolicy.getRCPDataPolicy("Calendar","knox-import-data"));
                        Utils.updateKnoxSettingsDb(getActivity(), String.valueOf(personaID), "SHARE_CONTACTS_AND_CALENDARS", "SHARE_DATA_CALENDARS_IMPORT_TO_KNOX-OFF");
                    }
                    return true;
                }
            });
        }

        if (mPrefCallerIdToShow !=null){
                // Both the summary and the title embed the container name resolved in onCreate.
                mPrefCallerIdToShow.setSummary(getString(R.string.knox_general_show_knox_caller_sum, mKnoxName ));
                mPrefCallerIdToShow.setTitle(getString(R.string.knox_general_show_knox_caller, mKnoxName ));

                UserManager um = (UserManager) getActivity().getSystemService(Context.USER_SERVICE);
                UserInfo ui = um.getUserInfo(personaID);
                // The caller-ID option is removed from the personal category on devices that
                // cannot make voice calls and in kiosk mode. The listener below is still attached,
                // but has no effect once the option is off-screen.
                if (!Utils.isVoiceCapable(getActivity()) || mIsKioskModeEnabled ) {
                    if(mToPersonalCategory != null )
                        mToPersonalCategory.removePreference(mPrefCallerIdToShow);
                }

                mPrefCallerIdToShow.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference arg0, Object arg1) {
                        KnoxLog.d("mPrefCallerIdToShow is Changed");
                        // callerIdToShow also runs before the switch flips, and it reads
                        // isChecked() with that in mind.
                        callerIdToShow();
                        return true;
                    }
                });

        }
    }

    /**
     * Enables each sharing switch only when the RCP policy service allows that data type and
     * direction to be changed. It then sets the caller-ID switch from the system setting. Nothing
     * changes when the RCP service is missing, and a RemoteException is logged and leaves any
     * states already set as they are.
     */
    private void setCheckButton() {
        try {
                if (mContainerService != null) {
                        // A null first argument is passed for every query. The four calls map one
                        // to one onto the four switches below.
                        boolean dataSyncPolicyKnoxContacts = mContainerService.getAllowChangeDataSyncPolicy(null, "Contacts", "knox-export-data");
                        boolean dataSyncPolicyKnoxCalendar = mContainerService.getAllowChangeDataSyncPolicy(null, "Calendar", "knox-export-data");
                        boolean dataSyncPolicyPersonalContacts = mContainerService.getAllowChangeDataSyncPolicy(null, "Contacts", "knox-import-data");
                        boolean dataSyncPolicyPersonalCalendar = mContainerService.getAllowChangeDataSyncPolicy(null, "Calendar", "knox-import-data");

                        if (mPrefDeviceKnoxContact!=null)
                            if(!dataSyncPolicyKnoxContacts)
                                 mPrefDeviceKnoxContact.setEnabled(false);
                            else
                                mPrefDeviceKnoxContact.setEnabled(true);

                        if (mPrefCalendarKnoxEvent!=null)
                            if(!dataSyncPolicyKnoxCalendar)
                                 mPrefCalendarKnoxEvent.setEnabled(false);
                            else
                                mPrefCalendarKnoxEvent.setEnabled(true);

                        if (mPrefPersonalKnoxContact!=null)
                            if(!dataSyncPolicyPersonalContacts)
                                 mPrefPersonalKnoxContact.setEnabled(false);
                            else
                                mPrefPersonalKnoxContact.setEnabled(true);

                        if (mPrefCalendarPersonalEvent!=null)
                            if(!dataSyncPolicyPersonalCalendar)
                                 mPrefCalendarPersonalEvent.setEnabled(false);
                            else
                                mPrefCalendarPersonalEvent.setEnabled(true);

                        if(mPrefCallerIdToShow != null){

                                UserManager um = (UserManager) getActivity().getSystemService(Context.USER_SERVICE);
                                UserInfo ui = um.getUserInfo(personaID);
                                if(ui != null){

                                    // The caller-ID switch is enabled only when the container
                                    // option allows it, contacts export is off and kiosk mode is
                                    // off. In kiosk mode the stored setting is also forced to 0.
                                    if (isCallerToShowEnabled()  && !mIsKioskModeEnabled) {
                                        mPrefCallerIdToShow.setEnabled(true);
                                    } else {
                                        mPrefCallerIdToShow.setEnabled(false);
                                        if(mIsKioskModeEnabled)
                                            Settings.System.putIntForUser(getContentResolver(), "caller_id_to_show_" + ui.name, 0, 0);
                                    }

                                    // The switch shows checked only when the stored value is 1 and
                                    // the option is currently allowed. For example, turning
                                    // contacts export on unchecks it on the next refresh without
                                    // rewriting the stored value.
                                    boolean on = Settings.System.getIntForUser(getContentResolver(),
                                         "caller_id_to_show_" + ui.name, 0, 0) == 1 && isCallerToShowEnabled();
                                    mPrefCallerIdToShow.setChecked(on);
                                }
                        }
                }
        } catch (RemoteException e) {
            KnoxLog.e("ContainerAgent2", "checkbox setEnabled fail : " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Returns the text from the first '(' through the first ')'. For example, "Contacts (Work)"
     * has '(' at index 9 and ')' at index 14, so substring(9, 15) returns "(Work)". Callers pass
     * titles that contain such a bracketed part.
     */
    private String subString(String title) {
        int sIndex = title.indexOf("(");
        int eIndex = title.indexOf(")") +1;
        return title.substring(sIndex, eIndex);
    }
    /**
     * Returns the package label as installed for user 0. It is null when the package is not found
     * there, or when a null ApplicationInfo ends in the NullPointerException catch.
     */
    private String getAppName(String appPackageName) {
        ApplicationInfo applicationInfo =null;
        String appName = null;
        try {
            applicationInfo =getActivity().getPackageManager().getApplicationInfoAsUser(appPackageName , 0, 0);
            appName = applicationInfo.loadLabel(getActivity().getPackageManager()).toString();
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        } catch (NullPointerException ne){
            ne.printStackTrace();
            appName = null;
        }
        return appName;
    }

    /**
     * Refreshes the cached resolver while attached. After detach, it returns whatever was cached
     * last, which is null if no earlier call succeeded.
     */
    protected ContentResolver getContentResolver() {
        Context c = getActivity();
        if (c != null)
            mContentResolver = c.getContentResolver();
        return mContentResolver;
    }

    /**
     * Returns true only when the container manager reports "option_callerinfo" as enabled (the
     * third argument, true, is passed along with that query) and contacts export is exactly
     * "false". Any exception, including one from a null policy manager, returns false.
     */
    private boolean isCallerToShowEnabled() {
        boolean retVal = false;

        try {
            IKnoxContainerManager mgr = IKnoxContainerManager.Stub.asInterface(ServiceManager.getService("mum_container_policy"));

            if(mgr != null){
                retVal  =  mgr.isSettingsOptionEnabledInternal(personaID, "option_callerinfo", true) && "false".equals(mPersonaPolicy.getRCPDataPolicy("Contacts", "knox-export-data"));
            }else{
                KnoxLog.v("ContainerAgent2", "isCallerToShow(): IKnoxContainerManager is null");
            }
        } catch (Exception e) {
            KnoxLog.v("ContainerAgent2", "checkCallerPermission(): Exception "+ e.getMessage());
        }
        return retVal ;
    }

    /**
     * Called before the switch stores its new value. An unchecked switch therefore means the user
     * is turning it on, so 1 is written and "ON" is logged. A checked switch writes 0 and logs
     * "OFF". The value is stored for user 0 under the same per-name key that setCheckButton reads.
     * Nothing is written if the user record cannot be found.
     */
    private void callerIdToShow() {
        UserManager um = (UserManager) getActivity().getSystemService(Context.USER_SERVICE);
        UserInfo ui = um.getUserInfo(personaID);
        if(ui!=null){
            int val =  mPrefCallerIdToShow.isChecked() ? 0 : 1;
            Settings.System.putIntForUser(getContentResolver(), "caller_id_to_show_" + ui.name, val, 0);
            if(!mPrefCallerIdToShow.isChecked()){
                Utils.updateKnoxSettingsDb(getActivity(), String.valueOf(personaID), "SHOW_KNOX_CALLER_ID", "ON");
            }else{
                Utils.updateKnoxSettingsDb(getActivity(), String.valueOf(personaID), "SHOW_KNOX_CALLER_ID", "OFF");
            }
        }
    }
}
