/*
 * Runs the lock screen as a started service and dispatches each start intent on its boolean extras
 * to a view host that it creates on demand. The extras are tested in a fixed order, and only the
 * first one set is acted on. When the keyguard is shown, it tells the persona service. On non-eng
 * builds where ADB was found enabled, it also turns ADB off. Dismissal and finish report the
 * keyguard hidden, turn ADB back on and stop the service. The process is marked important from
 * creation until destruction.
 */
package com.sec.knox.containeragent2.ui.keyguard;

import android.app.ActivityManagerNative;
import android.app.IActivityManager;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PersonaAttribute;
import android.content.pm.PersonaState;
import android.content.res.Configuration;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PersonaManager;
import android.os.RemoteException;
import android.os.UserHandle;
import android.provider.Settings;
import android.util.GeneralUtil;
import android.util.Log;

public class KnoxKeyguardService extends Service {

    /**
     * Created by the b2cpasswordreset or resetKeyguard requests. While it is null, other requests
     * do nothing, except dismissal, which stops the service directly.
     */
    protected KnoxKeyguardViewHost mViewHost = null;
    private Intent mIntent;
    private PersonaManager mPm;
    /**
     * Set once ADB is seen enabled at start on a non-eng build; only then does the service switch
     * ADB off and on around the lock screen.
     */
    private boolean mIsAdbEnabled = false;
    private boolean mOnStarted = false;

    @Override
    public void onCreate() {
        setProcessForeground(true);
    }

    @Override
    public IBinder onBind(Intent arg0) {
        // The service is only started, never bound.
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void onDestroy() {
        Log.d("KnoxKeyguardService", " keyguard service destroyed");
        super.onDestroy();
        mViewHost = null;
        setProcessForeground(false);
    }

    @Override
    public int onStartCommand(Intent intent, int flag, int startId) {
        Log.d("KnoxKeyguardService", "intent = " + intent + " flag " + flag + " startId = " + startId);
        // A restart under the sticky return value can deliver a null intent, which is ignored.
        if (intent != null) {
            Log.d("KnoxKeyguardService", "bundle = " + intent.getExtras());
            // mOnStarted is set only when ADB is found on, so the setting is read again on each
            // start until then.
            if (!mOnStarted) {
                if (!"eng".equals(Build.TYPE)) {
                    int adbEnabled = Settings.Secure.getInt(this.getContentResolver(), Settings.Global.ADB_ENABLED, 0);
                    if (adbEnabled != 0) {
                        mIsAdbEnabled = true;
                        mOnStarted = true;
                        Log.d("KnoxKeyguardService", "it is not ENG binary and ADB Enabled");
                    }
                }
            }
            if (mPm == null) {
                mPm = (PersonaManager) getSystemService("persona");
            }

            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                if (bundle.getBoolean("dismissKeyguard", false)) {
                    Log.d("KnoxKeyguardService", "keyguard dismissal intent received");
                    // With a host, the lock screen finishes itself. Without one, the service does
                    // the same teardown as the finishService branch.
                    if (mViewHost != null) {
                        mViewHost.finishLockScreen();
                    } else {
                        Log.d("KnoxKeyguardService", "mViewHost is null in dismiss");
                        int userId = UserHandle.myUserId();
                        mPm.notifyKeyguardShow(userId, false);
                        if (mIsAdbEnabled) {
                            Settings.Secure.putInt(getContentResolver(), Settings.Global.ADB_ENABLED, 1);
                        }
                        stopSelf();
                    }
                } else if (bundle.getBoolean("isResult", false)) {
                    if (mViewHost != null) {
                        int userId = UserHandle.myUserId();
                        // The reset result is passed on only while the persona is locked or has a
                        // password change request pending.
                        if (mPm.getStateManager(userId).inState(PersonaState.LOCKED)
                                || mPm.getStateManager(userId).isAttribute(PersonaAttribute.PASSWORD_CHANGE_REQUEST)) {
                            mViewHost.onResetResult(intent.getIntExtra("resetResult", 0));
                        }
                    }
                } else if (bundle.getBoolean("isHomeKey", false)) {
                    if (mViewHost != null) {
                        // The home key is ignored while the finger view is shown; otherwise the
                        // host leaves the container.
                        if (mViewHost.mShowFingerView) {
                            Log.d("KnoxKeyguardService", " keyguard service home button receive, showfingerview");
                        } else {
                            Log.d("KnoxKeyguardService", " keyguard service home button receive, outofcontainer");
                            mViewHost.outOfContainer();
                        }
                    }
                } else if (bundle.getBoolean("isScreenOn", false)) {
                    if (mViewHost != null) {
                        Log.d("KnoxKeyguardService", " keyguard service screen on receive, remove all dialogs");
                        mViewHost.sendScreenOn();
                    }
                } else if (bundle.getBoolean("isScreenOff", false)) {
                    if (mViewHost != null) {
                        Log.d("KnoxKeyguardService", " keyguard service screen off receive, remove all dialogs");
                        mViewHost.sendScreenOff();
                    }
                } else if (bundle.getBoolean("b2cpasswordreset", false)) {
                    Log.d("KnoxKeyguardService", " b2c pwd reset case service");
                    if (mViewHost == null) {
                        mViewHost = new KnoxKeyguardViewHost(this);
                    }
                    if (bundle.getBoolean("isSuccess", false)) {
                        mViewHost.notifyUnlock();
                    } else {
                        mViewHost.outOfContainer();
                    }
                } else if (bundle.getBoolean("resetKeyguard", false)) {
                    if (mViewHost == null) {
                        mViewHost = new KnoxKeyguardViewHost(this);
                    }

                    // The shown state and the ADB switch follow the reset, and mIsMoveToKnox is
                    // set only after reset has run.
                    mViewHost.reset(intent);
                    int userId = UserHandle.myUserId();
                    mPm.notifyKeyguardShow(userId, true);
                    if (mIsAdbEnabled) {
                        Settings.Secure.putInt(getContentResolver(), Settings.Global.ADB_ENABLED, 0);
                    }
                    if (bundle.getBoolean("isMoveToKnox", false)) {
                        Log.d("KnoxKeyguardService", "move to knox case");
                        mViewHost.mIsMoveToKnox = true;
                    }
                } else if (bundle.getBoolean("finishService", false)) {
                    Log.d("KnoxKeyguardService", "service terminated");
                    int userId = UserHandle.myUserId();
                    mPm.notifyKeyguardShow(userId, false);
                    if (mIsAdbEnabled) {
                        Settings.Secure.putInt(getContentResolver(), Settings.Global.ADB_ENABLED, 1);
                    }
                    stopSelf();
                }
            }
        }
        // Lets the system restart the service after it is killed, without guaranteeing that
        // onStartCommand runs again.
        return START_STICKY_COMPATIBILITY;
    }

    @Override
    public void onConfigurationChanged(Configuration arg0) {
        Log.d("KnoxKeyguardService", "onconfigurationChanged");
        // Only tablets react to configuration changes; on other devices the current layout is
        // kept.
        if (!GeneralUtil.isTablet()) {
            Log.d("KnoxKeyguardService", "phone tried to change orientation");
            return;
        }

        // The host is asked to rotate only while it is locked.
        if (mViewHost != null && mViewHost.mLocked) {
            mViewHost.rotate(mIntent);
        }
    }

    /**
     * One token for the life of the service, so the clear in onDestroy refers to the same
     * registration as the set in onCreate.
     */
    final IBinder mForegroundToken = new Binder();
    IActivityManager mAm = ActivityManagerNative.getDefault();

    private void setProcessForeground(boolean forground) {
        Log.d("KnoxKeyguardService", "KnoxKeyguardService - setProcessForeground" + ", Build.VERSION.SDK_INT = "
                + Build.VERSION.SDK_INT);

        // On releases before JELLY_BEAN_MR2 nothing changes, and a failed remote call is only
        // logged.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            try {
                mAm.setProcessImportant(mForegroundToken, android.os.Process.myPid(), forground, "KnoxKeyguardService");
                Log.i("KnoxKeyguardService", "KnoxKeyguardService - setProcessForeground, " + forground
                        + " of JB_MR2 complete ");
            } catch (RemoteException e) {
                Log.w("KnoxKeyguardService", "setProcessForeground, RemoteException", e);
            }
        }
    }
}
