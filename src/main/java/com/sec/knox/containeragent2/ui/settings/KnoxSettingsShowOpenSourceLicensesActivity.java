package com.sec.knox.containeragent2.ui.settings;

import android.os.Bundle;
import android.widget.TextView;

import com.sec.knox.containeragent2.R;

/**
 * Shows the open source licence text. It is opened from the About screen, both from its menu row
 * and from its open source button.
 */
public class KnoxSettingsShowOpenSourceLicensesActivity extends KnoxSettingsBaseActivity {

    private TextView txt_licenses;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.knox_settings_show_opensource_licenses_activity);
        setTitle(R.string.knox_general_about_knox_opensource);
        txt_licenses = (TextView) findViewById(R.id.opensource_licenses_text);
        txt_licenses.setText(R.string.knox_opensource_licenses_text);
    }
}
