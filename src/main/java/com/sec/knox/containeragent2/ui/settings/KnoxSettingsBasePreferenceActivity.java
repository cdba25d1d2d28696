/*
 * PreferenceActivity base that reapplies Utils.applyLandscapeFullScreen on create, resume and
 * configuration change, and finishes on the action bar home item. It ends lock task mode after the
 * window gains focus. Unlike the plain activity base, it does no blank-side wrapping itself, and
 * it checks lock task mode after a delay.
 */
package com.sec.knox.containeragent2.ui.settings;

import android.app.ActivityManager;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceActivity;
import android.util.Log;
import android.view.MenuItem;

public class KnoxSettingsBasePreferenceActivity extends PreferenceActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Utils.applyLandscapeFullScreen(this, getWindow());
	}

	@Override
	protected void onResume() {
		super.onResume();
		Utils.applyLandscapeFullScreen(this, getWindow());
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if (hasFocus) {
			// new Handler() binds to the calling thread's looper, here the UI thread. The lock
			// task check runs 100 ms after focus arrives, not at once.
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
					if (am.isInLockTaskMode()) {
						Log.d("KnoxSettingsActivity", "Pin window not supported for KNOX Settings - disabling it");
						stopLockTask();
					}
				}
			}, 100);
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		Utils.applyLandscapeFullScreen(this, getWindow());
	}
}
