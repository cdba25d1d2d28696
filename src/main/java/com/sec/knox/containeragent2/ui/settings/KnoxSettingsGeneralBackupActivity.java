/*
 * Sets up the base preference activity first, then puts a new backup fragment in the window's
 * content view; replace swaps out any fragment already there.
 */
package com.sec.knox.containeragent2.ui.settings;

import android.os.Bundle;

import com.sec.knox.containeragent2.KnoxLog;

/**
 * Hosts KnoxSettingsGeneralBackup, the screen that the main settings' backup entry opens.
 */
public class KnoxSettingsGeneralBackupActivity extends KnoxSettingsBasePreferenceActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        KnoxLog.i("ContainerAgent2", "onCreate");
        super.onCreate(savedInstanceState);
        getFragmentManager()
            .beginTransaction()
            .replace(android.R.id.content, new KnoxSettingsGeneralBackup())
            .commit();
    }
}
