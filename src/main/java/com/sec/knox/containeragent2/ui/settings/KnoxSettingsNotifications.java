/*
 * Notification settings screen for the container user the app runs as. onCreate gets the persona,
 * persona-policy and RCP policy services and records kiosk mode and whether the user is a Secure
 * Folder. It then inflates the XML, and getPreferencesReference removes or relabels entries and
 * attaches listeners. setCheckButton then syncs the enabled and checked states, and it runs again
 * on each resume. Switch changes write "Notifications" RCP data policies, send change broadcasts
 * and record the new setting through Utils. The lock-screen switch depends on the details switch:
 * hiding details forces lock-screen content hidden and disables that switch.
 */
package com.sec.knox.containeragent2.ui.settings;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PersonaInfo;
import android.content.pm.UserInfo;
import android.os.Bundle;
import android.os.PersonaManager;
import android.os.PersonaPolicyManager;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.os.UserHandle;
import android.os.UserManager;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.preference.SwitchPreference;
import android.provider.Settings;

import com.sec.enterprise.knox.EnterpriseKnoxManager;
import com.sec.enterprise.knox.container.IKnoxContainerManager;
import com.sec.enterprise.knox.container.IRCPPolicy;
import com.sec.enterprise.knox.container.KnoxContainerManager;
import com.sec.knox.containeragent2.KnoxLog;
import com.sec.knox.containeragent2.R;

import java.util.ArrayList;

public class KnoxSettingsNotifications extends
		KnoxSettingsBasePreferenceFragment {

	EnterpriseKnoxManager mEkm;
	private PreferenceScreen mPrefNotificationMain;
	private PreferenceScreen mPrefAppNotifications;

	private SwitchPreference mPrefKnoxLockScreenNotifications;

	private SwitchPreference mPrefCallerIdToShow;

	private SwitchPreference mPrefClipboardToShow;
	private SwitchPreference mPrefKnoxNotification;

	/**
	 * Stays -1 until onCreate sets it to the current user id. Every persona, policy and settings
	 * lookup below uses it.
	 */
	private int personaID = -1;
	/**
	 * Both flags are set once in onCreate and decide which preferences are removed or disabled.
	 */
	private boolean mIsKioskModeEnabled = false;
	private boolean mIsSecureFolder = false;

	private PersonaManager mPersona = null;
	private PersonaPolicyManager mPersonaPolicy = null;

	/**
	 * Binder to the RCP policy service, or null if that service is not registered; setCheckButton
	 * then changes nothing.
	 */
	IRCPPolicy mContainerService = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mPersona = (PersonaManager) getActivity().getSystemService(
				"persona");
		// The policy service comes from the persona manager, so mPersona must be fetched first.
		mPersonaPolicy = (PersonaPolicyManager) mPersona
				.getPersonaService("persona_policy");
		mContainerService = IRCPPolicy.Stub.asInterface(ServiceManager
				.getService("mum_container_rcp_policy"));

		mEkm = EnterpriseKnoxManager.getInstance();
		personaID = UserHandle.myUserId();
		mIsKioskModeEnabled = mPersona.isKioskModeEnabled(personaID);

		PersonaInfo info = mPersona.getPersonaInfo(personaID);
		if (info != null) {
			if (info.isSecureFolder) {
				mIsSecureFolder = true;
			}
		}
		// Only a Secure Folder gets the alternate action bar title.
		if (mIsSecureFolder
				&& getActivity().getActionBar() != null) {
			getActivity().getActionBar().setTitle(
					getResources().getString(R.string.knox_samsung_notification_panel_b2c));
		}
		// The XML must be inflated before getPreferencesReference calls findPreference.
		// setCheckButton runs last because it reads the fields that method fills in.
		addPreferencesFromResource(R.xml.knox_settings_notifications);
		getPreferencesReference();
		setCheckButton();
	}

	@Override
	public void onResume() {
		super.onResume();
		setCheckButton();
	}

	private void getPreferencesReference() {

		mPrefNotificationMain = (PreferenceScreen) findPreference("pref_notifications");
		// Captured as final so the listeners below can tag their settings-DB records with the
		// persona id.
		final PersonaInfo pInfo = mPersona.getPersonaInfo(personaID);

		mPrefKnoxLockScreenNotifications = (SwitchPreference) getPreferenceManager()
				.findPreference("pref_hide_content_on_lockscreen");
		// A Secure Folder drops the lock-screen switch. Nulling the field marks it absent for
		// enableLockScreenPref and for the check at the end of this method.
		if (mPrefKnoxLockScreenNotifications != null && mIsSecureFolder) {
			mPrefNotificationMain.removePreference(mPrefKnoxLockScreenNotifications);
			mPrefKnoxLockScreenNotifications = null;
		}
		if (mPrefKnoxLockScreenNotifications != null) {
			if (Utils.isVZWPhone(getActivity())) {
				mPrefKnoxLockScreenNotifications
						.setSummary(R.string.lock_screen_notifications_hide_contents_on_lockscreen_summary_vzw);
			} else {
				mPrefKnoxLockScreenNotifications
						.setSummary(R.string.lock_screen_notifications_hide_contents_on_lockscreen_summary);
			}

			// Checked means the lock-screen sanitize policy is "true", i.e. content is hidden on
			// the lock screen.
			mPrefKnoxLockScreenNotifications.setChecked(
                    mPersonaPolicy.getRCPDataPolicy("Notifications", "knox-sanitize-data-lockscreen")
                            .equals("true"));

			mPrefKnoxLockScreenNotifications
					.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

						@Override
						public boolean onPreferenceChange(
								Preference preference, Object obj) {

							KnoxLog.d("mPrefKnoxLockScreenNotifications is Changed. "
									+ obj);
							// This listener takes the new value from obj. The other listeners
							// negate isChecked(), which gives the same value because change
							// listeners run before the switch state is updated.
							boolean checked = (Boolean) obj;
							if (checked) {
								mPersonaPolicy
										.setRCPDataPolicy(
												"Notifications",
												"knox-sanitize-data-lockscreen",
												"true");
                                // Broadcast only after the policy write, so receivers that read
                                // the policy see the new value.
                                sendRCPPolicyChangedBroadcast();
								KnoxLog.d("[RCPNotificationPolicy]Checked Notifications knox-sanitize-data-lockscreen : "
                                        + mPersonaPolicy.getRCPDataPolicy("Notifications",
										"knox-sanitize-data-lockscreen"));

								Utils.updateKnoxSettingsDb(
										getActivity(),
										String.valueOf(pInfo.id),
										"NOTIFICATIONS",
										"NOTIFICATIONS_HIDE_CONTENT_ON_LOCK_SCREEN - ON");
							} else {
								mPersonaPolicy
										.setRCPDataPolicy(
												"Notifications",
												"knox-sanitize-data-lockscreen",
												"false");
                                sendRCPPolicyChangedBroadcast();
								KnoxLog.d("[RCPNotificationPolicy]UnChecked Notifications knox-sanitize-data-lockscreen : "
                                        + mPersonaPolicy.getRCPDataPolicy("Notifications",
										"knox-sanitize-data-lockscreen"));

								Utils.updateKnoxSettingsDb(
										getActivity(),
										String.valueOf(pInfo.id),
										"NOTIFICATIONS",
										"NOTIFICATIONS_HIDE_CONTENT_ON_LOCK_SCREEN - OFF");
							}

							return true;
						};
					});
		}

		mPrefKnoxNotification = (SwitchPreference) findPreference("pref_notification_panel_perview");
		if (mPrefKnoxNotification != null && mIsSecureFolder) {
			mPrefKnoxNotification.setTitle(R.string.lock_screen_notifications_title_b2c);
			mPrefKnoxNotification.setSummary(R.string.lock_screen_notifications_summary_b2c);

		}
		if (mPrefKnoxNotification != null) {
			// Inverted mapping: the switch is on when "knox-sanitize-data" is "false", i.e. full
			// notification details are shown.
			mPrefKnoxNotification.setChecked(mPersonaPolicy
					.getRCPDataPolicy("Notifications", "knox-sanitize-data")
					.equals("false"));

			mPrefKnoxNotification
					.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

						@Override
						public boolean onPreferenceChange(Preference preference,
								Object obj) {
							KnoxLog.d("mPrefKnoxNotification is Changed");
							// The switch still holds its old state here, so the negation is the
							// new state. For example, if it was off, checked is true and
							// sanitizing is turned off ("false").
							boolean checked = !mPrefKnoxNotification.isChecked();

							if (checked) {
								mPersonaPolicy.setRCPDataPolicy("Notifications",
										"knox-sanitize-data", "false");

								// Turning details off calls enableLockScreenPref(false), which
								// also forces lock-screen content hidden. The Gear manager
								// broadcast carries the new sanitize value as a string.
								enableLockScreenPref(true);
								sendRCPPolicyChangedBroadcastToGearManager("false");
                                sendRCPPolicyChangedBroadcast();
								KnoxLog.d("[RCPNotificationPolicy]Checked Notifications knox-sanitize-data : "
										+ mPersonaPolicy.getRCPDataPolicy("Notifications","knox-sanitize-data"));

								Utils.updateKnoxSettingsDb(
										getActivity(),
										String.valueOf(pInfo.id),
										"NOTIFICATIONS",
										"NOTIFICATIONS_SHOW_DETAILS - ON");
							} else {
								mPersonaPolicy.setRCPDataPolicy("Notifications",
										"knox-sanitize-data", "true");

								enableLockScreenPref(false);
								sendRCPPolicyChangedBroadcastToGearManager("true");
                                sendRCPPolicyChangedBroadcast();
								KnoxLog.d("[RCPNotificationPolicy]UnChecked Notifications knox-sanitize-data : "
										+ mPersonaPolicy.getRCPDataPolicy("Notifications","knox-sanitize-data"));

								Utils.updateKnoxSettingsDb(
										getActivity(),
										String.valueOf(pInfo.id),
										"NOTIFICATIONS",
										"NOTIFICATIONS_SHOW_DETAILS - OFF");
							}
							return true;
						};
					});
		}

		// Matches the listener's rule at load time: with details off, the lock-screen switch
		// starts disabled.
		if (mPrefKnoxNotification != null
				&& mPrefKnoxLockScreenNotifications != null
				&& !mPrefKnoxNotification.isChecked()) {
			mPrefKnoxLockScreenNotifications.setEnabled(false);
		}

		mPrefAppNotifications = (PreferenceScreen) findPreference("pref_general_app_notifications");

		// The app-notifications entry is kept only on Knox container version 2.4.0 or later.
		if (mPrefAppNotifications != null && !isKnoxVersionPostV24()) {
			mPrefNotificationMain.removePreference(mPrefAppNotifications);
			mPrefAppNotifications = null;
		}
		if (mPrefAppNotifications != null) {
			mPrefAppNotifications
					.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

						@Override
						public boolean onPreferenceClick(Preference prefInstance) {
							Intent intent = new Intent();
							intent.putExtra(
									":settings:show_navigation_up",
									true);
							intent.putExtra(
									":settings:show_fragment_title_resid_knox",
									R.string.knox_general_app_notifications);
							// Opens the Settings app's app-notification list with up navigation
							// and a Knox title resource. If that activity is missing, the
							// exception is printed and the screen stays put.
							intent.setClassName("com.android.settings",
									"com.android.settings.Settings$NotificationAppListActivity");
							if (Utils.isDualScreenFeatureEnabled()) {
								Utils.setDualScreenIntent(getActivity(), intent);
							}
							try {
								startActivity(intent);
							} catch (ActivityNotFoundException e) {
								e.printStackTrace();
							}
							return false;
						}
					});
		}
		mPrefCallerIdToShow = (SwitchPreference) findPreference("pref_general_callerid_to_show");
		if (mPrefCallerIdToShow != null) {
			// Caller ID stays only when the device is voice capable, kiosk mode is off and the
			// user is a Secure Folder.
			if (!Utils.isVoiceCapable(getActivity()) || mIsKioskModeEnabled || !mIsSecureFolder) {
				mPrefNotificationMain.removePreference(mPrefCallerIdToShow);
				mPrefCallerIdToShow = null;
			}
		}
		if (mPrefCallerIdToShow != null) {
			mPrefCallerIdToShow
					.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

						@Override
						public boolean onPreferenceChange(Preference preference,
								Object obj) {
							KnoxLog.d("mPrefCallerIdToShow is Changed");
							boolean value = !mPrefCallerIdToShow.isChecked();
							// Both values hold the new state; checkValue is 1 for on and 0 for
							// off. It is stored in a System setting keyed by the user's name,
							// under user 0's settings.
							int checkValue = !mPrefCallerIdToShow.isChecked() ? 1
									: 0;

							final UserManager um = (UserManager) getActivity()
									.getSystemService(Context.USER_SERVICE);
							final UserInfo ui = um.getUserInfo(personaID);
							if (getActivity() != null) {
								if (ui != null) {	
									Settings.System.putIntForUser(
											getActivity().getContentResolver(),
											"caller_id_to_show_" + ui.name,
										checkValue, 0);
								}
							}

							if (value) {
								Utils.updateKnoxSettingsDb(
										getActivity(),
										String.valueOf(KnoxSettingsNotifications.this.personaID),
										"SHOW_KNOX_CALLER_ID", "ON");
							} else {
								Utils.updateKnoxSettingsDb(
										getActivity(),
										String.valueOf(KnoxSettingsNotifications.this.personaID),
										"SHOW_KNOX_CALLER_ID", "OFF");
							}

							return true;
						};
					});
		}

		mPrefClipboardToShow = (SwitchPreference) findPreference("pref_clipboard_to_show");
		// The clipboard-sharing switch exists only for Secure Folder users.
		if (mPrefClipboardToShow != null && !mIsSecureFolder) {
			mPrefNotificationMain.removePreference(mPrefClipboardToShow);
			mPrefClipboardToShow = null;
		}
		if (mPrefClipboardToShow != null) {
			mPrefClipboardToShow.setChecked(mPersonaPolicy
					.isShareClipboardDataToOwnerAllowed(personaID));

			mPrefClipboardToShow
					.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

						@Override
						public boolean onPreferenceChange(Preference preference,
								Object obj) {
							KnoxLog.d("mPrefClipboardToShow is Changed");
							boolean checked = !mPrefClipboardToShow.isChecked();

							// Stays false if the manager call throws. A failure is logged below and
							// the switch keeps its old state.
							boolean retVal = false;
							if (checked) {
								try {
									KnoxContainerManager containerMgr = mEkm
											.getKnoxContainerManager(
													getActivity(),
													UserHandle.myUserId());
									// The manager's result becomes the listener's return value, so
									// a refused change leaves the switch unchanged.
									retVal  = containerMgr.getRCPPolicy()
											.allowShareClipboardDataToOwner(
													true);

									Utils.insertLog(getActivity(), "com.sec.knox.containeragent2",
											"ACTO", 1000);
								} catch (SecurityException e) {
									KnoxLog.e("ContainerAgent2", "SecurityException: " + e);
								} catch (NullPointerException npe) {
									KnoxLog.e("ContainerAgent2", "NullPointerException: " + npe);
								}
							} else {
								try {
									KnoxContainerManager containerMgr = mEkm
											.getKnoxContainerManager(
													getActivity(),
													UserHandle.myUserId());
									retVal  = containerMgr.getRCPPolicy()
											.allowShareClipboardDataToOwner(
													false);


									Utils.insertLog(getActivity(), "com.sec.knox.containeragent2",
											"ACTO", 0);
								} catch (SecurityException e) {
									KnoxLog.e("ContainerAgent2", "SecurityException: " + e);
								} catch (NullPointerException npe) {
									KnoxLog.e("ContainerAgent2", "NullPointerException: " + npe);
								}
							}
							if(!retVal){
								KnoxLog.e("ContainerAgent2","allowShareClipboardDataToOwner failed");
							}

							// Returning false makes the preference framework drop the change, so
							// the switch shows its old state.
							return retVal;
						};
					});

		}

	}

	/**
	 * Disabling also forces the lock-screen policy to "true" and checks the switch when it was
	 * unchecked, so content stays hidden while the switch is greyed out. Enabling only re-enables
	 * the switch and keeps its checked state.
	 */
	private void enableLockScreenPref(boolean isEnabled) {
		KnoxLog.d(" enableLockScreenPref " + isEnabled);
		if (mPrefKnoxLockScreenNotifications != null) {
			if (!isEnabled && !mPrefKnoxLockScreenNotifications.isChecked()) {
				mPersonaPolicy.setRCPDataPolicy("Notifications",
						"knox-sanitize-data-lockscreen", "true");

				mPrefKnoxLockScreenNotifications.setChecked(true);
			}
			mPrefKnoxLockScreenNotifications.setEnabled(isEnabled);
		}
	}

	/**
	 * Applies policy limits after the listeners are wired, and again on each resume. The details
	 * switch is enabled only while the RCP service allows changing "knox-sanitize-data". Kiosk
	 * mode then disables and unchecks it in the UI without writing the policy. The caller ID
	 * switch is disabled when isCallerToShowEnabled is false or in kiosk mode, and kiosk mode also
	 * resets the stored value to 0. Nothing here runs when mContainerService is null. A
	 * RemoteException is logged and leaves any states already set in place.
	 */
	private void setCheckButton() {
		try {
			if (mContainerService != null) {
				boolean IsPreviewKnoxNotification = mContainerService
						.getAllowChangeDataSyncPolicy(null,
								"Notifications", "knox-sanitize-data");

				if (mPrefKnoxNotification != null) {

					if (!IsPreviewKnoxNotification) {
						mPrefKnoxNotification.setEnabled(false);
					} else {
						mPrefKnoxNotification.setEnabled(true);
					}
				}
				if ((mIsKioskModeEnabled) && (mPrefKnoxNotification != null)) {
					mPrefKnoxNotification.setEnabled(false);
					mPrefKnoxNotification.setChecked(false);
				}

				if (mPrefCallerIdToShow != null) {
					final UserManager um = (UserManager) getActivity()
							.getSystemService(Context.USER_SERVICE);
					final UserInfo ui = um.getUserInfo(personaID);

					if ((ui != null) && (getActivity() != null)) {
						if (!isCallerToShowEnabled() || mIsKioskModeEnabled) {
							mPrefCallerIdToShow.setEnabled(false);

							if (mIsKioskModeEnabled) {
								Settings.System.putIntForUser(getActivity()
										.getContentResolver(),
										"caller_id_to_show_" + ui.name,
										0, 0);
							}
						} else {
							mPrefCallerIdToShow.setEnabled(true);
						}

						// Checked only if the stored value is exactly 1 and the policy still
						// allows it. For example, stored 1 with Contacts export policy "true"
						// shows unchecked.
						boolean callerIdToShowCheckValue = (Settings.System
								.getIntForUser(getActivity()
										.getContentResolver(),
										"caller_id_to_show_" + ui.name, 0,
										0) != 1) ? false
								: isCallerToShowEnabled() == true ? true : false;

						mPrefCallerIdToShow.setChecked(callerIdToShowCheckValue);
					}
				}
			}
		} catch (RemoteException re) {
			re.printStackTrace();
			KnoxLog.e("ContainerAgent2",
					"setCheckButton error message : " + re.getMessage());
		}
	}

	/**
	 * Returns true only when the container manager reports "option_callerinfo" enabled for this
	 * persona and the Contacts "knox-export-data" policy is exactly "false". A missing service or
	 * any exception yields false.
	 */
	private boolean isCallerToShowEnabled() {

		boolean result = false;
		boolean retVal = false;
		IKnoxContainerManager containermgr = null;
		try {
			containermgr = IKnoxContainerManager.Stub
					.asInterface(ServiceManager
							.getService("mum_container_policy"));

			if (containermgr == null) {
				KnoxLog.v("ContainerAgent2",
						"isCallerToShow(): IKnoxContainerManager is null");
				return false;
			}
			retVal = containermgr.isSettingsOptionEnabledInternal(personaID,
					"option_callerinfo", true) == true ? true : false;
			if (retVal
					&& ("false".equals(mPersonaPolicy.getRCPDataPolicy(
							"Contacts",
							"knox-export-data")))) {
				result = true;
			} else {
				result = false;
			}
		} catch (Exception e) {
			KnoxLog.v("ContainerAgent2", "checkCallerPermission(): Exception "
					+ e.getMessage());
		}

		return result;
	}

	private void sendRCPPolicyChangedBroadcastToGearManager(String value) {
		Context context = getActivity();
		if (context != null) {
			// Sent to the owner user; only receivers holding the named permission get it. Nothing
			// is sent if the fragment is detached.
			Intent intent = new Intent("samsung.knox.intent.action.NOTIFICATION_POLICY_CHANGED");
			intent.putExtra("personaId", UserHandle.myUserId());
			intent.putExtra("policy", value);
			context.sendBroadcastAsUser(intent, UserHandle.OWNER,
					"com.samsung.permission.READ_KNOX_NOTIFICATION");
		}
	}

	private void sendRCPPolicyChangedBroadcast() {
		PersonaInfo pInfo = mPersona.getPersonaInfo(personaID);
		// Sent only for a lightweight container or Knox 2.4.0 and later. Both switches send the
		// same bundle, with syncer list ["Notifications"] and policy name "knox-sanitize-data",
		// plus the persona id.
		if (pInfo.isLightWeightContainer || isKnoxVersionPostV24() ) {
			Intent intent = new Intent("samsung.knox.intent.action.RCP_POLICY_CHANGED");
			Bundle policyChangedBundle = new Bundle();
			policyChangedBundle.putInt("personaId", personaID);
			ArrayList<String> syncerListSanitize = new ArrayList<String>();
			syncerListSanitize.add("Notifications");
			policyChangedBundle.putStringArrayList(
					"syncerList", syncerListSanitize);
			policyChangedBundle.putString("policyName", "knox-sanitize-data");
            intent.putExtra("policyChangedBundle", policyChangedBundle);
            Context context = getActivity();
            if(context != null){
                context.sendBroadcastAsUser(intent, UserHandle.OWNER);
            } else {
                KnoxLog.i("ContainerAgent2","----- sendRCPPolicyChangedBroadcast(): Context is null, cant send RCP broadcast");
            }
		}
	}
	private boolean isKnoxVersionPostV24() {
		PersonaManager.KnoxContainerVersion version = PersonaManager.getKnoxContainerVersion();
		// compareTo >= 0, so version 2.4.0 itself counts as post-2.4.
		if (version.compareTo(PersonaManager.KnoxContainerVersion.KNOX_CONTAINER_VERSION_2_4_0) >= 0) {
			return true;
		} else {
			return false;
		}
	}

}
