/*
 * Shows a settings screen with one "backup now" entry that opens the backup activity. On each
 * resume it writes the last backup date, read from a private shared-preferences file, into that
 * entry's summary. onCreate inflates the XML, wires the click listener and asks for the options
 * menu. onResume sets up navigation and the summary. Choosing the home item finishes the host
 * activity.
 */
package com.sec.knox.containeragent2.ui.settings;

import android.app.ActionBar;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.view.MenuItem;

import com.sec.knox.containeragent2.KnoxLog;
import com.sec.knox.containeragent2.R;
import com.sec.knox.containeragent2.ui.bnr.BNRKnoxBackupActivity;

public class KnoxSettingsGeneralBackup extends KnoxSettingsBasePreferenceFragment {

	private Preference mPrefBackup;
	private ActionBar actionBar = null;

	public KnoxSettingsGeneralBackup() {

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		addPreferencesFromResource(R.xml.knox_settings_general_backup);

		// The key must match an entry in the inflated XML. The null check below skips the listener
		// when it is absent, and onResume looks it up again.
		mPrefBackup = findPreference("pref_add_general_backup_now");

		if (mPrefBackup != null) {
			mPrefBackup
					.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
						@Override
						public boolean onPreferenceClick(Preference preference) {
							KnoxLog.i(
									"ContainerAgent2",
									mPrefBackup.getTitle()
											+ " clicked");

							Intent intent = new Intent(getActivity(), BNRKnoxBackupActivity.class);
							intent.putExtra("global_settings", false);
							startActivity(intent);
							// Returning false tells the preference framework the click was not
							// consumed, so its default handling still runs after the activity is
							// started.
							return false;
						}

					});
		}

		actionBar = getActivity().getActionBar();
		setHasOptionsMenu(true);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Retries the lookup in case the host had no action bar yet when onCreate ran.
		if (actionBar == null) {
			actionBar = getActivity().getActionBar();
		}
		getActivity().getActionBar().setDisplayHomeAsUpEnabled(true);
		getActivity().getActionBar().setDisplayShowTitleEnabled(true);

		if (mPrefBackup == null) {
			mPrefBackup = findPreference("pref_add_general_backup_now");
		}

		String backupDate = loadBackupDate();
		// The XML summary is replaced only when a date was stored; a null or empty value leaves it
		// as it is.
		if (backupDate != null && !backupDate.isEmpty()) {
			mPrefBackup.setSummary(String.format(getString(R.string.knox_general_backup_now_summary),backupDate));
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		KnoxLog.i("ContainerAgent2", item.toString());
		switch (item.getItemId()) {
		case android.R.id.home:
			getActivity().finish();
			break;
		default:
			break;
		}
		// Home finishes the host activity, and every item, home included, is still passed on to
		// the base class.
		return super.onOptionsItemSelected(item);
	}

	private String loadBackupDate() {
		SharedPreferences prefs = getActivity().getSharedPreferences(
				"BackupFile_Date",
				getActivity().MODE_PRIVATE);

		// Returns null when the file or the key has never been written, which onResume treats as
		// no backup.
		String backupDate = prefs.getString("backup_date", null);
		KnoxLog.i("ContainerAgent2", "loadBackupDate: " + backupDate);
		return backupDate;
	}

}
