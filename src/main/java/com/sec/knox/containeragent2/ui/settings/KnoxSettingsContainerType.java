/*
 * Lets the user switch the current container between launcher style (list position 0) and folder
 * style (position 1), with a preview image for each. onCreate resolves the persona and its display
 * name, and takes the mode from the saved bundle or from PersonaInfo.isLightWeightContainer. List
 * clicks update selected_value and the preview. Done or handleOk calls changeLayout: it finishes
 * if the mode is unchanged, otherwise it writes KNOX_STYLE and runs BackgroundTask, after a
 * confirmation dialog for folder style. BackgroundTask locks the status bar and orientation, shows
 * a progress dialog, calls Utils.changeLayout off the main thread, then restores everything and
 * finishes with result 1235.
 */
package com.sec.knox.containeragent2.ui.settings;

import android.app.ActionBar;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.StatusBarManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.pm.PersonaInfo;
import android.content.pm.UserInfo;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.PersonaManager;
import android.os.UserHandle;
import android.os.UserManager;
import android.text.SpannableString;
import android.util.Log;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.sec.knox.containeragent2.KnoxLog;
import com.sec.knox.containeragent2.R;

public class KnoxSettingsContainerType extends Activity {
	/**
	 * Static, so it is shared by every instance. It is rebuilt in onCreate and
	 * onConfigurationChanged so that its indexes match list positions: 0 launcher, 1 folder.
	 */
	private static String[] mModeItem;
	private ActionBar mActionBar;
	private Button mSaveButton, mcancelButton;
	private LinearLayout btn_cancel, btn_next;
	private PersonaManager mPersona = null;
	private ListView mListView;
	private ImageView mImageView;
	/**
	 * 0 means launcher and 1 means folder; it is saved and restored under the key
	 * "selected_value".
	 */
	private int selected_value;
	/**
	 * Created by the BackgroundTask constructor. onPause dismisses it and clears it, so every
	 * later use checks for null.
	 */
	private ProgressDialog dialog;
	/**
	 * Holds -1 until onCreate sets it to this process's user id.
	 */
	int personaID = -1;
	private String mKnoxName = "KNOX";
	/**
	 * Set after the one-time preview scaling. The scaling reads the current size, so running it
	 * again would shrink the image further. Cleared when the layout is re-inflated with a fresh
	 * preview image.
	 */
	private boolean isWindowFocusChanged = false;

	@Override
	protected void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		// When the "persona" service is missing, onCreate returns before any layout, action bar or
		// listener setup.
		mPersona = (PersonaManager) getSystemService("persona");
		personaID = UserHandle.myUserId();
		if (mPersona == null) {
			return;
		}
		if (mPersona.isECContainer(personaID)) {
			// check if the container is an EC container
			mKnoxName = mPersona.getECName(personaID);
		} else {
			mKnoxName = PersonaManager.getPersonaName(getApplicationContext(), personaID);
		}
		// The layout must be set before the findViewById calls below.
		setContentView(R.layout.knox_mode_button);

		/** knox name */
		TextView tv = (TextView) findViewById(R.id.knox_name);
		if (tv != null) {
			tv.setText(String.format(getApplicationContext().getString(
					R.string.knox_launcher_type), mKnoxName));
		}

		mActionBar = getActionBar();

		if (mActionBar != null) {

			Log.d("KnoxSettingsContainerType", "mAction != null");
			mActionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
			mActionBar.setCustomView(R.layout.knox_custom_actionbar_done_cancel);

			// Must follow setCustomView, because buttonOnClick reads the custom view that was just
			// set.
			buttonOnClick();

		}

		mImageView = (ImageView) findViewById(R.id.preview_image);
		mListView = (ListView) findViewById(R.id.mode_list);

		initBottomBar();

		final PersonaInfo pInfo = mPersona.getPersonaInfo(personaID);
		// A restored selection wins, so recreation keeps a choice the user has not applied yet.
		// Without one, a lightweight container starts at 1 (folder) and any other at 0 (launcher).
		if (bundle != null) {
			// restore
			selected_value = bundle.getInt("selected_value");
		} else {
			if (pInfo.isLightWeightContainer) {
				selected_value = 1;
			} else {
				selected_value = 0;
			}
		}
		mModeItem = new String[2];
		mModeItem[0] = getResources().getString(R.string.knox_launcher);
		mModeItem[1] = getResources().getString(R.string.knox_folder);
		mListView
				.setAdapter(new ArrayAdapter(this, R.layout.knox_mode_list_item,
						mModeItem));

		// The clicked position becomes selected_value directly; position 0 shows the launcher
		// preview and any other shows the folder preview.
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				if (position == 0) {
					setPreviewWallpaper("Launcher");
				} else {
					setPreviewWallpaper("Folder");
				}
				selected_value = position;
			}
		});
		mListView.setItemsCanFocus(false);
		// On tablets, the list dividers are removed.
		if (Utils.isTablet()) {
			mListView.setDividerHeight(0);
			mListView.setDivider(null);
		}
		if (selected_value == 0) {
			setPreviewWallpaper("Launcher");
		} else {
			setPreviewWallpaper("Folder");
		}
		Utils.applyLandscapeFullScreen(this, getWindow());
	}

	private void initBottomBar() {
		btn_cancel = (LinearLayout) findViewById(R.id.btn_cancel);
		btn_next = (LinearLayout) findViewById(R.id.btn_next);
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if (hasFocus) {
			ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
			if (am.isInLockTaskMode()) {
				Log.d("KnoxSettingsActivity",
						"Pin window not supported for KNOX Settings - disabling it");
				stopLockTask();
			}
		}

		Configuration conf = getResources().getConfiguration();
		Log.e("KnoxSettingsContainerType", "hardKeyboardHidden: "
				+ conf.hardKeyboardHidden);
		// Runs once per inflated layout, when the window has focus and a hardware keyboard is
		// exposed. Example: a 400x600 preview with a scale of 0.8 becomes 320x480, with casts
		// truncating toward zero.
		if (hasFocus && conf.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_NO
				&& !isWindowFocusChanged) {
			// Reads the size the view was laid out with. The factor comes from the
			// knox_scale_mobilekeyboard dimen, read as a float with references resolved.
			int defaultWidth = mImageView.getWidth();
			int defaultHeight = mImageView.getHeight();
			final TypedValue outValue = new TypedValue();
			getResources().getValue(R.dimen.knox_scale_mobilekeyboard,
					outValue, true);
			final float scaleForMobileKeyboard = outValue.getFloat();
			Log.e("KnoxSettingsContainerType",
					"defaultWidth,defaultHeight" + defaultWidth + ","
							+ defaultHeight);
			ViewGroup.LayoutParams lparam = mImageView.getLayoutParams();
			lparam.width = (int) (defaultWidth * scaleForMobileKeyboard);
			lparam.height = (int) (defaultHeight * scaleForMobileKeyboard);
			Log.e("KnoxSettingsContainerType", "lparam.width,lparam.height"
					+ lparam.width + "," + lparam.height);
			mImageView.setLayoutParams(lparam);
			isWindowFocusChanged = true;
		}
	}

	/**
	 * Used only for the switch to folder style. OK records folder style in the settings DB and
	 * starts the BackgroundTask; Cancel only closes the dialog.
	 */
	private AlertDialog.Builder createConfirmDialog() {
		// The dialog is themed light through a ContextThemeWrapper. Its title and message are
		// formatted with the container name, and the message also names the folder label.
		AlertDialog.Builder builder = new AlertDialog.Builder(
				new ContextThemeWrapper(KnoxSettingsContainerType.this,
						android.R.style.Theme_DeviceDefault_Light));
		SpannableString s = new SpannableString(String.format(
				getApplicationContext().getString(
						R.string.knox_layout_change_content), mKnoxName,
				getApplicationContext().getString(R.string.knox_folder)));
		builder.setTitle(String.format(getApplicationContext().getString(
				R.string.knox_layout_change_title), mKnoxName));
		builder.setMessage(s);
		builder.setPositiveButton(R.string.ok,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						Utils.updateKnoxSettingsDb(getApplicationContext(),
								String.valueOf(personaID), "KNOX_STYLE",
								"KNOX_STYLE_FOLDER");
						BackgroundTask wTask = new BackgroundTask(
								KnoxSettingsContainerType.this);
						wTask.execute();
					}
				});
		builder.setNegativeButton(R.string.cancel,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {

					}
				});
		builder.create();
		return builder;
	}

	/**
	 * pInfo is captured when the buttons are wired, so Done compares against the mode read at that
	 * time. Both button lookups are dereferenced without null checks, so the custom action bar
	 * layout must contain menu_cancel and menu_done. This runs again after a configuration change
	 * to wire the new custom view.
	 */
	public void buttonOnClick() {
		if (mActionBar != null) {
			View customView = mActionBar.getCustomView();

			final PersonaInfo pInfo = mPersona.getPersonaInfo(personaID);
			if (customView != null) {
				mcancelButton = (Button) customView
						.findViewById(R.id.menu_cancel);
				mcancelButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {

						cancel();
					}
				});

				mSaveButton = (Button) customView.findViewById(R.id.menu_done);
				mSaveButton.setText(R.string.done);

				mSaveButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {

						changeLayout(pInfo);
					}
				});
			}
		}
	}

	private void cancel() {
		finish();
	}

	private void changeLayout(PersonaInfo pInfo) {
		// True when the selection matches the current mode. Example: a lightweight container with
		// selection 1 makes the first clause true, so the activity finishes. A lightweight
		// container with selection 0 makes both clauses false, so the launcher change runs.
		if ((pInfo.isLightWeightContainer == (selected_value == 1))
				|| (!pInfo.isLightWeightContainer == (selected_value == 0))) {
			finish();
		} else {
			// Launcher: the settings DB is written and the task starts at once. Folder: the DB
			// write and the task both wait for OK in the confirmation dialog.
			if (selected_value == 0) {
				/* user selected container will be in launcher mode. */
				BackgroundTask wTask = new BackgroundTask(this);
				// The style row is written before the task is started; the task's constructor has
				// already created the progress dialog.
				Utils.updateKnoxSettingsDb(getApplicationContext(),
						String.valueOf(pInfo.id), "KNOX_STYLE",
						"KNOX_STYLE_LAUNCHER");
				wTask.execute();
			} else if (selected_value == 1) {
				/* user selected container will be in folder mode. */
				createConfirmDialog().show();

			}
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Re-inflating replaces every view, so the action bar view, button listeners, view
		// references, adapter, click listener and preview are all set up again below.
		setContentView(R.layout.knox_mode_button);

		if (mActionBar != null) {

			Log.d("KnoxSettingsContainerType", "mAction != null");
			mActionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
			mActionBar.setCustomView(R.layout.knox_custom_actionbar_done_cancel);

			buttonOnClick();

		}

		initBottomBar();
		mImageView = (ImageView) findViewById(R.id.preview_image);
		// The new preview image needs its one-time scaling again.
		isWindowFocusChanged = false;
		mModeItem = new String[2];
		mModeItem[0] = getResources().getString(R.string.knox_launcher);
		mModeItem[1] = getResources().getString(R.string.knox_folder);
		mListView = (ListView) findViewById(R.id.mode_list);
		mListView
				.setAdapter(new ArrayAdapter(this, R.layout.knox_mode_list_item,
						mModeItem));
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				if (position == 0) {
					setPreviewWallpaper("Launcher");
				} else {
					setPreviewWallpaper("Folder");
				}
				selected_value = position;
			}
		});
		mListView.setItemsCanFocus(false);

		if (selected_value == 0) {
			setPreviewWallpaper("Launcher");
		} else if (selected_value == 1) {
			setPreviewWallpaper("Folder");
		}
		// Restores the checked row on the new list right away, because onResume does not run for a
		// configuration change.
		mListView.setItemChecked(selected_value, true);

		if (Utils.isTablet()) {
			mListView.setDividerHeight(0);
			mListView.setDivider(null);
		}

		// When Utils.isEnabledShowBtnBg returns true, each of the four buttons gets the same
		// background. Each is null-checked, because any of the lookups may have returned null.
		if (Utils.isEnabledShowBtnBg(getApplicationContext())) {
        	if(mSaveButton !=null)
        		mSaveButton.setBackground(getDrawable(R.drawable.tw_btn_background_material_light));
        	if(mcancelButton!=null)
        		mcancelButton.setBackground(getDrawable(R.drawable.tw_btn_background_material_light));
        	if(btn_cancel!=null)
        		btn_cancel.setBackground(getDrawable(R.drawable.tw_btn_background_material_light));
        	if(btn_next!=null)
        		btn_next.setBackground(getDrawable(R.drawable.tw_btn_background_material_light));
        }
		Utils.applyLandscapeFullScreen(this, getWindow());

	}

	@Override
	protected void onResume() {
		super.onResume();
		if (mListView != null) {
			// onCreate does not check a row, so the first resume is where the initial selection
			// becomes visibly checked.
			mListView.setItemChecked(selected_value, true);
		}

		if (Utils.isEnabledShowBtnBg(getApplicationContext())) {
        	if(mSaveButton !=null)
        		mSaveButton.setBackground(getDrawable(R.drawable.tw_btn_background_material_light));
        	if(mcancelButton!=null)
        		mcancelButton.setBackground(getDrawable(R.drawable.tw_btn_background_material_light));
        	if(btn_cancel!=null)
        		btn_cancel.setBackground(getDrawable(R.drawable.tw_btn_background_material_light));
        	if(btn_next!=null)
        		btn_next.setBackground(getDrawable(R.drawable.tw_btn_background_material_light));
        }
		Utils.applyLandscapeFullScreen(this, getWindow());
	}

	/**
	 * Chooses the preview drawable from the type and from the persona's user name, as returned by
	 * UserManager. Launcher style picks the _a8 variant when Utils.isDeviceA8() is true, and
	 * folder style uses one image for both names. A null UserInfo, any other name, or any other
	 * type leaves the current background unchanged.
	 */
	private void setPreviewWallpaper(String type) {
		UserManager um = (UserManager) getSystemService(Context.USER_SERVICE);
		UserInfo ui = um.getUserInfo(personaID);
		if (type.equals("Launcher")) {
			if (ui != null && "KNOX".equals(ui.name)) {
				if (Utils.isDeviceA8()) {
					mImageView.setBackgroundResource(R.drawable.setting_preview_knox_launcher_type_a8);
				} else {
					mImageView
							.setBackgroundResource(R.drawable.setting_preview_knox_launcher_type);
				}
			} else if (ui != null && "KNOX II".equals(ui.name)) {
				if (Utils.isDeviceA8()) {
					mImageView.setBackgroundResource(R.drawable.setting_preview_knox2_launcher_type_a8);
				} else {
					mImageView
							.setBackgroundResource(R.drawable.setting_preview_knox2_launcher_type);
				}
			}
		} else if (type.equals("Folder")) {
			if (ui != null
					&& ("KNOX".equals(ui.name) || "KNOX II".equals(ui.name))) {
				mImageView
						.setBackgroundResource(R.drawable.setting_preview_knox_folder_type);
			}
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// Dismisses and drops the progress dialog. onPostExecute null-checks it, because this may
		// already have cleared it.
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
		dialog = null;
	}

	@Override
	public void onBackPressed() {
		// Back is ignored while the static Utils.isDialogVisibleAndLayoutChangeRequested flag is
		// true.
		if (!Utils.isDialogVisibleAndLayoutChangeRequested) {
			super.onBackPressed();
		}
	}

	@Override
	protected void onUserLeaveHint() {
		super.onUserLeaveHint();
		// If the user leaves while that flag is set, the activity finishes and calls
		// launchPersonaHome(0).
		if (Utils.isDialogVisibleAndLayoutChangeRequested) {
			KnoxLog.e("KnoxSettingsContainerType",
					"onUserLeaveHint called with isDialogVisibleAndLayoutChangeRequested: true");
			finish();
			mPersona.launchPersonaHome(0);
		}
	}

	/**
	 * The public (View) signature is the form the framework requires for android:onClick handlers.
	 */
	public void handleCancel(View v) {
		cancel();
	}

	public void handleOk(View v) {
		// Unlike the Done button, this reads a fresh PersonaInfo on each click.
		changeLayout(mPersona.getPersonaInfo(personaID));
	}

	protected void onSaveInstanceState(Bundle saveState) {
		super.onSaveInstanceState(saveState);
		// Uses the same key that onCreate reads back.
		saveState.putInt("selected_value", selected_value);
	}

	private void lockStatusBar(boolean lock) {
		StatusBarManager mStatusBarManager = (StatusBarManager) getSystemService(Context.STATUS_BAR_SERVICE);
		if (mStatusBarManager == null) {
			KnoxLog.i("KnoxSettingsContainerType",
					"Cloud not get status bar manager");
			return;
		} else {
			// Locking disables expand and recents, while unlocking passes 0, which clears every
			// disable flag. Each call replaces the previous disable state rather than adding to
			// it.
			int flag = 0;
			if (lock) {
				// status bar features disabled while the layout is changing
				flag |= StatusBarManager.DISABLE_EXPAND | StatusBarManager.DISABLE_RECENT;
			}
			mStatusBarManager.disable(flag);
		}
	}

	private class BackgroundTask extends AsyncTask<Void, Void, Void> {
		public BackgroundTask(KnoxSettingsContainerType activity) {
			// Assigns the outer dialog field, so a new task replaces any earlier dialog reference.
			dialog = new ProgressDialog(new ContextThemeWrapper(activity,
					android.R.style.Theme_DeviceDefault_Light));
		}

		@Override
		protected void onPreExecute() {

			lockStatusBar(true);
			// Orientation is locked and the screen is kept on while the task works; onPostExecute
			// undoes both. The progress dialog is shown non-cancelable.
			KnoxSettingsContainerType.this
					.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
			KnoxSettingsContainerType.this.getWindow().addFlags(
					WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			dialog.setMessage(getResources().getString(R.string.In_progress));
			dialog.setCancelable(false);

			dialog.show();

		}

		@Override
		protected Void doInBackground(Void... params) {
			// Runs off the main thread. It re-reads PersonaInfo and passes selected_value as it
			// stands when the task runs.
			final PersonaInfo pInfo = mPersona.getPersonaInfo(personaID);
			Utils.changeLayout(getApplicationContext(), pInfo, selected_value);

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// Result 1235 goes back to the caller. The status bar, orientation and screen-on flag
			// are restored before the activity finishes.
			KnoxSettingsContainerType.this.setResult(1235);

			lockStatusBar(false);
			KnoxSettingsContainerType.this
					.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
			KnoxSettingsContainerType.this.getWindow().clearFlags(
					WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

			if (dialog != null && dialog.isShowing()) {
				dialog.dismiss();
			}
			KnoxSettingsContainerType.this.finish();

		}
	}
}
