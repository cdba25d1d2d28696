/*
 * Launches a stored launcher component once the current user's persona is active. onCreate and
 * onNewIntent save the launchPkg and launchActivity extras. onResume then either launches at once
 * or registers a PersonaObserver that launches when the state becomes ACTIVE, and onPause removes
 * that observer. A launch first checks that the target resolves to an exported activity. For
 * packages in PersonaManager.chinaStorePackages it may first show a notice dialog with a
 * do-not-show-again box. The activity finishes after launching, when the target is rejected, on an
 * exception, or when nothing is saved.
 */
package com.sec.knox.containeragent2.ui.lwc;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.AbstractPersonaObserver;
import android.content.pm.ActivityInfo;
import android.content.pm.PersonaAttribute;
import android.content.pm.PersonaState;
import android.os.Bundle;
import android.os.PersonaManager;
import android.os.UserHandle;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;

import com.sec.knox.containeragent2.R;
import com.sec.knox.containeragent2.ui.settings.Utils;

import java.util.Arrays;
import java.util.HashMap;

public class TransparentActivity extends Activity {

    /**
     * Both fields are cleared after each launch attempt, so a later onResume or state change with
     * nothing saved just finishes the activity.
     */
    String mLaunchPkgName = null;
    String mLaunchActivityName = null;
    /**
     * Keyed by user id; registerPersonaObserver skips an existing key, so there is at most one
     * observer per user.
     */
    private HashMap<Integer, PersonaObserver> mPersonaObservers = new HashMap<Integer, PersonaObserver>();
    PersonaManager pm;
    /**
     * Set in onResume together with pm; launchSavedActivity passes both to the dialog path.
     */
    Integer userId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        saveActivityToLaunch(getIntent());
        // Phones are locked to portrait; tablets keep whatever orientation they are given.
        boolean isTablet = Utils.isTablet();
        if (!isTablet) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    @Override
    public void onNewIntent(Intent newIntent) {
        super.onNewIntent(newIntent);
        saveActivityToLaunch(newIntent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        pm = (PersonaManager) getSystemService("persona");
        userId = UserHandle.myUserId();
        // An inactive persona defers the launch to the observer's ACTIVE callback instead of
        // launching now.
        if (personaIsNotActive(pm, userId)) {
            registerPersonaObserver(userId);
        } else {
            launchSavedActivity();
        }
    }

    @Override
    protected void onPause() {
        // Pairs with the registration in onResume, so the observer only listens while the activity
        // is in the foreground.
        unregisterPersonaObserver(UserHandle.myUserId());
        super.onPause();
    }

    /**
     * Returns false when pm is null, so onResume then launches directly without waiting.
     */
    private boolean personaIsNotActive(PersonaManager pm , Integer userId) {
        if(pm!=null
            && !pm.getStateManager(userId).inState(PersonaState.ACTIVE)){
            return true;
        } else {
            return false;
        }
    }

    /**
     * Both fields are reset first, so an intent without extras, or an exception while reading
     * them, leaves nothing to launch.
     */
    private void saveActivityToLaunch(Intent intent) {
        mLaunchPkgName = null;
        mLaunchActivityName = null;
        if (intent != null) {
            Bundle extras= intent.getExtras();
            if (extras != null) {
                try {
                    mLaunchPkgName = extras.getString("launchPkg");
                    mLaunchActivityName = extras.getString("launchActivity");
                } catch (Exception e) {
                    mLaunchPkgName = null;
                    mLaunchActivityName = null;
                }
            }
        }
    }

    private void launchSavedActivity() {
        if (mLaunchPkgName != null && mLaunchActivityName != null) {
            try {
                Intent intent = new Intent();
                ComponentName componentName = new ComponentName(mLaunchPkgName, mLaunchActivityName);
                intent.setComponent(componentName);
                intent.setAction(Intent.ACTION_MAIN);
                // NEW_TASK with RESET_TASK_IF_NEEDED, plus MAIN and LAUNCHER, start the target the
                // way a home-screen icon would.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                intent.addCategory(Intent.CATEGORY_LAUNCHER);
                // Resolving with flags 0 returns null for an unknown component, and that case is
                // rejected the same way as a non-exported one.
                if (!isExportedActivity(intent)) {
                    Log.w("TransparentActivity", "Activity not available for launch: " + componentName);
                    finish();
                } else if (Arrays.asList(PersonaManager.chinaStorePackages).contains(mLaunchPkgName)) {
                    showDialogForAddApps(TransparentActivity.this, intent, pm, userId);
                } else {
                    startActivity(intent);
                    finish();
                }
            } catch (Exception e) {
                e.printStackTrace();
                finish();
            }
            // Cleared whether the launch started, was rejected or threw.
            mLaunchPkgName = null;
            mLaunchActivityName = null;
        } else {
            finish();
        }
    }

    private boolean isExportedActivity(Intent intent) {
        ActivityInfo info = intent.resolveActivityInfo(getPackageManager(), 0);
        return info != null && info.exported;
    }

    private void registerPersonaObserver(int userId) {
        if (mPersonaObservers.get(userId) == null) {
            PersonaObserver observer = new PersonaObserver(this, userId, 1);
            mPersonaObservers.put(userId, observer);
        }
    }

    private void unregisterPersonaObserver (int userId) {
        PersonaObserver observer = mPersonaObservers.get(userId);
        if (observer != null) {
            observer.unregisterPersonaObserver();
            mPersonaObservers.remove(userId);
        }
    }

    private class PersonaObserver extends AbstractPersonaObserver{
        public PersonaObserver(Context context, int containerId, int states) {
            super(context, containerId, states);
        }
        @Override
        public void onKeyGuardStateChanged(boolean keyguardIsOn) {
        }

        @Override
        public void onSessionExpired() {
        }

        @Override
        public void onStateChange(PersonaState newState, PersonaState oldState) {
            Log.i("onStateChange","state:" + newState + ",oldStae" + oldState);
            // Only a transition into ACTIVE triggers the launch; other state changes are only
            // logged.
            if(newState.equals(PersonaState.ACTIVE)){
                launchSavedActivity();
            }
        }
    };

    private void createAlertDialog(Context context, Intent intent, PersonaManager mPM, int personaID) {
        String mKnoxName;
        // The dialog names the container by its user-changed name when one is set, and otherwise
        // by the app_name_b2c string.
        String newPersonaName = mPM.getKnoxNameChangedAsUser(personaID);
        if (newPersonaName != null) {
            mKnoxName = newPersonaName;
        } else {
            mKnoxName = getString(R.string.app_name_b2c);
        }
        AlertDialog mDialog = new AlertDialog.Builder(new ContextThemeWrapper(context, android.R.style.Theme_DeviceDefault_Light)).create();
        mDialog.setTitle(context.getString(R.string.alert_dialog_title));
        mDialog.setMessage(context.getString(R.string.alert_dialog_message, mKnoxName));
        LayoutInflater inflater = ((Activity) context).getLayoutInflater();
        View view = inflater.inflate(R.layout.checkbox_view, null);
        mDialog.setView(view);
        final CheckBox doNotShowAgain = (CheckBox) view.findViewById(R.id.dont_show_again);
        final Intent activityIntent = intent;
        mDialog.setButton(DialogInterface.BUTTON_POSITIVE, context.getString(R.string.app_chooser_activity_ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // Pressing OK stores the checkbox value, so a checked box makes
                // showDialogForAddApps skip the dialog on later launches.
                mPM.getStateManager(personaID).setAttribute(PersonaAttribute.ALERT_DO_NOT_SHOW_AGAIN, doNotShowAgain.isChecked());
                if (activityIntent!= null) {
                    context.startActivity(activityIntent);
                    finish();
                }
            }
        });
        // Every dismissal finishes the activity, including the one that follows OK, but only the
        // OK button starts the target.
        mDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            public void onDismiss(DialogInterface dialog) {
                finish();
            }
        });
        mDialog.show();
    }

    public void showDialogForAddApps(Context context, Intent intent, PersonaManager mPM, int personaID) {
        String cscCountryCode;
        // The dialog needs three things: a My Knox or Secure Folder persona, a CSC country code of
        // "China", "CHINA" or "CHN", and the attribute left unset. For example, a Secure Folder
        // with code "CHN" and the attribute false shows the dialog, while the same folder with the
        // attribute true launches directly; every other path starts the intent and finishes.
        if (Utils.isMyKnox(context, mPM, personaID) || mPM.getPersonaInfo(personaID).isSecureFolder) {
            cscCountryCode = Utils.getCountryCodeFromCSC();
            if (cscCountryCode.equals("China")|| cscCountryCode.equals("CHINA") || cscCountryCode.equals("CHN")) {
                boolean doNotShowAgain = mPM.getStateManager(personaID).isAttribute(PersonaAttribute.ALERT_DO_NOT_SHOW_AGAIN);
                if (!doNotShowAgain) {
                    createAlertDialog(context, intent, mPM, personaID);
                } else {
                    context.startActivity(intent);
                    finish();
                }
            } else {
                context.startActivity(intent);
                finish();
            }
        } else {
            context.startActivity(intent);
            finish();
        }
    }
}
