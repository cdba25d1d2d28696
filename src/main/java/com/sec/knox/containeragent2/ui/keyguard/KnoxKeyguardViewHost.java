/*
 * Shows a container's lock screen as a full-screen system-alert overlay. The constructor adds a
 * key-event root view through the WindowManager. reset then fills it with a pattern, PIN, password
 * or fingerprint security view, chosen from the stored keyguard quality and the fingerprint-plus
 * and supplement settings. Results from that view come back through mKsCallback, which unlocks,
 * counts failures against the device-policy limit loaded by setPasswordPolicy, or hands off to a
 * Settings screen to set a new credential. The outcome of that screen returns through
 * onResetResult, keyed by mRequestCode. Every exit ends in finishLockScreen, which removes the
 * overlay and asks KnoxKeyguardService to finish; static fields carry typed text and policy limits
 * across the rebuilds done on rotation.
 */
package com.sec.knox.containeragent2.ui.keyguard;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.StatusBarManager;
import android.app.admin.DevicePolicyManager;
import android.app.enterprise.BasePasswordPolicy;
import android.app.enterprise.EnterpriseDeviceManager;
import android.app.enterprise.PasswordPolicy;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.ISAccountCallback;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PersonaAttribute;
import android.content.pm.PersonaInfo;
import android.content.pm.PersonaNewEvent;
import android.content.pm.PersonaState;
import android.content.pm.UserInfo;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PersonaManager;
import android.os.PowerManager;
import android.os.RemoteException;
import android.os.SystemClock;
import android.os.UserHandle;
import android.os.UserManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.GeneralUtil;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.internal.widget.vendor.LockPatternUtils;
import com.samsung.android.fingerprint.FingerprintManager;
import com.sec.enterprise.knox.EnterpriseKnoxManager;
import com.sec.enterprise.knox.container.KnoxConfigurationType;
import com.sec.enterprise.knox.container.KnoxContainerManager;
import com.sec.knox.bridge.IBridgeService;
import com.sec.knox.containeragent2.R;
import com.sec.knox.containeragent2.detector.KnoxResetContainerService;
import com.sec.knox.containeragent2.ui.settings.Utils;

import java.util.List;

/**
 * The constructor is package-private and puts a window on screen at once, so each instance holds
 * an overlay until finishLockScreen removes it or rotate swaps it for a new one.
 */
public class KnoxKeyguardViewHost {

    private static final String TAG = "KnoxKeyguardViewHost";

    /**
     * Every add, update and removal of the overlay window goes through this manager, so
     * layout-parameter changes made by getViewId and confirm_Password apply to the live window.
     */
    protected final WindowManager mWm;
    /**
     * Root view attached to the window. finishLockScreen sets it to null, and getView then builds
     * and attaches a fresh one on next use.
     */
    protected RelativeLayout mKeyEventHandler;
    /**
     * Holder for the current security view. It is inflated again on each reset and in
     * confirm_Password, so references looked up in it are valid only until the next rebuild.
     */
    protected RelativeLayout mMainLayout;
    protected boolean mLocked = true;
    /**
     * Set when checkAttempts admin-locks the container; cleared again by finishLockScreen.
     */
    protected boolean mContainerLocked = false;
    protected boolean mIsFingerAsSupplement = false;
    protected boolean mIsFingerPlus = false;
    protected boolean mIsPasswordChangeRequested = false;
    protected boolean mIsPasswordChangeRequestPerformed = false;
    protected boolean mIsPasswordChangeRequestPostponed = false;
    /**
     * In fingerprint-plus mode it is false while the fingerprint step is shown and true once that
     * step succeeded. reset does not clear it, so dismiss can rebuild the screen for the second
     * factor; finishLockScreen clears it.
     */
    protected boolean mIsSecondFactor = false;
    protected boolean mIsMultifactorAuthEnforced = false;
    protected boolean mIsB2C = false;
    protected boolean mIsMoveToKnox = false;
    protected boolean mOnPasswordChangeTimeout = false;
    protected boolean mOnAlternativePassword = false;
    protected boolean mOnInput = false;
    protected boolean mResetPassword = false;
    protected boolean mResetPattern = false;
    protected boolean mResetFinger = false;
    protected boolean mPatternSuccessfull = false;
    protected boolean mShowFingerView = false;
    protected boolean mIsPasswordVisibility;
    protected final int mHintAttempts = 15;
    protected int mCurrentOrientation = -1;
    /**
     * Mirrors DevicePolicyManager's failed-attempt counter. It is reloaded from there, not counted
     * here, so it survives rebuilds and restarts.
     */
    protected int mTotalAttempts = 0;
    /**
     * Failed-attempt limit chosen in setPasswordPolicy from the wipe and disable policies, with 10
     * or 20 as the defaults when neither is set.
     */
    protected int mMaxAttempts;
    /**
     * Compared against 1 in checkAttempts to decide whether the B2C warning dialog applies.
     */
    protected int mCurrentLockType;
    /**
     * Stored keyguard quality for this user. reset sets it to 0 first and then reads it, and it
     * drives layout choice, the toggle label and the emergency-call link.
     */
    protected int mActiveQuality;
    protected DevicePolicyManager mDpm = null;
    protected Display mDisplay = null;
    /**
     * Static and shared by all instances. rotate copies its text and cursor before the layout is
     * rebuilt, and verifyRecoveryPin reads and clears it.
     */
    protected static EditText sEntry;
    protected EditText mConfirmEntry = null;
    protected KnoxKeyguardSecurityView mKeyguardSecurityView = null;
    protected static CheckBox sCbShow;
    protected LinearLayout mBtnShow = null;
    /**
     * The static minimum counts below are filled by setPasswordPolicy and passed to
     * ChooseLockPassword when the requested quality is complex.
     */
    protected static int mPasswordMinLength;
    protected static int mPasswordMinNumeric;
    protected static int mPasswordMinNonLetter;
    protected static int mPasswordMinLetters;
    protected static int mPasswordMinUpperCase;
    protected static int mPasswordMinLowerCase;
    protected static int mPasswordMinSymbols;
    protected static int mPasswordMaxLength;
    protected static int mPinMinLength;
    /**
     * Typed text saved by rotate; finishLockScreen resets it to empty, so showAttempts is not
     * triggered after a finished session.
     */
    protected static String sPassword;
    protected static Boolean sIsSwitchOn;
    /**
     * True only while rotate is rebuilding the screen.
     */
    protected static boolean sRotate = false;
    protected static int sCursor = 0;
    protected LockPatternUtils mLockPatternUtils = null;
    protected PersonaManager mPm = null;
    protected StatusBarManager mStatusBarManager = null;
    protected String mSaccount = null;
    protected TextView mConfirmPwd = null;
    protected TextView mHeading1 = null;
    protected TextView mInfoView = null;
    protected TextView mNewPwd = null;
    protected TextView mPolicyView = null;
    protected TextView mShowPwdText = null;
    private Context context = null;
    private PowerManager power = null;
    private ImageView mKnoxLogo = null;
    private TextView keyguardUser = null;
    private PersonaInfo personaInfo = null;
    private RelativeLayout keyguardLayout = null;
    /**
     * Static old credential handed over through setOldPassword; callChooseLockPassword forwards it
     * as lockscreen.password_old when it is not null.
     */
    private static String mOldPassword = null;
    /**
     * Set once the fingerprint enrollment step is done or skipped. On a successful credential
     * change, onResetResult then turns on the knox_finger_print_plus setting.
     */
    private boolean mOnMultifactorAuthEnforced = false;
    /**
     * Chosen in setPasswordPolicy: checkAttempts removes the container for 1000 and admin-locks it
     * for 1001 and 1002.
     */
    private int mLockPolicy;
    private boolean mIsKioskModeEnabled = false;
    /**
     * Latched from the resetPersona intent extra; it stays true through later resets until
     * finishLockScreen starts KnoxResetContainerService.
     */
    private boolean mResetPersona = false;
    private AlertDialog mAttemptsDialog = null;
    private int mDialogTheme;
    /**
     * Records which Settings screen was launched (101 password or fingerprint password, 102
     * pattern, 105 fingerprint enrollment) so onResetResult can read the result code correctly.
     */
    private int mRequestCode;
    private KnoxContainerManager containerMgr = null;
    private FingerprintManager mFPM;
    private IBridgeService mBridgeService = null;
    protected Button mToggleButton;
    /**
     * Built once in the constructor and reused by fingerShowDialog, which only swaps its title and
     * message.
     */
    private AlertDialog mDialog;
    /**
     * Taken from the intent extras in reset and sent when the user unlocks; it is cleared on every
     * reset, so an intent-less rebuild drops it.
     */
    private PendingIntent mPendingIntent;
    private Intent mNotiInfoIntent;
    private int mMaximumFailedPasswordsForDisable;
    private int mMaximumFailedPasswordsForWipe;
    protected boolean mOnResetRassword = false;

    /**
     * Reads persona state and the fingerprint-supplement flags, then attaches the empty root view
     * at once. containerMgr stays null if the container-manager lookup throws, and
     * callChooseLockPassword checks for that.
     */
    KnoxKeyguardViewHost(Context context) {
        this.context = context;
        mWm = (WindowManager) this.context.getSystemService(Context.WINDOW_SERVICE);
        mLockPatternUtils = new LockPatternUtils(this.context);
        // Binds later quality and password reads to the user this process runs as.
        mLockPatternUtils.setCurrentUser(UserHandle.myUserId());

        mPm = (PersonaManager) this.context.getSystemService("persona");
        mDpm = (DevicePolicyManager) this.context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        Log.d(TAG, "No fingerprint available");
        mDialogTheme = AlertDialog.THEME_DEVICE_DEFAULT_LIGHT;
        // Built here so fingerShowDialog can reuse one dialog rather than build a new one for each
        // warning.
        mDialog = new AlertDialog.Builder(this.context, mDialogTheme).setNeutralButton(R.string.ok,null).create();
        if (mPm != null) {
            String state = mPm.getStateManager(UserHandle.myUserId()).getState().toString();
            Log.d(TAG, "onCreate containeragent2 state: " + state);
            if (mPm.getStateManager(UserHandle.myUserId()).inState(PersonaState.ACTIVE)) {
                Log.d("TAG", "PersonaInfo.STATE_ACTIVE in constructor");
            }
            personaInfo = mPm.getPersonaInfo(UserHandle.myUserId());
            try
            {
                EnterpriseKnoxManager ekm = EnterpriseKnoxManager.getInstance();
                containerMgr= ekm.getKnoxContainerManager(this.context, UserHandle.myUserId());
                mIsFingerAsSupplement = mPm.getIsFingerAsSupplement();
                Log.d(TAG, "mIsFingerAsSupplement:" + mIsFingerAsSupplement);
            }
            catch(SecurityException e) {
                Log.d(TAG, "SecurityException: " + e);
            }
            if (Integer.parseInt("3") >= 2) {
                Log.d(TAG, "mIsFingerAsSupplement in create : " + mIsFingerAsSupplement);
                // The finger view starts visible only when fingerprint is a supplement and that
                // supplement is currently activated.
                if(mIsFingerAsSupplement) {
                    mShowFingerView = mPm.isFingerSupplementActivated();
                    Log.d(TAG, "mShowFingerView:" + mShowFingerView);
                }
            }
        }

        // Uses the same monitor as getView and the removal in finishLockScreen, so the root view
        // is not attached and detached at the same time.
        synchronized (this) {
            mKeyEventHandler = new KnoxKeyguardEventHandler(this.context, this);
            mWm.addView(mKeyEventHandler, getLayoutParams(true, false, null, false));
        }
    }

    /**
     * Builds and attaches a new root view when finishLockScreen has cleared it, so a reset after
     * finishing still has a window to draw into.
     */
    private synchronized RelativeLayout getView() {
        if (mKeyEventHandler == null) {
            mKeyEventHandler = new KnoxKeyguardEventHandler(this.context, this);
            mWm.addView(mKeyEventHandler, getLayoutParams(true, false, null, false));
        }
        return mKeyEventHandler;
    }

    /**
     * Rebuilds the whole lock screen. It clears per-session flags, reloads policy, records
     * disabled home launchers, reads the credential-change state, and then either launches a
     * credential reset or inflates and shows a security view. mIsSecondFactor and mShowFingerView
     * are left as they are, so callers can steer the next layout.
     */
    protected void reset(Intent intent) {
        mLocked = true;
        Log.d(TAG, "onReset");
        mIsFingerPlus = false;
        mIsPasswordChangeRequested = false;
        mIsPasswordChangeRequestPerformed = false;
        mIsPasswordChangeRequestPostponed = false;
        mIsMultifactorAuthEnforced = false;
        mOnPasswordChangeTimeout = false;
        mOnAlternativePassword = false;
        mOnInput = false;
        mResetPassword = false;
        mResetPattern = false;
        mResetFinger = false;
        // This zero does not last: setPasswordPolicy below reloads the counter from
        // DevicePolicyManager.
        mTotalAttempts = 0;
        mActiveQuality = 0;
        mPendingIntent = null;
        mNotiInfoIntent = null;
        // Intent-less rebuilds (rotation, toggle, second factor) keep the pending intents cleared
        // and leave mResetPersona as it was.
        if (intent != null) {
            Bundle pendingBundle = intent.getExtras();
            if (pendingBundle != null) {

                mPendingIntent = (PendingIntent) pendingBundle.getParcelable("pendingIntent");
                mNotiInfoIntent = (Intent) pendingBundle.getParcelable("intent");
            }
            // Only a false flag is overwritten, so one resetPersona request stays set until
            // finishLockScreen consumes it.
            if (!mResetPersona) {
                Bundle bundle = intent.getExtras();
                if(bundle != null)
                    mResetPersona = bundle.getBoolean("resetPersona", false);
            }
		}

        // Tablets may rotate and phones are held in portrait. needInput is false here and is
        // switched on later by getViewId for password layouts only.
        if (GeneralUtil.isTablet()) {
            mWm.updateViewLayout(getView(), getLayoutParams(true, false, null, false));
        } else {
            mWm.updateViewLayout(getView(), getLayoutParams(false, false, null, false));
        }
        // A new holder is inflated before getViewId runs, because getViewId looks up the logo
        // inside it.
        mMainLayout = (RelativeLayout)View.inflate(context, R.layout.activity_main, null);
        // Must run before the attempt checks and credential-change handling below, which depend on
        // the limits and the timeout flag it sets.
        setPasswordPolicy();

        // Each entry is expected as "package/class" and is stored as key package, value class. For
        // example, "a.b/a.b.Home" is stored as a.b → a.b.Home. Entries with no slash or more than
        // one slash are skipped, and an empty list or a list holding only LockActivity leaves the
        // stored values untouched.
        List<String> disabledHomesList = mPm.getDisabledHomeLaunchers(UserHandle.myUserId(), true);
        if (disabledHomesList != null) {
            if (disabledHomesList.size() == 1
                    && disabledHomesList.get(0).contains("com.sec.knox.containeragent2.ui.keyguard.LockActivity")) {
                Log.d(TAG, "Something had gotten screwed up, hence dont update local shared prefs");
            } else {
                if (!disabledHomesList.isEmpty()) {
                    SharedPreferences sp = context.getSharedPreferences(
                            "DisabledHomeLaunchers", Context.MODE_PRIVATE);
                    SharedPreferences.Editor spe = sp.edit();

                    //Clear previous values first!!
                    spe.clear().commit();

                    for (String entry : disabledHomesList) {
                        Log.d(TAG, "Save this in local shared prefs: entry = " + entry);
                        if (entry != null) {
                            String[] splitArr = entry.split("/");
                            if (splitArr != null && splitArr.length == 2) {
                                if (splitArr[0] != null && splitArr[1] != null)
                                    spe.putString(splitArr[0], splitArr[1]);
                            }
                        }
                    }
                    spe.commit();
                }
            }
        }

        mIsKioskModeEnabled = mPm.isKioskModeEnabled(UserHandle.myUserId());

        String state = mPm.getStateManager(UserHandle.myUserId()).getState().toString();

        if (mPm.getStateManager(UserHandle.myUserId()).inState(PersonaState.ACTIVE)) {
            Log.d(TAG, "endReset containeragent2 state: " + state);
        }

        mActiveQuality = mLockPatternUtils.getKeyguardStoredPasswordQuality(UserHandle.myUserId());

        // With a policy change request, the user unlocks first and then must change the credential
        // (mIsPasswordChangeRequested). With only the attribute, the screen goes straight to
        // choosing a new credential (mResetPassword). isChangeRequested can also clear
        // mOnPasswordChangeTimeout, which is why it runs after setPasswordPolicy.
        boolean isResetPwd = mPm.getStateManager(UserHandle.myUserId()).isAttribute(PersonaAttribute.PASSWORD_CHANGE_REQUEST);

        if (isResetPwd && isChangeRequested()) {
            Log.d(TAG, "set isPasswordChangeRequested");
            mIsPasswordChangeRequested = true;
        } else if (isResetPwd) {
            mResetPassword = true;
        }

        // Multifactor enforcement is read only when fingerprint-plus is off; otherwise it stays
        // false from the clearing above.
        mIsFingerPlus = Settings.System.getInt(
                context.getContentResolver(), "knox_finger_print_plus", 0 ) == 1;
        if (!mIsFingerPlus){
            EnterpriseKnoxManager ekm = EnterpriseKnoxManager.getInstance();
            try {
                KnoxContainerManager containerMgr = ekm.getKnoxContainerManager(context, UserHandle.myUserId());
                mIsMultifactorAuthEnforced = containerMgr.isMultifactorAuthenticationEnforced();
            }catch(SecurityException e)
            {
                Log.w(TAG, "SecurityException: "+e);
            }
        }

        Log.d(TAG, "QUALITY : " + mActiveQuality +
                "\nSTATE : " + state +
                "\nisEnforced : " + mIsPasswordChangeRequested +
                "\nresetPassword : " + mResetPassword +
                "\nisFingerPlus : " + mIsFingerPlus +
                "\nMultifactorEnforced" + mIsMultifactorAuthEnforced);

        // The reset path shows no security view; callChooseLockPassword hides the root view and
        // starts a Settings screen instead.
        if (mResetPassword) {
            Log.d(TAG, "resetPassword");
            // A pattern quality makes callChooseLockPassword prefer the pattern screen; quality
            // 397312 marks a fingerprint reset and forces the finger view.
            if (mActiveQuality == DevicePolicyManager.PASSWORD_QUALITY_SOMETHING) {
                mResetPattern = true;
            } else if (mActiveQuality == 397312) {
                mResetFinger = true;
                mShowFingerView = true;
            }
            callChooseLockPassword();
        } else {
            LayoutInflater inflater = LayoutInflater.from(context);
            // getViewId also sets mCurrentLockType and mKnoxLogo, which initKeyguardView uses; an
            // unknown quality (-1) sends the user out of the container.
            int id = getViewId(mActiveQuality);
            if (id != -1) {
                View view = inflater.inflate(id, null, false);
                mMainLayout.addView(view, new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
                // Wires the security view before the holder is attached and made visible.
                initKeyguardView(view);
                getView().addView(mMainLayout);
                getView().setVisibility(View.VISIBLE);
            } else {
                outOfContainer();
            }
        }
        Log.d(TAG, "endReset");
    }

    /**
     * Besides choosing the layout, this sets mCurrentLockType (1 password, 2 PIN, 3 finger, 4
     * pattern) and mKnoxLogo. initKeyguardView relies on both, so it must run after this.
     */
    private int getViewId(int quality) {
        Log.d(TAG, "getViewId");
        // Looked up in the freshly inflated holder; the landscape-tablet password branches below
        // replace it with another logo id.
        mKnoxLogo = (ImageView) getMainView().findViewById(R.id.knoxLogo);

        // The fingerprint-plus first step or an active finger view overrides the stored quality.
        // During the second factor, control falls through to the quality's own layout.
        if ((mIsFingerPlus && !mIsSecondFactor) || mShowFingerView) {
            mShowFingerView = true;
            mCurrentLockType = 3;
            return R.layout.keyguard_fingerprint_view;
        }
        switch(quality) {
            case DevicePolicyManager.PASSWORD_QUALITY_SOMETHING:
                mCurrentLockType = 4;
                getView().requestFocus();
                return R.layout.keyguard_pattern_view;

            case DevicePolicyManager.PASSWORD_QUALITY_NUMERIC:
            case DevicePolicyManager.PASSWORD_QUALITY_NUMERIC_COMPLEX:
                mCurrentLockType = 2;
                return R.layout.keyguard_pin_view;

            case DevicePolicyManager.PASSWORD_QUALITY_ALPHABETIC:
            case DevicePolicyManager.PASSWORD_QUALITY_ALPHANUMERIC:
            case DevicePolicyManager.PASSWORD_QUALITY_COMPLEX:
                mCurrentLockType = 1;
                // Password entry needs the soft keyboard, so the window is updated with needInput
                // true, which drops FLAG_ALT_FOCUSABLE_IM.
                if (GeneralUtil.isTablet()) {
                    WindowManager.LayoutParams lp = getLayoutParams(true, false, null, true);
                    mWm.updateViewLayout(getView(), lp);
                } else {
                    WindowManager.LayoutParams lp = getLayoutParams(false, false, null, true);
                    mWm.updateViewLayout(getView(), lp);
                }
                if(GeneralUtil.isTablet())
                {
                    // Landscape tablets use a separate logo view inside the password layout.
                    if(getMainView().getResources().getConfiguration().orientation != Configuration.ORIENTATION_PORTRAIT) {
                        mKnoxLogo = (ImageView) getMainView().findViewById(R.id.knoxLogo_landPwd);
                    }
                }
                return R.layout.keyguard_password_view;

            // Without the supplement this quality always shows the finger view. With it, a true
            // mShowFingerView would already have returned above, so this branch shows the password
            // layout.
            case 397312:
                if(!mIsFingerAsSupplement) {
                    mShowFingerView = true;
                    Log.d(TAG, "getViewId,FromFOTA");
                }
                if (mShowFingerView) {
                    mCurrentLockType = 3;
                    return R.layout.keyguard_fingerprint_view;
                }
                mCurrentLockType = 1;

                if (GeneralUtil.isTablet()) {
                    WindowManager.LayoutParams lp = getLayoutParams(true, false, null, true);
                    // Uses the field directly; reset has already created it through getView before
                    // calling here.
                    mWm.updateViewLayout(mKeyEventHandler, lp);
                } else {
                    WindowManager.LayoutParams lp = getLayoutParams(false, false, null, true);
                    mWm.updateViewLayout(mKeyEventHandler, lp);
                }

                if (GeneralUtil.isTablet()){
                    if(getMainView().getResources().getConfiguration().orientation != Configuration.ORIENTATION_PORTRAIT) {
                            mKnoxLogo = (ImageView) getMainView().findViewById(R.id.knoxLogo_landPwd);
                    }
                }
                return R.layout.keyguard_password_view;
        }

        // Qualities not listed, such as unspecified, end up here and reset leaves the container.
        Log.e(TAG, "invalid quality error");
        return -1;
    }

    /**
     * Builds full-screen TYPE_SYSTEM_ALERT parameters. enableScreenRotation picks user-controlled
     * or portrait orientation, and needInput decides whether the window may take the soft
     * keyboard; resetmode decides full screen.
     */
    protected WindowManager.LayoutParams getLayoutParams(boolean enableScreenRotation, boolean force, Bundle options, boolean needInput){
        final int stretch = WindowManager.LayoutParams.MATCH_PARENT;
        int flag = WindowManager.LayoutParams.FLAG_SHOW_WALLPAPER | WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR
                | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;

        flag |= WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS | WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION;

        // Account-confirmation mode hides the status bar; the normal lock screen forces it to
        // stay.
        if (resetmode) {
            flag |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
        } else {
            flag |= WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN;
        }

        // FLAG_ALT_FOCUSABLE_IM on a focusable window keeps it from interacting with the input
        // method, so non-password layouts get no keyboard.
        if (!needInput) {
            flag |= WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM;
        }

        final WindowManager.LayoutParams lp = new WindowManager.LayoutParams(
                stretch, stretch, WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
                flag, PixelFormat.TRANSLUCENT);

        lp.softInputMode = WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE;
        lp.privateFlags |= 3;

        if(enableScreenRotation) {
            lp.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_USER;
        } else {
            lp.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        }

        // Hardware acceleration is requested only on devices that ActivityManager reports as
        // high-end graphics.
        if (ActivityManager.isHighEndGfx()) {
            lp.flags |= WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED;
            lp.privateFlags |= WindowManager.LayoutParams.PRIVATE_FLAG_FORCE_HARDWARE_ACCELERATED;
        }
        lp.privateFlags |= 8;
        lp.privateFlags |= 1;
        // Touches on this window do not count as user activity; mKsCallback.userActivity pokes
        // PowerManager explicitly instead.
        lp.inputFeatures |= WindowManager.LayoutParams.INPUT_FEATURE_DISABLE_USER_ACTIVITY;
        lp.setTitle("ContainerKeyguard");
        return lp;
    }

    ViewGroup getMainView(){
        return mMainLayout;
    }

    private AlertDialog mAlertDialog = null;
    /**
     * Flag 100 shows the account warning after the bridge check, and flag 101 shows the
     * reset-unlock notice. Any other flag shows nothing, but still drops the previous dialog
     * reference.
     */
    public void showConfirmUnuseDialog(int flag){
        mAlertDialog = null;
        if(flag == 100)
        {
            mSaccount = mPm.getPersonaSamsungAccount(context.getUserId());
            AlertDialog.Builder b = new AlertDialog.Builder(context,mDialogTheme);
            b.setTitle(R.string.Warning);
            // The message depends on whether the persona has an account string; an empty string
            // gets the generic warning text.
            if(!mSaccount.equals("")){
                b.setMessage(R.string.samsung_account_info);
            }
            else
            {
                b.setMessage(R.string.Warning_text);
            }
            b.setPositiveButton(android.R.string.ok,new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });

            mAlertDialog = b.create();

            // A non-Activity context has no window token, so the dialog is raised as a system
            // alert to appear over the overlay.
            if (!(context instanceof Activity)) {
                mAlertDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
            }
            mAlertDialog.show();
        }
        else if(flag == 101){
            AlertDialog.Builder b = new AlertDialog.Builder(context,mDialogTheme);
            b.setTitle(R.string.reset_unlock);
            b.setMessage(R.string.reset_unlock_text);
            b.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            mAlertDialog = b.create();

            if (!(context instanceof Activity)) {
                mAlertDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
            }
            mAlertDialog.show();
        }

    }

    /**
     * Ends a successful unlock. The four branches are checked in priority order and each fires
     * USER_UNLOCK. After them, the unlock time is recorded, the fingerprint failure state is
     * cleared, and finishLockScreen removes the overlay.
     */
    protected void notifyUnlock() {
        mPm.hideScrim();

        // A completed forced change clears both request attributes and sets the policy's
        // change-requested value back to 0.
        if (mIsPasswordChangeRequestPerformed) {
            Log.d(TAG, "enableLauncher(): enforce password clear");

            mPm.getStateManager(UserHandle.myUserId()).fireEvent(PersonaNewEvent.USER_UNLOCK);
            mPm.getStateManager(UserHandle.myUserId()).setAttribute(PersonaAttribute.PASSWORD_CHANGE_REQUEST, false);

            if (mPm.getStateManager(UserHandle.myUserId()).isAttribute(PersonaAttribute.PASSWORD_CHANGE_REQUEST_ENFORCED)) {
                mPm.getStateManager(UserHandle.myUserId()).setAttribute(PersonaAttribute.PASSWORD_CHANGE_REQUEST_ENFORCED, false);
            }
            EnterpriseDeviceManager edm= (EnterpriseDeviceManager)context.getSystemService("enterprise_policy");
            PasswordPolicy mPwdPolicy = edm.getPasswordPolicy();
            if ( mPwdPolicy != null) {
                mPwdPolicy.setPwdChangeRequested(0);
            }
        } else if (mIsPasswordChangeRequestPostponed) {
            Log.d(TAG, "Taisa - enableLauncher(): postponed password change - unlock");

            mPm.getStateManager(UserHandle.myUserId()).fireEvent(PersonaNewEvent.USER_UNLOCK);
            mPm.getStateManager(UserHandle.myUserId()).setAttribute(PersonaAttribute.PASSWORD_CHANGE_REQUEST, false);

            if (mPm.getStateManager(UserHandle.myUserId()).isAttribute(PersonaAttribute.PASSWORD_CHANGE_REQUEST_ENFORCED)) {
                mPm.getStateManager(UserHandle.myUserId()).setAttribute(PersonaAttribute.PASSWORD_CHANGE_REQUEST_ENFORCED, false);
            }
        } else if (mResetPassword) {

            Log.d(TAG, "enableLauncher(): reset password clear");

            mPm.getStateManager(UserHandle.myUserId()).fireEvent(PersonaNewEvent.USER_UNLOCK);
            mPm.getStateManager(UserHandle.myUserId()).setAttribute(PersonaAttribute.PASSWORD_CHANGE_REQUEST, false);

            // A cancelled pending intent is only logged, so the unlock still completes.
            if(mPendingIntent != null) {
                try {
                    mPendingIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    e.printStackTrace();
                }
                if(mNotiInfoIntent!=null) {

                    Bundle intentBundle = mNotiInfoIntent.getExtras();
                    if (intentBundle != null) {
                        intentBundle.getString("sbnPackage");
                        intentBundle.getString("sbnTag");
                        intentBundle.getInt("sbnId");
                    }
                }
            }

        } else {
            Log.d(TAG, "enableLauncher(): unlock");

            mPm.getStateManager(UserHandle.myUserId()).fireEvent(PersonaNewEvent.USER_UNLOCK);
            if(mPendingIntent != null) {
                try {
                    mPendingIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    e.printStackTrace();
                }
                if(mNotiInfoIntent!=null) {

                    Bundle intentBundle = mNotiInfoIntent.getExtras();
                    if (intentBundle != null) {
                        intentBundle.getString("sbnPackage");
                        intentBundle.getString("sbnTag");
                        intentBundle.getInt("sbnId");
                    }
                }
            }
        }
        Log.d(TAG,"notifyUnlock mIsFingerAsSupplement : "+mIsFingerAsSupplement);
        // elapsedRealtime keeps counting through deep sleep, so the stored time stays comparable
        // after the screen is off.
        long when = SystemClock.elapsedRealtime();
        mPm.setLastKeyguardUnlockTime(UserHandle.myUserId(), when);
        mPm.setIsUnlockedAfterTurnOn(UserHandle.myUserId(), true);
        mPm.setIsFingerTimeout(UserHandle.myUserId(), false);
        mPm.setIsFingerIdentifyFailed(false);
        mPm.setIsFingerReset(UserHandle.myUserId(), false);
        mPm.setIsAdminLockedJustBefore(UserHandle.myUserId(), false);
        mPm.setFingerCount(0);

        // Must come last: it clears mKeyguardSecurityView's session and removes the window that
        // the steps above still refer to.
        finishLockScreen();
    }

     /**
      * Loads this user's policy limits into the static minimum fields and the attempt limit. For
      * letter-based qualities it raises the minimums so they agree. For example, complex with
      * upper 2, lower 1, symbols 0, numeric 0, non-letter 0, letters 0 and length 4 gives symbols
      * 1, numeric 1, non-letter 2, letters 3 and length 5.
      */
     protected void setPasswordPolicy() {

        Log.d(TAG, "setPasswordPolicy");
        int userId=UserHandle.myUserId();

        if (mDpm != null) {
            int quality = mDpm.getPasswordQuality(null, userId);

            EnterpriseDeviceManager edm= (EnterpriseDeviceManager)context.getSystemService("enterprise_policy");
            edm.getCurrentFailedPasswordAttempts();

            PasswordPolicy passPolicy = edm.getPasswordPolicy();
            BasePasswordPolicy basePolicy = edm.getBasePasswordPolicy();

            mPasswordMinLength = mDpm.getPasswordMinimumLength(null, userId);
            // A positive change timeout allows the user to postpone a requested change;
            // isChangeRequested may switch this off again.
            mOnPasswordChangeTimeout = passPolicy.getPasswordChangeTimeout() > 0;

            if (quality == DevicePolicyManager.PASSWORD_QUALITY_COMPLEX ||
                    quality == DevicePolicyManager.PASSWORD_QUALITY_ALPHANUMERIC ||
                    quality == DevicePolicyManager.PASSWORD_QUALITY_ALPHABETIC) {

                mPasswordMinSymbols = mDpm.getPasswordMinimumSymbols(null, userId);
                mPasswordMinNumeric = mDpm.getPasswordMinimumNumeric(null, userId);
                mPasswordMinUpperCase = mDpm.getPasswordMinimumUpperCase(null, userId);
                mPasswordMinLowerCase = mDpm.getPasswordMinimumLowerCase(null, userId);
                mPasswordMinNonLetter = mDpm.getPasswordMinimumNonLetter(null, userId);
                // Every letter-based quality needs at least one letter, even when the policy asks
                // for none.
                mPasswordMinLetters = Math.max(mDpm.getPasswordMinimumLetters(null, userId), 1);

                if (quality == DevicePolicyManager.PASSWORD_QUALITY_COMPLEX) {

                    mPasswordMinSymbols = Math.max(mPasswordMinSymbols, 1);
                    mPasswordMinNumeric = Math.max(mPasswordMinNumeric, 1);

                    // Each aggregate is raised to at least the sum of its parts, and the length to
                    // at least non-letters plus letters.
                    if (mPasswordMinSymbols + mPasswordMinNumeric > mPasswordMinNonLetter) {
                        mPasswordMinNonLetter = mPasswordMinSymbols + mPasswordMinNumeric;
                    }

                    if (mPasswordMinUpperCase + mPasswordMinLowerCase > mPasswordMinLetters) {
                        mPasswordMinLetters = mPasswordMinUpperCase + mPasswordMinLowerCase;
                    }

                    if (mPasswordMinNonLetter + mPasswordMinLetters > mPasswordMinLength) {
                        mPasswordMinLength = mPasswordMinNonLetter + mPasswordMinLetters;
                    }

                } else if (quality == DevicePolicyManager.PASSWORD_QUALITY_ALPHANUMERIC) {

                    // Alphanumeric demands at least one digit and no symbols.
                    mPasswordMinNumeric = Math.max(mPasswordMinNumeric, 1);
                    mPasswordMinSymbols = 0;

                } else if (quality == DevicePolicyManager.PASSWORD_QUALITY_ALPHABETIC) {
                    mPasswordMinSymbols = 0;
                    mPasswordMinNumeric = 0;
                }
            } else if (quality == DevicePolicyManager.PASSWORD_QUALITY_NUMERIC) {
                mPasswordMinNumeric = mDpm.getPasswordMinimumNumeric(null, userId);
                mPasswordMinNumeric = Math.max(mPasswordMinNumeric, 1);
                mPasswordMinSymbols = 0;
                mPasswordMinUpperCase = 0;
                mPasswordMinLowerCase = 0;
                mPasswordMinNonLetter = 0;
                mPasswordMinLetters = 0;
            } else {
                mPasswordMinSymbols = 0;
                mPasswordMinNumeric = 0;
                mPasswordMinUpperCase = 0;
                mPasswordMinLowerCase = 0;
                mPasswordMinNonLetter = 0;
                mPasswordMinLetters = 0;
            }

            // mPinMinLength takes the policy's raw minimum length, not the value raised above for
            // complex passwords.
            mPasswordMaxLength = mDpm.getPasswordMaximumLength(quality);
            mPinMinLength = mDpm.getPasswordMinimumLength(null, userId);

            //get the lowest value between the disable and wipe limits
            mMaximumFailedPasswordsForDisable = passPolicy.getMaximumFailedPasswordsForDeviceDisable();
            mMaximumFailedPasswordsForWipe = basePolicy.getMaximumFailedPasswordsForWipe(null);

            PersonaInfo pi = mPm.getPersonaInfo(UserHandle.myUserId());
            if( (pi != null) && (pi.isUserManaged == true) ){
                mIsB2C = true;
            }

            // With neither limit set, the default is 10 attempts then admin lock, or 20 then wipe
            // for user-managed containers. With one limit set, that limit is used. With both, the
            // smaller wins and a tie goes to wipe; for example, wipe 8 and disable 5 gives 5 with
            // policy 1001.
            if(mMaximumFailedPasswordsForWipe <= 0 && mMaximumFailedPasswordsForDisable <= 0){
                if(mIsB2C == false){
                    mMaxAttempts = 10;
                    mLockPolicy = 1002;
                } else {
                    mMaxAttempts = 20;
                    mLockPolicy = 1000;
                }
            } else if(mMaximumFailedPasswordsForWipe <= 0) {
                mMaxAttempts = mMaximumFailedPasswordsForDisable;
                mLockPolicy = 1001;
            } else if(mMaximumFailedPasswordsForDisable <= 0) {
                mMaxAttempts = mMaximumFailedPasswordsForWipe;
                mLockPolicy = 1000;
            } else {
                if (mMaximumFailedPasswordsForWipe <= mMaximumFailedPasswordsForDisable) {
                    mMaxAttempts = mMaximumFailedPasswordsForWipe;
                    mLockPolicy = 1000;
                } else {
                    mMaxAttempts = mMaximumFailedPasswordsForDisable;
                    mLockPolicy = 1001;
                }
            }

            mIsPasswordVisibility = passPolicy.isPasswordVisibilityEnabled();
            // Read from DevicePolicyManager so earlier failures, even from before a restart, count
            // toward the limit.
            mTotalAttempts = mDpm.getCurrentFailedPasswordAttempts();
        }
    }

    /**
     * Reuses one dialog. A call while it is showing only replaces its title and message.
     */
    protected void ShowDialog(String title, String msg) {
        if (mAttemptsDialog == null) {
            mAttemptsDialog = new AlertDialog.Builder(context,mDialogTheme)
                    .setNeutralButton(context.getString(R.string.ok), null)
                    .create();
        }
        mAttemptsDialog.setTitle(title);
        mAttemptsDialog.setMessage(msg);

        if (!(context instanceof Activity)) {
            mAttemptsDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
        }
        mAttemptsDialog.show();
    }

    /**
     * Any policy value of 1 or more counts as a requested change. A value of 2 also turns off
     * mOnPasswordChangeTimeout, so onResetResult will not accept a cancel as postponement. A null
     * policy yields false.
     */
    private boolean isChangeRequested() {
        boolean status = false;
        EnterpriseDeviceManager edm= (EnterpriseDeviceManager)context.getSystemService("enterprise_policy");
        PasswordPolicy passPolicy = edm.getPasswordPolicy();

        if (passPolicy != null) {
            int pwdChangeValue = passPolicy.isChangeRequested();
            Log.d(TAG, "passPolicy.isChangeRequested() = " + pwdChangeValue);
            status = pwdChangeValue >= 1;

            if (pwdChangeValue == 2) {
                mOnPasswordChangeTimeout = false;
            }
        }
        return status;
    }

    /**
     * Called after each failed attempt with a fresh counter. Reaching the limit triggers the
     * policy penalty and leaves; otherwise it shows warnings as the remaining count shrinks, or
     * reports the fingerprint limit.
     */
    protected void checkAttempts() {

        mTotalAttempts = mDpm.getCurrentFailedPasswordAttempts();

        if (mTotalAttempts >= mMaxAttempts) {
            Log.e(TAG, " resetting to 0 in checkAttempts");
            // Reporting a success resets DevicePolicyManager's failed count, so the next session
            // after the penalty starts from zero.
            mDpm.reportSuccessfulPasswordAttempt(UserHandle.myUserId());

            mPm.launchPersonaHome(0);
            if (mLockPolicy == 1000) {
                Log.d(TAG, "checkAttempts(): failedPasswordAttempts max than maximumFailedPasswordsForWipe!!: WIPING(Removing container)");
                try {
                    Log.d(TAG, " remove container: " + UserHandle.myUserId());
                    int error;
                    // Error codes are only logged; the flow still goes on to outOfContainer
                    // whatever removeContainer returns.
                    error = KnoxContainerManager.removeContainer(UserHandle.myUserId());
                    switch(error){
                    case 0:
                        break;
                    case -1014:
                        Log.d(TAG, "ERROR_INTERNAL_ERROR");
                        break;
                    case -1202:
                        Log.d(TAG, "ERROR_DOES_NOT_EXIST");
                        break;
                    case -1203:
                        Log.d(TAG, "ERROR_NOT_CONTAINER_OWNER");
                        break;
                    default:
                        Log.d(TAG, "UNKNOWN ERROR");
                    }
                }catch(SecurityException e) {
                    Log.e(TAG, "Exception when remove container");
                    e.printStackTrace();
                }
            } else if (mLockPolicy == 1001){
                Log.d(TAG, "checkAttempts(): failedPasswordAttempts max than maximumFailedPasswordsForDisable!!: DISABLING container");
                mPm.adminLockPersona(UserHandle.myUserId(), null);
                mContainerLocked = true;
            } else if (mLockPolicy == 1002) {
                Log.d(TAG, "checkAttempts(): failedPasswordAttempts is more than 10 and no policy set Container will get locked. And only admin can remove the lock");
                mPm.adminLockPersona(UserHandle.myUserId(), null);
                mContainerLocked = true;
            }

            Log.e(TAG, " resetting to 0 in checkAttempts calling FINISH");
            outOfContainer();
        } else if(mIsB2C && mCurrentLockType == 1 && ((mMaxAttempts - mTotalAttempts) < 6)) {
            String b2cStr = "";
            if((mMaxAttempts - mTotalAttempts) < 5) {
                if(mTotalAttempts == mMaxAttempts-1) {
                    b2cStr =String.format(
                            context.getResources().getString(R.string.incorrect_dialog_wipe_1),
                            mMaxAttempts);
                } else {
                    b2cStr =String.format(
                            context.getResources().getString(R.string.incorrect_dialog_wipe_2),
                            mMaxAttempts,
                            mMaxAttempts - mTotalAttempts);
                }
                b2cStr += "\n\n";
            }
            b2cStr += String.format(
                    context.getResources().getString(R.string.incorrect_dialog_hint),
                    mTotalAttempts);
            AlertDialog dialog = new AlertDialog.Builder(context, mDialogTheme)
            .setTitle(R.string.alert)
            .setMessage(b2cStr)
            .setNeutralButton(context.getResources().getString(R.string.ok),
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Choosing OK moves the security view to stage 1; Cancel just closes
                            // the dialog.
                            mKeyguardSecurityView.setStage(1);
                        }
            })
            .setNegativeButton(R.string.cancel, null)
            .create();

            if (!(context instanceof Activity)) {
                // This dialog uses the keyguard-dialog window type instead of the system-alert
                // type used elsewhere.
                dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_KEYGUARD_DIALOG);
            }
            dialog.show();
        } else {
            // Exactly one attempt left. After 20 finger tries, outside fingerprint-plus, the
            // fingerprint warning replaces the usual one and the screen is rebuilt, possibly
            // without the finger view.
            if(mTotalAttempts == mMaxAttempts - 1) {
                if (mShowFingerView && mPm.getFingerCount() == 20) {
                    if(!mIsFingerPlus) {
                        Log.d(TAG, "awkward finger DIALOG");
                        String title;
                        String message;
                        if(mLockPolicy == 1000) {
                            title = context.getString(R.string.Warning);
                            message = context.getString(R.string.finger_erase_attempt_left,
                                    20, mMaxAttempts);
                        } else {
                            title = context.getString(R.string.Warning);
                            message = context.getString(R.string.finger_attempt_left,
                                    20, mMaxAttempts);
                        }

                        fingerShowDialog(title, message);
                        mPm.setIsFingerIdentifyFailed(true);
                        synchronized (this) {
                            mKeyguardSecurityView.notifyFinish();
                        }
                        // The finger view comes back only if the supplement is still activated;
                        // reset(null) then picks the layout from that.
                        mShowFingerView = mPm.isFingerSupplementActivated();
                        reset(null);
                    }
                }
                else {
                    if(mLockPolicy == 1000) {
                        ShowDialog(context.getResources().getString(R.string.Warning),
                                String.format(
                                        context.getResources().getString(R.string.incorrect_dialog_wipe_1),
                                        mMaxAttempts));
                    } else {
                        ShowDialog(context.getResources().getString(R.string.Warning),
                                String.format(
                                        context.getResources().getString(R.string.incorrect_dialog_1),
                                        mMaxAttempts));
                    }
                }
            } else {
                // Between two and four attempts left; for example, max 10 with 7 failures shows 3
                // remaining.
                if( (mMaxAttempts - mTotalAttempts) < 5) {
                    if (mShowFingerView && mPm.getFingerCount() == 20) {
                        if(!mIsFingerPlus) {
                            Log.d(TAG, "awkward finger DIALOG");
                            String title;
                            String message;
                            if(mLockPolicy == 1000) {
                                title = context.getString(R.string.Warning);
                                message = context.getString(R.string.finger_erase_attempts_left,
                                        20, mMaxAttempts, mMaxAttempts - mTotalAttempts);
                            } else {
                                title = context.getString(R.string.Warning);
                                message = context.getString(R.string.finger_attempts_left,
                                        20, mMaxAttempts, mMaxAttempts - mTotalAttempts);
                            }

                            fingerShowDialog(title, message);
                            mPm.setIsFingerIdentifyFailed(true);
                            synchronized (this) {
                                mKeyguardSecurityView.notifyFinish();
                            }
                            mShowFingerView = mPm.isFingerSupplementActivated();
                            reset(null);
                        }
                    }
                    else {
                        if(mLockPolicy == 1000) {
                            ShowDialog(context.getResources().getString(R.string.Warning),
                                    String.format(
                                            context.getResources().getString(R.string.incorrect_dialog_wipe_2),
                                            mMaxAttempts,
                                            mMaxAttempts - mTotalAttempts));
                        } else {
                            ShowDialog(context.getResources().getString(R.string.Warning),
                                    String.format(
                                            context.getResources().getString(R.string.incorrect_dialog_2),
                                            mMaxAttempts, mMaxAttempts - mTotalAttempts));
                        }
                    }
                } else {
                    // With five or more attempts left no dialog appears; the finger view only gets
                    // the 20-try limit check.
                    if (mShowFingerView) {
                        mKsCallback.reportLimitBiometricView();
                        Log.d(TAG, "report LimitBiometricView in fail case");
                    }
                }
            }
        }
    }

    /**
     * Leaves the lock screen without unlocking. In account-confirmation mode it only returns to
     * the normal lock view. In kiosk or lock-task mode it does nothing and the overlay stays.
     */
    void outOfContainer() {
        if (resetmode) {
            resetmode = false;
            reset(null);
        } else {
            ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            Log.d(TAG, "LockTaskMode mode " + activityManager.isInLockTaskMode());
            if (mIsKioskModeEnabled || activityManager.isInLockTaskMode()) {
                if (mIsKioskModeEnabled) {
                    Log.d(TAG, "Kiosk mode enabled. Ignoring switch");
                } else {
                    Log.d(TAG, "LockTaskMode mode enabled. Ignoring switch");
                }
            } else {
                // Unless the flag is set, the persona manager is told that the user backed out of
                // this container's keyguard before the screen is finished.
                if(!mIsMoveToKnox) {
                    PersonaManager pm = (PersonaManager) context.getSystemService("persona");
                    Log.i(TAG, " post back pressed " + UserHandle.myUserId());
                    pm.onKeyguardBackPressed(UserHandle.myUserId());
                }
                finishLockScreen();
            }
        }
    }

    /**
     * Tears down the session in order: it ends the security view, clears flags and saved text,
     * closes dialogs, optionally starts the container reset service, detaches the window, and
     * finally asks KnoxKeyguardService to finish.
     */
    void finishLockScreen() {
        Log.i(TAG, " finish lock screen");
        if (mKeyguardSecurityView != null) mKeyguardSecurityView.notifyFinish();

        mContainerLocked = false;
        mLocked = false;
        mIsSecondFactor = false;
        sPassword="";
        sCursor = 0;
        if (mAlertDialog != null && mAlertDialog.isShowing() == true) {
            mAlertDialog.dismiss();
        }

        if (mAttemptsDialog != null && mAttemptsDialog.isShowing() == true) {
            mAttemptsDialog.dismiss();
        }

        if(mResetPersona) {
            Log.w(TAG, "Resetting container....");
            Intent intent = new Intent(context, KnoxResetContainerService.class);
            context.startService(intent);
            mResetPersona = false;
        } else {
            Log.w(TAG, "Not Resetting container....");
        }

        synchronized (this) {
            if (mKeyEventHandler != null) {
                // The holder is removed from the root before the root leaves the window manager.
                // Clearing the field makes a repeated call only log a warning, and lets getView
                // build a new root later.
                mKeyEventHandler.removeView(mMainLayout);
                mWm.removeView(mKeyEventHandler);
                mKeyEventHandler = null;
            } else {
                Log.w(TAG, "finishLockScreen called with no keyguard showing");
            }

        }

        if(mDialog != null && mDialog.isShowing() == true) {
            mDialog.dismiss();
        }

        // The finishService extra tells the service that this lock-screen session is over.
        Intent finishIntent = new Intent(context, KnoxKeyguardService.class);
        finishIntent.putExtra("finishService", true);
        context.startService(finishIntent);

    }

    /**
     * Launches the Settings screen for a new credential: fingerprint enrollment when multifactor
     * is enforced, pattern, fingerprint password, or password. It records mRequestCode and hides
     * the root view without removing it, so onResetResult can continue in this same instance.
     */
    protected void callChooseLockPassword() {
        // Numeric is the fallback only when no LockPatternUtils exists; otherwise the requested
        // quality comes from policy.
        int requestedQuality = DevicePolicyManager.PASSWORD_QUALITY_NUMERIC;

        if (mLockPatternUtils != null) {
            requestedQuality = mLockPatternUtils.getRequestedPasswordQuality();
        }
        Log.d(TAG, "callChooseLockPassword - bioAuth:"
                + (containerMgr != null && containerMgr.getPasswordPolicy().isBiometricAuthenticationEnabled(1))
                + ", mIsMultifactorAuthEnforced:" + mIsMultifactorAuthEnforced + ", mResetPattern:"
                + mResetPattern + ", requestedQuality:" + requestedQuality + ", mActiveQuality:"
                + mActiveQuality);
        // With no enrolled fingers, enrollment opens first (105). If fingers exist, the flag is
        // cleared and the method calls itself once; it then takes a later branch because
        // mIsMultifactorAuthEnforced is now false. With no fingerprint manager, nothing is
        // launched.
        if(mIsMultifactorAuthEnforced) {
            if(mFPM != null) {
                if(mFPM.getEnrolledFingers()==0) {
                    if(mFPM.notifyEnrollBegin()) {
                        Intent intent=new Intent();
                        intent.setClassName("com.android.settings", "com.android.settings.fingerprint.FingerprintDisclaimer");
                        intent.putExtra("fingerIndex", 1);
                        intent.putExtra("previousStage", "ChooseLockGeneric");
                        intent.putExtra("confirm_credentials", false);
                        intent.putExtra("is_knox", true);
                        intent.putExtra("skip_change_lock_type", true);
                        mRequestCode = 105;
                        intent.addFlags(
                                Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
                                        | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        context.startActivity(intent);
                        getView().setVisibility(View.GONE);
                    }
                } else {
                    Toast.makeText(
                            context,
                            context.getResources().getString(R.string.fingerprint_registered),
                            Toast.LENGTH_SHORT).show();
                    mIsMultifactorAuthEnforced = false;
                    mOnMultifactorAuthEnforced = true;
                    callChooseLockPassword();
                }
            } else {
                Log.v(TAG,"Since mFPM is null, even if MultifactorEnforced, it doesn't work well");
            }
        } else if (mResetPattern && (requestedQuality <= DevicePolicyManager.PASSWORD_QUALITY_SOMETHING)) { //PATTERN CASE
            Intent intent=new Intent();
            intent.setClassName("com.android.settings", "com.android.settings.ChooseLockPattern");
            intent.putExtra("key_lock_method", "pattern");
            intent.putExtra("confirm_credentials", false);
            mRequestCode = 102;
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
                    | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            context.startActivity(intent);
            getView().setVisibility(View.GONE);
        } //FINGERPRINT CASE
        else if (mActiveQuality == 397312 &&
                containerMgr != null && containerMgr.getPasswordPolicy().isBiometricAuthenticationEnabled(1)) {
            mRequestCode = 101;
            Intent intent = new Intent();
            intent.putExtra("knoxEnforcePassword", true);
            intent.putExtra("isFromKnoxFingerRegistered", true);
            intent.setClassName("com.android.settings", "com.android.settings.fingerprint.FingerprintPassword");
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
                    | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            context.startActivity(intent);
            getView().setVisibility(View.GONE);
        } else {//PASSWORD CASE
            // A stored password that has letters is never downgraded; for example, stored
            // alphanumeric with a requested numeric quality is raised to alphabetic.
            if (mActiveQuality >= DevicePolicyManager.PASSWORD_QUALITY_ALPHABETIC &&
                    requestedQuality < DevicePolicyManager.PASSWORD_QUALITY_ALPHABETIC) {
                requestedQuality = DevicePolicyManager.PASSWORD_QUALITY_ALPHABETIC;
            }

            Intent intent = new Intent();
            intent.setClassName("com.android.settings", "com.android.settings.ChooseLockPassword");
            intent.putExtra("lockscreen.password_type", requestedQuality);

            // Only complex quality receives the detailed minimums; other types pass just the
            // quality.
            if (requestedQuality == DevicePolicyManager.PASSWORD_QUALITY_COMPLEX) {
                intent.putExtra("lockscreen.password_min_nonletter", mPasswordMinNonLetter);
                intent.putExtra("lockscreen.password_min", mPasswordMinLength);
                intent.putExtra("lockscreen.password_min_uppercase", mPasswordMinUpperCase);
                intent.putExtra("lockscreen.password_min_lowercase", mPasswordMinLowerCase);
                intent.putExtra("lockscreen.password_min_symbols", mPasswordMinSymbols);
                intent.putExtra("lockscreen.password_min_numeric", mPasswordMinNumeric);
                intent.putExtra("lockscreen.password_min_letters", mPasswordMinLetters);
            }
            intent.putExtra("confirm_credentials", false);

            if (mOldPassword != null) {
                intent.putExtra("lockscreen.password_old", mOldPassword);
            }

            Log.d(TAG, "call ChooseLockPassword with quality: " + requestedQuality);
            mRequestCode = 101;
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
                    | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            context.startActivity(intent);
            getView().setVisibility(View.GONE);
        }
        // Runs for every branch, including the one where nothing was launched.
        mPm.hideScrim();
    }

    /**
     * Handles the return from the screen started by callChooseLockPassword. Result 1 from the
     * password or pattern screen unlocks. A cancel during a requested change with a timeout
     * postpones the change and unlocks. Enrollment success (105 OK) moves on to choosing the
     * credential. Anything else rebuilds in kiosk mode or leaves the container.
     */
    protected void onResetResult(int resultCode) {

        Log.d(TAG, "requestCode : " + mRequestCode +
                "\nresultCode : " + resultCode +
                "\nIsPasswordchagneRequested : " + mIsPasswordChangeRequested +
                "\nonPasswordChangeTimeout : " + mOnPasswordChangeTimeout);

        if( ((mRequestCode == 101) && (resultCode == 1)) ||
                ((mRequestCode == 102) && (resultCode == 1))) {
            Log.d(TAG, "onActivityResult: call enableLauncher after chooseLockPassword");

            // Marks the forced change as done, so notifyUnlock clears the request attributes and
            // the policy value.
            if (mIsPasswordChangeRequested) {
                mIsPasswordChangeRequestPerformed = true;
            }
            if(mOnMultifactorAuthEnforced) {
                // Enabling KNOX_FINGER_PRINT_PLUS feature
                Settings.System.putIntForUser(context.getContentResolver(),
                        "knox_finger_print_plus", 1, UserHandle.myUserId());
            }
            // The supplement flag follows the credential just saved: on only when the stored
            // quality is 397312.
            if(mLockPatternUtils.getKeyguardStoredPasswordQuality(UserHandle.myUserId()) == 397312) {
                mPm.setIsFingerAsSupplement(UserHandle.myUserId(), true);
            } else {
                mPm.setIsFingerAsSupplement(UserHandle.myUserId(), false);
            }
            notifyUnlock();
        } else if( ((mRequestCode == 101) || (mRequestCode == 102)) &&
                (resultCode == Activity.RESULT_CANCELED) &&
                mIsPasswordChangeRequested &&
                mOnPasswordChangeTimeout ) {
            mIsPasswordChangeRequestPerformed = false;
            mIsPasswordChangeRequestPostponed = true;
            notifyUnlock();
            Log.d(TAG, "onActivityResult: call enableLauncher after pwd change postpone");
        } else if (mRequestCode == 105 && resultCode == Activity.RESULT_OK) {

            mIsMultifactorAuthEnforced = false;
            mOnMultifactorAuthEnforced = true;
            callChooseLockPassword();
        } else {
            if (mIsKioskModeEnabled) {
                Log.d(TAG, "onActivityResult: Kiosk mode enabled. Ignoring switch, restart keyguard");
                reset(null);
            } else {
                Log.d(TAG, "onActivityResult: call switchPersona after chooseLockPassword");
                outOfContainer();
            }
        }
    }

    /**
     * Expects getViewId to have set mKnoxLogo first. Shows the finger-plus step markers, the
     * kiosk emergency-call link, the container name and background, and wires the subheading
     * action.
     */
    protected void initKeyguardView(View view) {
        mKnoxLogo.setVisibility(View.VISIBLE);

        ImageView step1 = (ImageView) getMainView().findViewById(R.id.knoxStep1);
        ImageView step2 = (ImageView) getMainView().findViewById(R.id.knoxStep2);

        Log.d(TAG, "initKeyguardView() mIsFingerAsSupplement : " + mIsFingerAsSupplement);

        // The toggle between finger and credential view is offered only when fingerprint is a
        // supplement and the finger view is showing.
        if (mIsFingerAsSupplement && mShowFingerView) {
            setToggleView();
        }
        // Fingerprint-plus shows step 1 during the fingerprint step and step 2 during the second
        // factor; other modes hide both.
        if (mIsFingerPlus) {
            if (!mIsSecondFactor) {
                step1.setVisibility(View.VISIBLE);
                step2.setVisibility(View.GONE);
            } else {
                step2.setVisibility(View.VISIBLE);
                step1.setVisibility(View.GONE);
            }
        } else {
            step1.setVisibility(View.GONE);
            step2.setVisibility(View.GONE);
        }

        // In kiosk mode on voice-capable devices, an emergency-call link is shown; its view id
        // depends on which layout was inflated.
        if (mIsKioskModeEnabled) {
            if (Utils.isVoiceCapable(context)) {
                TextView callLink = null;
                if (mShowFingerView) {
                    callLink = (TextView) mMainLayout.findViewById(R.id.emergencyCall_finger);
                } else {
                    switch (mActiveQuality) {
                        case DevicePolicyManager.PASSWORD_QUALITY_SOMETHING:
                        case DevicePolicyManager.PASSWORD_QUALITY_NUMERIC:
                        case DevicePolicyManager.PASSWORD_QUALITY_NUMERIC_COMPLEX:
                            callLink = (TextView) mMainLayout
                                    .findViewById(R.id.emergencyCall_pin_pattern);
                            break;

                        default:
                            callLink = (TextView) mMainLayout
                                    .findViewById(R.id.emergencyCall_password);
                            break;
                    }
                }
                if (callLink != null) {
                    callLink.setVisibility(View.VISIBLE);
                    callLink.bringToFront();
                    callLink.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            try {
                                Log.d(TAG, "EmergencyCall button is clicked.... ");
                                Intent intent = new Intent("com.android.phone.EmergencyDialer.DIAL");
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                                        Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                                // The dialer is started as the owner user instead of inside the
                                // container.
                                context.startActivityAsUser(intent, new UserHandle(UserHandle.USER_OWNER));
                            } catch (ActivityNotFoundException e) {
                                Log.d(TAG, "ActivityNotFoundException " + e);
                            }
                        }

                    });
                }
            }
        }

        keyguardUser = (TextView) mMainLayout.findViewById(R.id.knoxText);
        keyguardLayout = (RelativeLayout) mMainLayout.findViewById(R.id.knoxBackground);

        UserManager um = (UserManager)context.getSystemService(Context.USER_SERVICE);
        UserInfo ui = um.getUserInfo(personaInfo.id);
        // "KNOX" is the fallback label, and it also selects the default artwork below when the
        // user has no name.
        String knoxName = "KNOX";
        if (ui != null && ui.name != null) {
            knoxName = ui.name;
        }

        // On tablets the name chooses the logo size and background, and lightweight containers
        // always get the knox2 background. On phones the name is shown as text and chooses the
        // background.
        if (GeneralUtil.isTablet()){
            if (personaInfo != null) {
                if (ui != null && "KNOX".equals(knoxName)) {
                    if (!personaInfo.isLightWeightContainer) {
                        keyguardLayout.setBackgroundResource(R.drawable.knox_bg_b2c);
                    }
                    mKnoxLogo.setImageResource(R.drawable.security_home_icon_security_big);
                } else {
                    if (!personaInfo.isLightWeightContainer) {
                        keyguardLayout.setBackgroundResource(R.drawable.knox2_bg_b2c);
                    }
                    mKnoxLogo.setImageResource(R.drawable.security_home_icon_small);
                }
                if(personaInfo.isLightWeightContainer) {
                    keyguardLayout.setBackgroundResource(R.drawable.knox2_bg_b2c);
                }
            }
        } else {
            if (personaInfo != null && ui != null) {

                keyguardUser.setText(knoxName);
                if(!("KNOX".equals(knoxName)) || personaInfo.isLightWeightContainer) {
                    keyguardLayout.setBackgroundResource(R.drawable.knox2_bg_b2c);
                } else {
                    keyguardLayout.setBackgroundResource(R.drawable.knox_bg_b2c);
                }

            }
        }

        // Only a KnoxKeyguardSecurityView can report results; any other root makes the user leave
        // the container.
        if (view instanceof KnoxKeyguardSecurityView) {
            mKeyguardSecurityView = (KnoxKeyguardSecurityView) view;
            mKeyguardSecurityView.setKeyguardCallback(mKsCallback);

            mKeyguardSecurityView.setLockPatternUtils(mLockPatternUtils);

            mHeading1 = mKeyguardSecurityView.getHeading1();

            TextView subheading = mKeyguardSecurityView.getHeading2();
            KnoxConfigurationType knoxConfigurationType =
                KnoxContainerManager.getConfigurationType(UserHandle.myUserId());

            // User-managed containers with an account string bind the bridge service on subheading
            // tap to check the account, and clear the subheading when there is no account. Other
            // or unknown configurations show the reset-unlock notice.
            if (knoxConfigurationType != null) {
                if (knoxConfigurationType.isUserManaged()){
                    mSaccount = mPm.getPersonaSamsungAccount(context.getUserId());
                    if(subheading != null) {
                        if(!"".equals(mSaccount)) {
                            subheading.setOnClickListener(
                                    new View.OnClickListener() {
                                        // Performe action on click
                                        @Override
                                        public void onClick(View v) {
                                            Intent i = new Intent();
                                            i.setAction("com.samsung.knox.bridgeservice");
                                            i.setPackage("com.sec.knox.bridge");
                                            context.bindService(i, bridgeServiceConnection, Context.BIND_AUTO_CREATE);
                                        }
                                    });
                        } else {
                            subheading.setText("");
                        }
                    }
                } else {
                    if(subheading != null) {
                        subheading.setOnClickListener(
                                new View.OnClickListener() {
                                    //Performe action on click
                                    @Override
                                    public void onClick(View v) {
                                        showConfirmUnuseDialog(101);
                                    }
                                });
                    }
                }
            } else {
                Log.v(TAG, "knoxConfigurationType is null");
                if(subheading != null) {
                    subheading.setOnClickListener(
                        new View.OnClickListener() {
                            //Perform action on clicks
                            @Override
                            public void onClick(View v) {
                                showConfirmUnuseDialog(101);
                            }
                        });
                }
            }
        } else {
            Log.e(TAG, "casting error");
            outOfContainer();
        }
    }

    /**
     * On connection it calls checkSAccount with mCallback and unbinds right away; the answer
     * arrives later through mCallback, not through this connection.
     */
    private ServiceConnection bridgeServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.d(TAG, "onServiceDisconnected");
            mBridgeService = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Log.d(TAG, "onServiceConnected");
            mBridgeService = IBridgeService.Stub.asInterface(service);
            try{
                mBridgeService.checkSAccount(mSaccount, mCallback);

            }catch(RemoteException re) {
                Log.d(TAG,""+re.toString());
            }
            context.unbindService(bridgeServiceConnection);
        }

    };

    /**
     * The callback arrives on a binder thread, so it only posts a message to mHandler. A removal
     * leads to account-password confirmation (2); otherwise the account warning dialog is shown
     * (100).
     */
    private ISAccountCallback mCallback = new ISAccountCallback.Stub() {
        @Override
        public void sAccountCallback(boolean isRemove) throws RemoteException {
            if(isRemove){
                mHandler.sendEmptyMessage(2);
            }else{
                mHandler.sendEmptyMessage(100);
            }
        }
    };

    /**
     * Created without an explicit looper, so it runs messages on the thread that constructed this
     * object and keeps the dialog and view work there.
     */
    private Handler mHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch(msg.what){
            case 100:
                showConfirmUnuseDialog(100);
                break;
            case 2:
                confirm_Password();
                break;
            }
        }
    };
    /**
     * True while the account-password confirmation screen is shown. It makes the window full
     * screen, makes outOfContainer and the cancel button return to the lock view, and makes rotate
     * rebuild this screen.
     */
    boolean resetmode = false;

    /**
     * Replaces the lock view with the account-password confirmation layout in a keyboard-enabled
     * window and opens the soft keyboard. A successful check is reported through dismiss with
     * lockType 8, and the cancel button returns to the normal lock screen.
     */
    private void confirm_Password() {
        Log.d(TAG, "confirm password");
        resetmode = true;
        mMainLayout = (RelativeLayout)View.inflate(context, R.layout.activity_main, null);
        if (GeneralUtil.isTablet()) {
            mWm.updateViewLayout(getView(), getLayoutParams(true, false, null, true));
        } else {
            mWm.updateViewLayout(getView(), getLayoutParams(false, false, null, true));
        }

        LayoutInflater inflater = LayoutInflater.from(context);

        View view = inflater.inflate(R.layout.reset_password_activity, null);

        // The layout's root must be a KnoxKeyguardSecurityView; the cast throws otherwise.
        mKeyguardSecurityView = (KnoxKeyguardSecurityView) view;
        mKeyguardSecurityView.setKeyguardCallback(mKsCallback);
        mMainLayout.addView(view, new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        mKnoxLogo.setVisibility(View.GONE);

        getView().addView(mMainLayout);
        getView().setVisibility(View.VISIBLE);

        InputMethodManager imm = (InputMethodManager) context.getSystemService(
                Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(mMainLayout.findViewById(R.id.textFieldVerifyAcountPassword), 0);

        LinearLayout btnPrev = (LinearLayout) mMainLayout.findViewById(R.id.sabtn_cancel);
        LinearLayout buttonLayout = (LinearLayout)mMainLayout.findViewById(R.id.button_layout);
        buttonLayout.setVisibility(View.GONE);

        btnPrev.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InputMethodManager imm = (InputMethodManager) context.getSystemService(
                        Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(
                    mMainLayout.findViewById(R.id.textFieldVerifyAcountPassword).getWindowToken(),0);
                // Leave reset mode before reset so the rebuilt window is not full screen and
                // outOfContainer behaves normally again.
                resetmode = false;
                reset(null);
            }
        });
    }

    /**
     * Rebuilds the screen for a new orientation. Typed text, cursor and show-password state go
     * into static fields first. A new root view is added before the old one is removed, so the
     * screen is never left without the overlay, and reset then refills it.
     */
    public void rotate(Intent intent) {
        if(resetmode) {
            confirm_Password();
        } else {
            sRotate = true;

            if (sEntry != null) {
                sPassword=sEntry.getText().toString();
                sCursor=sEntry.getSelectionStart();
            }
            if (sCbShow != null) {
                sIsSwitchOn=sCbShow.isChecked();
            }
            if (mKeyguardSecurityView != null) {
                RelativeLayout tempKeyEventHandler = mKeyEventHandler;
                // The new root is stored before reset runs, so getView inside reset returns it
                // rather than the outgoing one.
                mKeyEventHandler = new KnoxKeyguardEventHandler(context, this);
                mKeyguardSecurityView.notifyFinish();
                mWm.addView(mKeyEventHandler, getLayoutParams(true, false, null, false));
                mWm.removeView(tempKeyEventHandler);
                reset(intent);
            }
            // After a rebuild with saved text, the attempts heading is refreshed so the new layout
            // shows the remaining count.
            if( sPassword != null && !sPassword.equalsIgnoreCase("")) {
                mKsCallback.showAttempts();
            }
            sRotate = false;
        }
    }

    /**
     * Checks the entered backup PIN with the persona manager. While migration is pending, a failed
     * check falls back to the PIN kept in the BACKUP_PIN preferences, or repeats the persona check
     * when that preference is empty. Success shows the stored hint and returns the view to stage
     * 0; failure shows an error heading.
     */
    private void verifyRecoveryPin() {
        String inputPin = sEntry.getText().toString();

        // The field is cleared before checking, so the PIN does not stay on screen whatever the
        // result.
        sEntry.setText("");
        boolean verifyBackupPin = mPm.verifyKnoxBackupPin(UserHandle.myUserId(), inputPin);

        if (!verifyBackupPin) {
            if (Utils.needMigration(context)) {
                Log.d(TAG,"migration doesn't completed");
                String recoveryPin =  context.getSharedPreferences("BACKUP_PIN", Context.MODE_PRIVATE).getString("key", null);
                if (TextUtils.isEmpty(recoveryPin)) {
                    verifyBackupPin = mPm.verifyKnoxBackupPin(UserHandle.myUserId(), inputPin);
                } else {
                    if (inputPin != null && inputPin.equals(recoveryPin)) {
                        verifyBackupPin = true;
                    }
                }
            }
        }

        if (verifyBackupPin) {
            //show recovery hint
            String passwordHint = mPm.getPasswordHint();
            if (passwordHint != null){
                AlertDialog dialog = new AlertDialog.Builder(context, mDialogTheme)
                    .setTitle(R.string.your_password_hint)
                    .setMessage(passwordHint)
                    .setNeutralButton(context.getResources().getString(R.string.ok), null)
                    .create();
	            if (!(context instanceof Activity)) {
	                dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_KEYGUARD_DIALOG);
	            }
	            dialog.show();
            } else {
                Log.d(TAG,"Temp(passwordHint) is null at verifyRecoveryPin()!");
            }
            mKeyguardSecurityView.setStage(0);
        } else {
            mHeading1.setText(R.string.incorrect_backup_pin);
        }
    }

    /**
     * Labels the toggle with the credential it switches to, based on the stored quality. A click
     * flips between the finger view and the credential view and rebuilds, but only while the
     * supplement is activated; switching away from the finger view also hides the button.
     */
    private void setToggleView() {
        Log.d(TAG, "setToggleView()");

        mToggleButton = (Button) getMainView().findViewById(R.id.toggleButton);

        switch (mActiveQuality) {
        case DevicePolicyManager.PASSWORD_QUALITY_SOMETHING:
            mToggleButton.setText(context.getResources().getString(R.string.toggle_unlock_pattern));
            break;

        case DevicePolicyManager.PASSWORD_QUALITY_NUMERIC:
        case DevicePolicyManager.PASSWORD_QUALITY_NUMERIC_COMPLEX:
            mToggleButton.setText(context.getResources().getString(R.string.toggle_unlock_pin));
            break;

        case DevicePolicyManager.PASSWORD_QUALITY_ALPHABETIC:
        case DevicePolicyManager.PASSWORD_QUALITY_ALPHANUMERIC:
        case DevicePolicyManager.PASSWORD_QUALITY_COMPLEX:
            mToggleButton.setText(context.getResources().getString(R.string.toggle_unlock_password));
            break;

        case 397312:
            mToggleButton.setText(context.getResources().getString(R.string.toggle_unlock_password));
            break;
        }
        mToggleButton.setVisibility(View.VISIBLE);
        mToggleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (mPm.isFingerSupplementActivated()) {
                    Log.d(TAG, "toggle from fingerview"+ " : " + mShowFingerView);
                    if (mShowFingerView) {
                        mShowFingerView = false;
                        mToggleButton.setVisibility(View.GONE);
                    } else {
                        mShowFingerView = true;
                    }
                    // The old content is cleared and the security view ended before reset inflates
                    // the other layout.
                    mMainLayout.removeAllViews();
                    mKeyguardSecurityView.notifyFinish();
                    reset(null);
                } else {
                    Toast.makeText(context, "can't use fingerprint because of EAS-policy",
                            Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Reuses the single dialog built in the constructor, so a new warning replaces any text still
     * shown.
     */
    private void fingerShowDialog(String title, String message) {
        mDialog.setTitle(title);
        mDialog.setMessage(message);

        if (!(context instanceof Activity)) {
            mDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
        }
        mDialog.show();
    }

    /**
     * Screen-off ends the current security view's session; screen-on tells it to resume.
     */
    protected void sendScreenOff() {
        if (mKeyguardSecurityView != null) {
            mKeyguardSecurityView.notifyFinish();
        }
    }

    protected void sendScreenOn() {
        if (mKeyguardSecurityView != null) {
            mKeyguardSecurityView.notifyScreenOn();
        }
    }
    /**
     * The link between the security view and this host: it turns view events into unlocks, attempt
     * counting, warnings and rebuilds.
     */
    private KnoxKeyguardSecurityCallback mKsCallback = new KnoxKeyguardSecurityCallback() {
        @Override
        public void userActivity(long timeout) {
            if (power == null) {
                power = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            }
            // The timeout argument is ignored. The power manager is poked directly because the
            // overlay window disables automatic user-activity reports.
            power.userActivity(SystemClock.uptimeMillis(), true);
        }

        @Override
        public void showAttempts() {
            KnoxKeyguardViewHost.this.mMainLayout.invalidate();
            // Remaining tries are clamped at 0 and one left uses the singular string; for example,
            // max 10 with 7 failures shows 3.
            int remainingChances = mMaxAttempts - mTotalAttempts;
            if (remainingChances < 1)
                remainingChances = 0;
            if (remainingChances == 1)
                mHeading1.setText(context.getResources().getString(R.string.attempt_left));
            else
                mHeading1.setText(String.format(
                        context.getResources().getString(R.string.attempts_left),
                        remainingChances));
        }

        @Override
        public void dismiss(boolean authenticated, int lockType) {
            if (mTotalAttempts >= mMaxAttempts) {
                Log.e(TAG, "mTotalAttempts >= mMaxAttempts " + mTotalAttempts
                        + " " + mMaxAttempts);
            } else {
                Log.d(TAG, "Validation result is " + authenticated
                        + " isPasswordChangeRequested "
                        + mIsPasswordChangeRequested);
                // The first factor is done: the second-factor flag is set, the finger view turned
                // off, and reset then shows the credential layout with step 2.
                if (authenticated && (mIsFingerPlus && !mIsSecondFactor)) {
                    mKeyguardSecurityView.notifyFinish();
                    mIsSecondFactor = true;
                    mShowFingerView = false;
                    reset(null);
                } else if (authenticated && mIsPasswordChangeRequested) {
                    // A pattern unlock makes the change screen offer a pattern again.
                    if (lockType == 4 ||
                            mActiveQuality == DevicePolicyManager.PASSWORD_QUALITY_SOMETHING) {
                        mResetPattern = true;
                    }
                    callChooseLockPassword();
                } else if(authenticated && lockType == 7) {
                    // B2C - UnlockType
                    Intent intent=new Intent();
                    intent.setClassName("com.android.settings",
                            "com.android.settings.ChooseLockGeneric");
                    intent.putExtra("key_knox_b2c_reset_case", true);

                    intent.putExtra(":settings:show_fragment_title",
                            context.getString(R.string.knox_security_locktype));
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                            Intent.FLAG_ACTIVITY_CLEAR_TASK |
                            Intent.FLAG_ACTIVITY_CLEAR_TOP);

                    context.startActivity(intent);
                    getView().setVisibility(View.GONE);
                    mPm.hideScrim();
                } else if (authenticated && lockType == 8) {
                    // The account password was confirmed, so the normal lock screen is rebuilt out
                    // of reset mode.
                    resetmode = false;
                    reset(null);
                } else if(authenticated && lockType == 4
                        && mPatternSuccessfull) {
                    Log.d(TAG,"Successful attempt ,notifying unlock");
                    mPatternSuccessfull = false;
                    // Telling DevicePolicyManager about the success resets its failed-attempt
                    // counter before the overlay goes away.
                    mDpm.reportSuccessfulPasswordAttempt(UserHandle.myUserId());
                    notifyUnlock();
                } else if (authenticated) {
                    if((!mIsFingerPlus || mIsSecondFactor)) {
                        mDpm.reportSuccessfulPasswordAttempt(UserHandle.myUserId());
                        notifyUnlock();
                    }
                } else {
                    switch (lockType) {
                        case 4:
                            mHeading1.setText(R.string.incorrect_pattern);
                            break;
                        case 2:
                            mHeading1.setText(R.string.incorrect_pin);
                            break;
                        case 1:
                            mHeading1.setText(R.string.incorrect_pwd);
                            break;
                    }
                }
            }
        }

        @Override
        public void reportSuccessfulUnlockAttempt() {
            // Only records the success; the unlock itself happens when dismiss later arrives with
            // lockType 4.
            Log.d(TAG, "Successful attempt to unlock");
            mPatternSuccessfull = true;
        }

        @Override
        public void reportFailedUnlockAttempt() {
            Log.d(TAG,"reportFailedUnlockAttempt");
            // The failure is recorded in DevicePolicyManager first, so checkAttempts sees the
            // updated count.
            mDpm.reportFailedPasswordAttempt(UserHandle.myUserId());
            mTotalAttempts = mDpm.getCurrentFailedPasswordAttempts();
            checkAttempts();
        }

        @Override
        public void showBackupSecurity() {
            verifyRecoveryPin();
        }

        @Override
        public void reportTimeout() {
            // Leaves only when the persona manager reports the keyguard as showing for this user.
            if (mPm.getKeyguardShowState(UserHandle.myUserId())) {
                Log.d(TAG, "go out by timeout");
                outOfContainer();
            }
        }

        @Override
        public void setOldPassword(String oldPassword) {
            mOldPassword = oldPassword;
        }

        @Override
        public void reportLimitBiometricView() { //Finger Try Limit
            Log.d(TAG, "reportLimitBiometricView");
            if(!mIsFingerPlus) {
                if(mPm.getFingerCount() == 20) {
                    Log.d(TAG, "awkward finger 20times (notfail)");
                    String title = context.getString(R.string.fingerprint_attention);
                    String message = context.getString(R.string.limit_fingerprint_view, 20);
                    fingerShowDialog(title, message);
                    mPm.setIsFingerIdentifyFailed(true);
                    synchronized (this) {
                        mKeyguardSecurityView.notifyFinish();
                    }
                    mShowFingerView = mPm.isFingerSupplementActivated();
                    reset(null);
                }
            }
            else{
                Log.d(TAG, "Finger 20 times concept will not be applied in Two factor");
            }
        }
    };
}
