package com.sec.knox.containeragent2.ui.knoxsetupwizard;

import android.app.Activity;

/**
 * Base window of the setup wizard's own screens. A screen draws its title and its bottom buttons
 * in its layout, so it needs nothing here beyond the Activity.
 */
public class SetupWizardTitleWindow extends Activity {
}
