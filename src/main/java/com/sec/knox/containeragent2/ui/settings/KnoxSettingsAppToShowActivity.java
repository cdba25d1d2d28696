/*
 * Settings screen that lets the user show or hide two shortcut activities, Phone and Messages,
 * from one package by enabling or disabling their components. The fragment inflates its
 * preferences from XML and removes options the device cannot support. It seeds each checkbox from
 * whether the component's activity can be looked up. A click then sets the component state to
 * match the new checkbox value and broadcasts PACKAGE_CHANGED for the current user. When the state
 * change throws IllegalArgumentException, the checkbox is put back to its previous value.
 */
package com.sec.knox.containeragent2.ui.settings;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.UserHandle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;

import com.sec.knox.containeragent2.KnoxLog;
import com.sec.knox.containeragent2.R;

public class KnoxSettingsAppToShowActivity extends KnoxSettingsBasePreferenceActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        KnoxLog.i("ContainerAgent2", "onCreate");
        super.onCreate(savedInstanceState);
        // The fragment fills the whole content area; replace, not add, so only one copy sits in
        // that container.
        getFragmentManager()
            .beginTransaction()
            .replace(android.R.id.content, new KnoxSettingsAppToShow())
            .commit();
    }

    public static class KnoxSettingsAppToShow extends KnoxSettingsBasePreferenceFragment {
        private PackageManager packageManager = null;
        private UnclickablePreference mDescription;
        private PreferenceCategory mAppsToShowAvailableCategory;
        private CheckBoxPreference mPrefOptionPhone;
        private CheckBoxPreference mPrefOptionMessages;
		
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Fetched before the preferences are wired, because the click listeners below use it.
            packageManager = getActivity().getPackageManager();

            addPreferencesFromResource(R.xml.knox_settings_apps_to_show);
            // Must follow addPreferencesFromResource, since findPreference can only find keys that
            // are already inflated.
            getPreferencesReference();
        }

        @Override
        public void onResume() {
            super.onResume();
        }

        private void getPreferencesReference() {
            // Used without a null check, so the XML must define this key as an
            // UnclickablePreference.
            mDescription = (UnclickablePreference) findPreference("apps_to_show_description");
            mDescription.setTitle(R.string.apps_to_show_description);
			
            mAppsToShowAvailableCategory = (PreferenceCategory) findPreference("category_apps_to_show_available");
            mPrefOptionPhone = (CheckBoxPreference) findPreference("pref_showingoption_phone");
            mPrefOptionMessages = (CheckBoxPreference) findPreference("pref_showingoption_messages");
			
            // Removal happens only when the category exists; a removed preference keeps its
            // reference, so the setup below still runs on it, detached.
            if (mAppsToShowAvailableCategory != null) {
                if (mPrefOptionPhone != null) {
                    if(!Utils.isVoiceCapable(getActivity())) {
                        mAppsToShowAvailableCategory.removePreference(mPrefOptionPhone);
                    }
                }

                if (mPrefOptionMessages != null) {
                    if (!Utils.isSMSCapable(getActivity())) {
                        mAppsToShowAvailableCategory.removePreference(mPrefOptionMessages);
                    }
                }
            }

            if(mPrefOptionPhone != null) {
                // Starts checked, then is cleared if the lookup throws. With flags 0 a disabled
                // component is not found, so the box shows whether the shortcut is installed and
                // enabled.
                mPrefOptionPhone.setChecked(true);
                ComponentName call = new ComponentName("com.sec.knox.shortcutsms", "com.sec.knox.shortcutsms.CallMainActivity");
                try {
                    packageManager.getActivityInfo(call, 0);
                } catch (PackageManager.NameNotFoundException e) {
                    mPrefOptionPhone.setChecked(false);
                }
                // CheckBoxPreference toggles itself before this listener runs, so isChecked() here
                // is the value the user just chose.
                mPrefOptionPhone.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference arg0) {
                        KnoxLog.d("Clicked Phone checkPreference");
                        ComponentName call = new ComponentName("com.sec.knox.shortcutsms", "com.sec.knox.shortcutsms.CallMainActivity");
                        if (mPrefOptionPhone.isChecked()) {
                            try {
                                // DONT_KILL_APP changes the component state without stopping the
                                // package's running process.
                                packageManager.setComponentEnabledSetting(
                                    call,
                                    PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                                    PackageManager.DONT_KILL_APP);
                                // Builds a PACKAGE_CHANGED broadcast whose extras carry the
                                // current user id. The flag limits delivery to registered
                                // receivers while boot has not finished.
                                Bundle extras = new Bundle(1);
                                extras.putInt(Intent.EXTRA_UID, UserHandle.myUserId());
                                Intent intent = new Intent(Intent.ACTION_PACKAGE_CHANGED, Uri.fromParts("package", "com.sec.knox.shortcutsms", null));
                                intent.putExtras(extras);
                                intent.putExtra(Intent.EXTRA_USER_HANDLE, UserHandle.myUserId());
                                intent.addFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY_BEFORE_BOOT);
                                getActivity().sendBroadcastAsUser(intent, UserHandle.CURRENT);
                            } catch (IllegalArgumentException e) {
                                // On failure the box is unchecked again, so it keeps matching the
                                // component state.
                                mPrefOptionPhone.setChecked(false);
                            }
                        } else {
                            try {
                                packageManager.setComponentEnabledSetting(call, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
                                Intent intent = new Intent(Intent.ACTION_PACKAGE_CHANGED, Uri.fromParts("package", "com.sec.knox.shortcutsms", null));
                                Bundle extras = new Bundle(1);
                                extras.putInt(Intent.EXTRA_UID, UserHandle.myUserId());
                                intent.putExtras(extras);
                                intent.putExtra(Intent.EXTRA_USER_HANDLE, UserHandle.myUserId());
                                intent.addFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY_BEFORE_BOOT);
                                // A failed broadcast is only logged and the checkbox is left
                                // alone, because by this point the component has already been
                                // disabled.
                                try {
                                    getActivity().sendBroadcastAsUser(intent, UserHandle.CURRENT);
                                    KnoxLog.d("uninstall sendBroadcast success!!");
                                } catch (Exception e) {
                                    KnoxLog.e("ContainerAgent2", "sendBroadcast for uninstall " + e.getMessage());
                                }
                            } catch (IllegalArgumentException e) {
                                // Disabling failed, so the box returns to checked.
                                mPrefOptionPhone.setChecked(true);
                            }
                        }
                        // Returning false leaves the click unclaimed; the checkbox has already
                        // toggled either way.
                        return false;
                    }
                });
            }

            // Same flow as Phone, but for the package's MainActivity component.
            if (mPrefOptionMessages != null) {
                mPrefOptionMessages.setChecked(true);
                ComponentName sms = new ComponentName("com.sec.knox.shortcutsms", "com.sec.knox.shortcutsms.MainActivity");
                try {
                    // Throws when the activity cannot be found, which clears the default checked
                    // state.
                    packageManager.getActivityInfo(sms, 0);
                } catch (PackageManager.NameNotFoundException e) {
                    mPrefOptionMessages.setChecked(false);
                }
                
                mPrefOptionMessages.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference arg0) {
                        KnoxLog.d("Clicked Messages checkPreference");
                        ComponentName sms = new ComponentName("com.sec.knox.shortcutsms", "com.sec.knox.shortcutsms.MainActivity");
                        if (mPrefOptionMessages.isChecked()) {
                            try {
                                packageManager.setComponentEnabledSetting(
                                    sms,
                                    PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                                    PackageManager.DONT_KILL_APP);
                                Bundle extras = new Bundle(1);
                                extras.putInt(Intent.EXTRA_UID, UserHandle.myUserId());
                                Intent intent = new Intent(Intent.ACTION_PACKAGE_CHANGED, Uri.fromParts("package", "com.sec.knox.shortcutsms", null));
                                intent.putExtras(extras);
                                intent.putExtra(Intent.EXTRA_USER_HANDLE, UserHandle.myUserId());
                                intent.addFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY_BEFORE_BOOT);
                                getActivity().sendBroadcastAsUser(intent, UserHandle.CURRENT);
                            } catch (IllegalArgumentException e) {
                                // Enabling failed, so the box is unchecked again.
                                mPrefOptionMessages.setChecked(false);
                            }
                        } else {
                            try {
                                packageManager.setComponentEnabledSetting(sms, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
                                Intent intent = new Intent(Intent.ACTION_PACKAGE_CHANGED, Uri.fromParts("package", "com.sec.knox.shortcutsms", null));
                                Bundle extras = new Bundle(1);
                                extras.putInt(Intent.EXTRA_UID, UserHandle.myUserId());
                                intent.putExtras(extras);
                                intent.putExtra(Intent.EXTRA_USER_HANDLE, UserHandle.myUserId());
                                intent.addFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY_BEFORE_BOOT);
                                // As with Phone, a broadcast failure is only logged and does not
                                // revert the box.
                                try {
                                    getActivity().sendBroadcastAsUser(intent, UserHandle.CURRENT);
                                    KnoxLog.d("uninstall sendBroadcast success!!");
                                } catch (Exception e) {
                                    KnoxLog.e("ContainerAgent2", "sendBroadcast for uninstall " + e.getMessage());
                                }
                            } catch (IllegalArgumentException e) {
                                // Disabling failed, so the box returns to checked.
                                mPrefOptionMessages.setChecked(true);
                            }
                        }
                        return false;
                    }
                });
            }
        }
    }
}
