/*
 * Sets up the settings screen for the current user's container. It asks the persona service for a
 * name to use as the action bar title, then fills the whole content area with a settings fragment.
 * A changed name wins first, then an EC container name, and otherwise the persona name.
 */
package com.sec.knox.containeragent2.ui.settings;

import android.app.ActionBar;
import android.os.Bundle;
import android.os.PersonaManager;
import android.os.UserHandle;

import com.sec.knox.containeragent2.R;

public class KnoxSettingsActivity2 extends KnoxSettingsBasePreferenceActivity {

    /**
     * Stays null unless the persona service reports a changed name for this user.
     */
    private String newPersonaName = null;
    private PersonaManager mPersona = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        int userId = UserHandle.myUserId();

        mPersona = (PersonaManager) getSystemService("persona");

        // Check if persona name is changed.
        newPersonaName = mPersona.getKnoxNameChangedAsUser(userId);

        // Set title.
        if (newPersonaName != null) {
            // A non-breaking space keeps the custom name and the settings label together on one
            // line.
            getActionBar().setTitle(newPersonaName + "\u00A0" + getResources().getString(R.string.action_settings));
        } else if(mPersona.isECContainer(userId)) {
			String ec_name = mPersona.getECName(userId);
            getActionBar().setTitle(
                    String.format(
                            getApplicationContext().getString(R.string.app_name_settings),
                            ec_name));
        }else {
            getActionBar().setTitle(
                    String.format(
                            getApplicationContext().getString(R.string.app_name_settings),
                            PersonaManager.getPersonaName(getApplicationContext(),
                                    userId)));
        }
		
        // Show only the title, hiding the up button on actionbar.
        getActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_TITLE);

        // Using replace rather than add swaps out any fragment the framework restored in
        // super.onCreate, so two settings fragments are never stacked.
        getFragmentManager().beginTransaction().replace(android.R.id.content, new KnoxSettingsFragment())
                .commit();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
