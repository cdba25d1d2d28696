package com.sec.knox.containeragent2.ui.settings;

import android.os.Bundle;

import com.sec.knox.containeragent2.KnoxLog;

/**
 * Hosts KnoxSettingsDataToShare, the screen that the main settings' data sharing entry opens.
 */
public class KnoxSettingsDataToShareActivity extends KnoxSettingsBasePreferenceActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        KnoxLog.i("ContainerAgent2", "onCreate");
        super.onCreate(savedInstanceState);
        getFragmentManager()
            .beginTransaction()
            .replace(android.R.id.content, new KnoxSettingsDataToShare())
            .commit();
    }
}
