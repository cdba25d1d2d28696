/*
 * A preference screen for credential and device-admin settings: onCreate loads the preferences
 * from XML and drops the user-credentials entry when no activity answers its intent. onResume does
 * the rest each time the screen returns: it reloads the Android keystore, shows whether credential
 * storage is hardware-backed, sets click listeners that launch system settings screens, and
 * enables the reset entry. Reset is enabled when the keystore or the IClientCertificateManager
 * service holds credentials and both content-provider policies allow it. mKeyStore must be
 * refreshed in onResume before isKeyStoreEmpty reads it, and isCCMEmpty sets mCCMService on each
 * call.
 */
package com.sec.knox.containeragent2.ui.settings;

import android.app.enterprise.ContextInfo;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.preference.Preference;
import android.preference.PreferenceGroup;
import android.preference.PreferenceScreen;
import android.util.secutil.Log;

import com.sec.enterprise.knox.ccm.IClientCertificateManager;
import com.sec.knox.containeragent2.R;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.util.List;

public class KnoxSettingsOtherSecuritySettings extends KnoxSettingsBasePreferenceFragment {
    private Preference mTrustedCredentials;
    private Preference mUserCredentials;
    private Preference mCredentialStorageType;
    private Preference mPrefResetCredentials;
    private PreferenceScreen mPrefDeviceAdministrator;
    private PreferenceScreen mScuritySettings;
    /**
     * Reloaded on every resume; null when loading failed, which isKeyStoreEmpty counts as empty.
     */
    private KeyStore mKeyStore;
    /**
     * Looked up again on each isCCMEmpty call; null when the service is not registered.
     */
    private IClientCertificateManager mCCMService;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        addPreferencesFromResource(R.xml.knox_settings_other_security_settings);
        mTrustedCredentials = findPreference("trusted_credentials");
        mPrefResetCredentials = findPreference("reset_credentials");
        mCredentialStorageType = findPreference("credential_storage_type");
        mPrefDeviceAdministrator = (PreferenceScreen) findPreference("device_admin");
        mScuritySettings = (PreferenceScreen) findPreference("other_security_settings");

        // Same action the user-credentials listener launches, so the entry is kept only when
        // something can handle that click.
        Intent intent = new Intent("com.android.settings.USER_CREDENTIALS");
        if (isUserCredentialsMenuAvailable(intent)) {
            mUserCredentials = findPreference("user_credentials");
        } else {
            PreferenceGroup category = (PreferenceGroup) findPreference("category_credential_storage");
            // With the preference removed and mUserCredentials null, onResume registers no
            // listener for it.
            category.removePreference(findPreference("user_credentials"));
            mUserCredentials = null;
        }

        setHasOptionsMenu(true);
    }

    /**
     * Returns false only when the service reports version exactly "3.0" and says the keychain
     * holds entries for this uid. A missing service, any other version or a RemoteException all
     * yield true. For example, version "2.0" with stored certificates still counts as empty.
     */
    private boolean isCCMEmpty() {
        boolean isEmpty = true;

        try {
            // Identifies the calling app to the service by this process's uid.
            ContextInfo contextInfo = new ContextInfo(android.os.Process.myUid());
            mCCMService = IClientCertificateManager.Stub
                    .asInterface(ServiceManager.getService("knox_ccm_policy"));
            String ccmVersion = (mCCMService != null) ? mCCMService.getCCMVersion() : null;

            // When the service is missing, ccmVersion is null and "3.0".equals(null) is false, so
            // the second call is never made on a null mCCMService.
            if ("3.0".equals(ccmVersion)
                    && !mCCMService.isCCMEmptyForKeyChain(contextInfo)) {
                isEmpty = false;
            }
        } catch (RemoteException e) {
            // treated as empty
        }

        return isEmpty;
    }

    /**
     * A keystore that could not be loaded counts as empty.
     */
    private boolean isKeyStoreEmpty() {
        try {
            // Never throws to the caller: an unloaded or failing keystore reads as empty.
            return mKeyStore == null || mKeyStore.size() == 0;
        } catch (KeyStoreException e) {
            return true;
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Fetched again on each resume so that the emptiness check below uses the current
        // keystore.
        try {
            // load(null) initialises the platform keystore with no parameters; any failure in
            // either step leaves mKeyStore null.
            mKeyStore = KeyStore.getInstance("AndroidKeyStore");
            mKeyStore.load(null);
        } catch (Exception e) {
            mKeyStore = null;
        }

        // Only the title and summary change here; the click listener below picks its title extra
        // with the same check.
        if (Utils.isVZWPhone(getActivity())) {
            mPrefDeviceAdministrator.setTitle(R.string.manage_device_admin_vzw);
            mPrefDeviceAdministrator.setSummary(R.string.manage_device_admin_summary_vzw);
        }

        // The summary states whether the platform reports FEATURE_HARDWARE_KEYSTORE.
        int stringResId = getActivity().getPackageManager()
                .hasSystemFeature(PackageManager.FEATURE_HARDWARE_KEYSTORE) ? R.string.credential_storage_type_hardware
                : R.string.credential_storage_type_software;

        if (mCredentialStorageType != null) {
            mCredentialStorageType.setSummary(stringResId);
        }

        if (mTrustedCredentials != null) {

            // Set again on every resume, replacing the previous listener.
            mTrustedCredentials
                    .setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

                        @Override
                        public boolean onPreferenceClick(Preference preference) {
                            try {
                                Intent startIntent = new Intent(
                                        "com.android.settings.TRUSTED_CREDENTIALS");
                                // The intent is adjusted for dual-screen devices before it is
                                // started.
                                if (Utils.isDualScreenFeatureEnabled()) {
                                    Utils.setDualScreenIntent(getActivity(), startIntent);
                                }
                                getActivity().startActivity(startIntent);
                            } catch (ActivityNotFoundException ane) {
                                Log.e("ContainerAgent2", "ActivityNotFoundException");
                            }
                            // Returning false leaves the preference's default click handling in
                            // place.
                            return false;
                        }
                    });
        }

        if (mUserCredentials != null) {
            mUserCredentials.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

                @Override
                public boolean onPreferenceClick(Preference preference) {
                    try {
                        Intent startIntent = new Intent(
                                "com.android.settings.USER_CREDENTIALS");
                        if (Utils.isDualScreenFeatureEnabled()) {
                            Utils.setDualScreenIntent(getActivity(), startIntent);
                        }
                        getActivity().startActivity(startIntent);
                    } catch (ActivityNotFoundException ane) {
                        Log.e("ContainerAgent2", "ActivityNotFoundException");
                        ane.printStackTrace();
                    }
                    return false;
                }
            });
        }

        if (mPrefResetCredentials != null) {
            // Enabled when either store holds something: CCM empty (true) and keystore size 2
            // gives !true || !false, which is true.
            mPrefResetCredentials.setEnabled(!isCCMEmpty() || !isKeyStoreEmpty());

            // The policy checks run afterwards and can only disable, so both policies must allow
            // it.
            if (!isUserRemoveCertificatesAllowed() || !isUserChangeProfilesAllowed()) {
                mPrefResetCredentials.setEnabled(false);
            }
        }

        if (mPrefDeviceAdministrator != null) {
            mPrefDeviceAdministrator
                    .setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

                        @Override
                        public boolean onPreferenceClick(Preference preference) {
                            // Explicit component intent; the extras ask the settings screen for an
                            // up button and choose its title resource.
                            Intent deviceAdminIntent = new Intent();
                            deviceAdminIntent.putExtra(
                                    ":settings:show_navigation_up", true);
                            if (Utils.isVZWPhone(getActivity())) {
                                deviceAdminIntent.putExtra(
                                        ":settings:show_fragment_title_resid_knox",
                                        R.string.manage_device_admin_vzw);
                            } else {
                                deviceAdminIntent
                                        .putExtra(
                                                ":settings:show_fragment_title_resid_knox",
                                                R.string.manage_device_admin);
                            }
                            deviceAdminIntent
                                    .setClassName(
                                            "com.android.settings",
                                            "com.android.settings.Settings$DeviceAdminSettingsActivity");
                            if (Utils.isDualScreenFeatureEnabled()) {
                                Utils.setDualScreenIntent(getActivity(), deviceAdminIntent);
                            }
                            // Uses the fragment's startActivity, unlike the other two listeners,
                            // which go through the activity.
                            try {
                                startActivity(deviceAdminIntent);
                            } catch (ActivityNotFoundException e) {
                                e.printStackTrace();
                            }
                            return false;
                        }
                    });
        }
    }

    /*
     * Method to return if UserRemoveCertificatesAllowed or not
     */
    private boolean isUserRemoveCertificatesAllowed() {
        // The column name is passed as the selection, with no selection arguments.
        String provider = "content://com.sec.knox.provider/CertificatePolicy";
        String projection = "isUserRemoveCertificatesAllowed";
        String[] selectionArgs = null;
        return getEnterprisePolicyEnabled(provider, projection, selectionArgs);

    }

    /*
     * Method to return if user can change VPN profile or not
     */
    private boolean isUserChangeProfilesAllowed() {
        String provider = "content://com.sec.knox.provider2/vpnPolicy";
        String projection = "isUserChangeProfilesAllowed";
        // The provider receives "false" as its single selection argument.
        String[] selectionArgs = {
            "false"
        };
        return getEnterprisePolicyEnabled(provider, projection, selectionArgs);
    }

    /**
     * Returns false only when the first row's named column reads as a string other than "true". A
     * null cursor or any exception while reading yields true. That includes a null value, since
     * calling equals on null throws NullPointerException, which is caught.
     */
    private boolean getEnterprisePolicyEnabled(String EDMUri, String ProjectionArgs,
            String[] SelectionArgs) {
        Uri provider = Uri.parse(EDMUri);
        Cursor cr = getActivity().getContentResolver().query(provider, null, ProjectionArgs,
                SelectionArgs,
                null);

        if (cr != null) {
            try {

                cr.moveToFirst();

                if (cr.getString(
                        cr.getColumnIndex(ProjectionArgs)).equals("true")) {
                    return true;
                } else {
                    return false;
                }

            } catch (Exception e) {
                return true;
            } finally {
                // The finally block closes the cursor on every path out of the try, including the
                // early returns.
                cr.close();
            }

        }
        return true;
    }

    private boolean isUserCredentialsMenuAvailable(Intent intent) {
        PackageManager pm = getActivity()
                .getPackageManager();
        List<ResolveInfo> credentialsCandidate = pm.queryIntentActivities(intent,
                PackageManager.MATCH_DEFAULT_ONLY);

        // True when at least one activity matches under MATCH_DEFAULT_ONLY.
        if (credentialsCandidate.size() > 0) {
            return true;
        }
        return false;
    }

}
