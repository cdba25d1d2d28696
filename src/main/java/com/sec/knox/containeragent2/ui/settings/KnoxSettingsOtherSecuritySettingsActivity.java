package com.sec.knox.containeragent2.ui.settings;

import android.os.Bundle;

import com.sec.knox.containeragent2.KnoxLog;

/**
 * Hosts KnoxSettingsOtherSecuritySettings, the screen that the main settings' other security
 * settings entry opens.
 */
public class KnoxSettingsOtherSecuritySettingsActivity extends KnoxSettingsBasePreferenceActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        KnoxLog.i("ContainerAgent2", "onCreate");
        super.onCreate(savedInstanceState);
        getFragmentManager()
            .beginTransaction()
            .replace(android.R.id.content, new KnoxSettingsOtherSecuritySettings())
            .commit();
    }
}
