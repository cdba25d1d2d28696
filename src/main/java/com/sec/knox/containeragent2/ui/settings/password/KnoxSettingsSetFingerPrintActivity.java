/*
 * Shows the fingerprint setup layout and sets no listeners and no result.
 */
package com.sec.knox.containeragent2.ui.settings.password;

import android.app.Activity;
import android.os.Bundle;

import com.sec.knox.containeragent2.R;

public class KnoxSettingsSetFingerPrintActivity extends Activity {
    @Override protected void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.knox_settings_set_fingerprint_activity);
    }
}
