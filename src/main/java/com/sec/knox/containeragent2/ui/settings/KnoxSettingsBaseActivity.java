/*
 * Base activity for the settings screens. Every setContentView overload passes the content through
 * setCustomContentView. On a tablet whose Utils.getDeviceInch result is at least 10, that method
 * places the content between a left and a right blank view inside the knox_settings_blank_sides
 * RelativeLayout. setVisibilityOfBlanks shows those blanks only in landscape, and it runs on
 * resume and on configuration change, beside Utils.applyLandscapeFullScreen. Gaining focus while
 * in lock task mode ends that mode, and the action bar home item finishes the activity.
 */
package com.sec.knox.containeragent2.ui.settings;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.sec.knox.containeragent2.KnoxLog;
import com.sec.knox.containeragent2.R;

public class KnoxSettingsBaseActivity extends Activity {
	private View leftBlank;
	private View rightBlank;

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The home item finishes the activity and returns true to mark the event handled; any
		// other item goes to the superclass.
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Utils.applyLandscapeFullScreen(this, getWindow());
	}

	protected void onResume() {
		super.onResume();
		setVisibilityOfBlanks();
		Utils.applyLandscapeFullScreen(this, getWindow());
	}

	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		setVisibilityOfBlanks();
		Utils.applyLandscapeFullScreen(this, getWindow());
	}

	/**
	 * The blanks are looked up again on each call because the content view may have been replaced
	 * since the last call. Either blank is null when the content was never wrapped, as on a phone
	 * or a screen under 10 inches. Every orientation other than landscape, including undefined,
	 * gets GONE, so the content spans the full width.
	 */
	private void setVisibilityOfBlanks() {
		leftBlank = this.findViewById(R.id.left_blank_layout);
		rightBlank = this.findViewById(R.id.right_blank_layout);
		final int visibility = getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE ? View.GONE
				: View.VISIBLE;
		if (leftBlank != null)
			leftBlank.setVisibility(visibility);
		if (rightBlank != null)
			rightBlank.setVisibility(visibility);
	}

	@Override
	public void setContentView(int layoutResID) {
		// With a null parent, the root's XML layout params are not applied; the wrapper or
		// super.setContentView supplies them.
		View contentLayout = getLayoutInflater().inflate(layoutResID, null);
		super.setContentView(setCustomContentView(contentLayout));
	}

	@Override
	public void setContentView(View view, ViewGroup.LayoutParams params) {
		super.setContentView(setCustomContentView(view), params);
	}

	@Override
	public void setContentView(View view) {
		super.setContentView(setCustomContentView(view));
	}

	/**
	 * The wrap needs both Utils.isTablet() and a size of at least 10.0. For example, a 10.1-inch
	 * tablet is wrapped, while an 8.0-inch one gets its content back unchanged. Written as !(inch
	 * < 10.0), a NaN size also counts as large.
	 */
	private View setCustomContentView(View contentLayout) {
		double inch = Utils.getDeviceInch(this);
		KnoxLog.d("ContainerAgent2", "device inch: " + inch);
		if (Utils.isTablet() && !(inch < 10.0)) {
			if (contentLayout.getId() != R.layout.knox_settings_blank_sides) {
				RelativeLayout intermediateLayout = (RelativeLayout) getLayoutInflater()
						.inflate(R.layout.knox_settings_blank_sides, null);
				if (intermediateLayout != null) {
					// The content fills the space between the blanks through the RIGHT_OF and
					// LEFT_OF rules, so both ids must exist in knox_settings_blank_sides.
					RelativeLayout.LayoutParams contentlayoutParams = new RelativeLayout.LayoutParams(
							ViewGroup.LayoutParams.MATCH_PARENT,
							ViewGroup.LayoutParams.MATCH_PARENT);
					contentlayoutParams.addRule(
							RelativeLayout.RIGHT_OF,
							R.id.left_blank_layout);
					contentlayoutParams.addRule(
							RelativeLayout.LEFT_OF,
							R.id.right_blank_layout);
					intermediateLayout.addView(contentLayout,
							contentlayoutParams);
					return intermediateLayout;
				}
			}
		}
		return contentLayout;
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// The check runs only on focus gain; stopLockTask leaves the pinned state at once.
		if (hasFocus) {
			ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
			if (am.isInLockTaskMode()) {
				Log.d("KnoxSettingsActivity",
						"Pin window not supported for KNOX Settings - disabling it");
				stopLockTask();
			}
		}
	}
}
