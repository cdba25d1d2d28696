/*
 * Shows the container's credential storage settings. On every resume it labels the storage as
 * hardware- or software-backed, makes the trusted-credentials entry open the system trusted
 * credentials screen, and enables reset only when something is stored. isCCMEmpty asks the client
 * certificate manager service whether its key-chain store is empty.
 */
package com.sec.knox.containeragent2.ui.settings;

import android.app.enterprise.ContextInfo;
import android.content.Intent;
import android.os.Bundle;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.preference.Preference;
import android.security.KeyStore;

import com.sec.enterprise.knox.ccm.IClientCertificateManager;
import com.sec.knox.containeragent2.R;

public class KnoxSettingsSecurityCredential extends KnoxSettingsBasePreferenceFragment {

    private KeyStore mKeyStore;
    private IClientCertificateManager mCCMService;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.knox_settings_credentialstorage);
        setHasOptionsMenu(true);
    }

    /**
     * Returns false only when the service is found, reports version "3.0" and says its key-chain
     * store is not empty; a missing service, any other version or a RemoteException counts as
     * empty, so version "2.0" returns true.
     */
    private boolean isCCMEmpty() {
        try {
            ContextInfo cxtInfo = new ContextInfo(android.os.Process.myUid());
            mCCMService = IClientCertificateManager.Stub.asInterface(ServiceManager.getService("knox_ccm_policy"));
            String ccmVersion = mCCMService != null ? mCCMService.getCCMVersion() : null;
            if("3.0".equals(ccmVersion) && !mCCMService.isCCMEmptyForKeyChain(cxtInfo)) return false;
        } catch (RemoteException e) {
        }
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();

        // The KeyStore is fetched again on each resume so the storage type and emptiness checks
        // below use it.
        mKeyStore = KeyStore.getInstance();

        final Preference mTrustedCredentials =findPreference("trusted_credentials");
        final Preference mPrefResetCredentials = findPreference("reset_credentials");
        final Preference mCredentialStorageType = findPreference("credential_storage_type");

        int storageSummaryRes = mKeyStore.isHardwareBacked() ? R.string.credential_storage_type_hardware
               : R.string.credential_storage_type_software;
        if(mCredentialStorageType != null) {
            mCredentialStorageType.setSummary(storageSummaryRes);
        }

        if(mTrustedCredentials != null) {
            mTrustedCredentials.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    Intent intent = new Intent("com.android.settings.TRUSTED_CREDENTIALS");
                    getActivity().startActivity(intent);
                    // Returning false leaves the click unconsumed, so default preference handling
                    // still runs after the activity starts.
                    return false;
                }
            });
        }

        if(mPrefResetCredentials != null) {
            // Reset is enabled when either store holds something: an empty CCM store and a
            // non-empty KeyStore give !true || true, which enables it.
            mPrefResetCredentials.setEnabled(!isCCMEmpty() || !mKeyStore.isEmpty());
        }
    }

}
