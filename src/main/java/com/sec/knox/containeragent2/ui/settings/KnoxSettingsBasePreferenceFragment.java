/*
 * Preference fragment that applies the tablet blank-side wrapping to its own view in onCreateView,
 * using the same 10-inch rule as the activity base. It toggles the blanks by orientation on resume
 * and on configuration change. The blanks are found through the host activity, so the lookup
 * reaches them whether the wrapper came from this fragment or from the activity.
 */
package com.sec.knox.containeragent2.ui.settings;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.sec.knox.containeragent2.KnoxLog;
import com.sec.knox.containeragent2.R;

public class KnoxSettingsBasePreferenceFragment extends PreferenceFragment {
	private Context mContext;
	private View leftBlank;
	private View rightBlank;

	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		setVisibilityOfBlanks();
	}

	@Override
	public void onResume() {
		super.onResume();
		setVisibilityOfBlanks();
	}

	/**
	 * Requires the fragment to be attached, since getActivity() is dereferenced directly. A null
	 * blank means the view tree has no wrapper, and it is skipped. Any orientation other than
	 * landscape hides the blanks with GONE.
	 */
	private void setVisibilityOfBlanks() {
		leftBlank = getActivity().findViewById(R.id.left_blank_layout);
		rightBlank = getActivity().findViewById(R.id.right_blank_layout);
		final int visibility = getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE ? View.GONE
				: View.VISIBLE;
		if (leftBlank != null)
			leftBlank.setVisibility(visibility);
		if (rightBlank != null)
			rightBlank.setVisibility(visibility);
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup viewGroup,
			Bundle bundle) {
		// mContext is kept only to measure the device size below.
		mContext = getActivity();
		View contentLayout = super.onCreateView(inflater, viewGroup, bundle);
		// The list is looked up through the activity, not inside contentLayout. When found, it is
		// marked not important for accessibility.
		ListView lv = (ListView) getActivity().findViewById(android.R.id.list);
		if (lv != null)
			lv.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
		double inch = Utils.getDeviceInch(mContext);
		KnoxLog.d("ContainerAgent2", "device inch: " + inch);
		// Same test as the activity base: a tablet of at least 10.0 inches gets the content
		// between RIGHT_OF left_blank_layout and LEFT_OF right_blank_layout. Otherwise the
		// superclass view is returned unchanged.
		if (Utils.isTablet() && !(inch < 10.0)) {
			if (contentLayout.getId() != R.layout.knox_settings_blank_sides) {
				RelativeLayout intermediateLayout = (RelativeLayout) inflater
						.inflate(R.layout.knox_settings_blank_sides, null);
				if (intermediateLayout != null) {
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
}
