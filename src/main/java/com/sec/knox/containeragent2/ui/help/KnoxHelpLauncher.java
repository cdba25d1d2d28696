/*
 * Forwards its launch straight to KnoxHelpMainActivity in a new task, marked as not opened from
 * the menu, then finishes itself.
 */
package com.sec.knox.containeragent2.ui.help;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class KnoxHelpLauncher extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent i = new Intent(this, KnoxHelpMainActivity.class);
		i.putExtra("launched_from_menu", false);
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(i);
		finish();
	}

}
