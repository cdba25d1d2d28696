/*
 * Shows the unlock screen for the current container user and decides what happens when it is
 * passed or failed. onCreate reads the container state, the multifactor flag and the password
 * policy into fields, some of them static. It also saves the home launchers the system reports as
 * disabled into the "DisabledHomeLaunchers" preferences, then initializeLayout picks a PIN,
 * password, pattern or fingerprint fragment, or opens the Settings chooser when a reset or change
 * is pending. verifyPasswordAndUnlock checks the text in the shared entry field, and checkAttempts
 * enforces the failure limit by removing or admin-locking the container. enableLauncher posts the
 * persona event, re-enables the saved launchers, disables this activity, broadcasts the unlock,
 * sets a preferred home and replays any launch intent, while outOfContainer switches to user 0 and
 * finishes.
 */
package com.sec.knox.containeragent2.ui.keyguard;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.PendingIntent;
import android.app.StatusBarManager;
import android.app.admin.DevicePolicyManager;
import android.app.enterprise.BasePasswordPolicy;
import android.app.enterprise.EnterpriseDeviceManager;
import android.app.enterprise.PasswordPolicy;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.ISAccountCallback;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.PersonaEvent;
import android.content.pm.PersonaInfo;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PersonaManager;
import android.os.PersonaStateManager;
import android.os.RemoteException;
import android.os.UserHandle;
import android.provider.Settings;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.GeneralUtil;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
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
import com.sec.knox.containeragent2.KnoxLog;
import com.sec.knox.containeragent2.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class LockActivity extends Activity {

    /**
     * Together with KEYGUARD_CLASS, names the component that enableLauncher disables after a
     * successful unlock.
     */
    protected static final String KEYGUARD_PACKAGE = "com.sec.knox.containeragent2";

    protected static final String KEYGUARD_CLASS = "com.sec.knox.containeragent2.ui.keyguard.LockActivity";

    private static final String FINGERPRINT_PLUS_MODE = "knox_finger_print_plus";

    private static final String ACTION_CONTAINER_UNLOCKED = "com.sec.knox.containeragent2.CONTAINER_UNLOCKED";

    /**
     * Compared with the active password quality in initializeLayout to choose the fingerprint
     * fragment or set resetFinger.
     */
    private static final int PASSWORD_QUALITY_FINGERPRINT = 397312;

    /**
     * Request codes passed to startActivityForResult and matched in onActivityResult;
     * CONFIRM_CREDENTIALS is used for ResetPasswordActivity, KNOX_PASSWORD for the password
     * chooser, ENABLE_LAUNCHER for the pattern chooser and FINGERPRINT_DISCLAIMER for the
     * enrolment screen.
     */
    private static final int REQUEST_CODE_CONFIRM_CREDENTIALS = 1;

    private static final int REQUEST_CODE_KNOX_PASSWORD = 101;

    private static final int REQUEST_CODE_ENABLE_LAUNCHER = 102;

    private static final int REQUEST_CODE_FINGERPRINT_DISCLAIMER = 105;

    /**
     * Persona id passed to switchPersona whenever the user leaves the container without unlocking.
     */
    private static final int PRIMARY_CONTAINER_ID = 0;

    protected DevicePolicyManager mDpm = null;

    protected LockPatternUtils mLockPatternUtils = null;

    protected PersonaManager mPm = null;

    private KeyguardPatternFragment patternFragment;

    private KeyguardPasswordFragment passwordFragment;

    private KeyguardPinFragment pinFragment;

    private KeyguardFingerprintFragment fingerFragment;

    private FragmentManager fragmentManager;

    private FragmentTransaction fragmentTransaction;

    private Context mContext = null;

    /**
     * Account value handed to the bridge's checkSAccount when bridgeServiceConnection connects.
     */
    protected String saccount = null;

    protected TextView heading1 = null;

    /**
     * Set by setPasswordPolicy and read by checkAttempts: 1000 removes the container, while 1001
     * and 1002 both admin-lock it.
     */
    private int lockPolicy;

    /**
     * These minimum counts are static, so every instance in the process shares them;
     * setPasswordPolicy overwrites them and callChooseLockPassword forwards them to the chooser
     * for complex quality.
     */
    protected static int mPasswordMaxLength;

    protected static int mPasswordMinLowerCase;

    protected static int mPasswordMinNonLetter;

    protected static int mPasswordMinNumeric;

    protected static int mPasswordMinSymbols;

    protected static int mPasswordMinUpperCase;

    protected static int mPasswordMinLetters;

    protected static int mPasswordMinLength;

    /**
     * Failure limit chosen by setPasswordPolicy; checkAttempts acts when the device policy failure
     * count reaches it.
     */
    protected int MaxAttempts;

    private int maximumFailedPasswordsForWipe;

    private int maximumFailedPasswordsForDisable;

    protected StatusBarManager mStatusBarManager;

    /**
     * Static holder for the password just verified during a requested change;
     * callChooseLockPassword forwards it as the chooser's old-password extra.
     */
    private static String mOldPassword = null;

    /**
     * isPasswordChangeRequested marks a policy-requested change, Performed means the new password
     * was set, and Postponed means the user cancelled while a change timeout allows delay;
     * enableLauncher reads the last two.
     */
    protected boolean isPasswordChangeRequested = false;

    protected boolean isPasswordChangeRequestPerformed = false;

    protected boolean isPasswordChangeRequestPostponed = false;

    /**
     * True when the policy's password change timeout is above zero; it lets a cancelled chooser
     * postpone the change instead of leaving the container.
     */
    protected boolean onPasswordChangeTimeout = false;

    /**
     * When true, verifyPasswordAndUnlock checks the fingerprint backup password, and onBackPressed
     * returns to the fingerprint fragment.
     */
    protected boolean onAlternativePassword = false;

    protected boolean onInput = false;

    protected boolean resetPassword = false;

    protected boolean resetPattern = false;

    protected boolean resetFinger = false;

    protected final int MAX_ATTEMPTS = 10;

    protected boolean bIsPasswordVisibility;

    protected int patternStage = 3;

    protected static int mPinMinLength;

    private static boolean hasPwdPatternRestriction = false;

    protected int quality = 0;

    protected int totalAttempts = 0;

    /**
     * Active quality saved in fingerprint-plus mode; after the backup password passes, it picks
     * the PIN, password or pattern fragment shown next.
     */
    protected int twoFactorLockType;

    protected CheckBox cbShow = null;

    protected EditText confirmEntry = null;

    protected EditText entry = null;

    protected LinearLayout btnShow = null;

    protected String head;

    private static int mPasswordMinCharChangeLength;

    protected boolean isFingerPlus = false;

    protected TextView newPwd = null;

    protected TextView confirmPwd = null;

    protected TextView showPwdText = null;

    protected TextView policyView = null;

    protected TextView infoView = null;

    private InputMethodManager imm;

    protected TextView heading2 = null;

    private PasswordPolicy mPwdPolicy = null;

    /**
     * isMultifactorAuthEnforced sends callChooseLockPassword to fingerprint enrolment first;
     * onMultifactorAuthEnforced remembers that this happened so a successful chooser result turns
     * fingerprint-plus mode on.
     */
    protected boolean isMultifactorAuthEnforced = false;

    private boolean onMultifactorAuthEnforced = false;

    private TextView keyguardUser = null;

    private RelativeLayout keyguardLayout = null;

    private IBridgeService bridgeService = null;

    /**
     * Evaluated when the instance is built; a user-managed configuration makes setPasswordPolicy
     * always use the wipe limit and the remove-container policy.
     */
    private KnoxConfigurationType typeObj = KnoxContainerManager.getConfigurationType(UserHandle.myUserId());

    private BroadcastReceiver userSwitchReceiver;

    private IntentFilter userSwitchFilter;

    private KeyguardSecurityView keyguardPatternView;

    /**
     * Status of adb security flag before the onStart()
     */
    private int mSavedAdbState;

    /**
     * Per-process cache for hasFingerprintFeature; once checked is true, the feature value is
     * never queried again.
     */
    private static boolean mFeatureChecked = false;

    private static boolean mFeatureEnabled = false;

    /**
     * Live window attributes; onCreate sets the flags and initializeLayout later changes
     * softInputMode on this same object.
     */
    private WindowManager.LayoutParams wmLp;

    private FingerprintManager mFPM;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The flags are written into the attributes object returned by getWindow before
        // super.onCreate runs.
        wmLp = getWindow().getAttributes();
        wmLp.flags = WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN
                | WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS
                | WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION;
        wmLp.softInputMode = WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE;
        wmLp.privateFlags |= 0x101000;
        super.onCreate(savedInstanceState);
        // Any user switch sends this activity out of the container.
        userSwitchReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context arg0, Intent arg1) {
                outOfContainer();
            }
        };

        // Registered before the possible early return below, so the unregisterReceiver call in
        // onDestroy matches a registration on every path.
        userSwitchFilter = new IntentFilter(Intent.ACTION_USER_SWITCHED);
        registerReceiver(userSwitchReceiver, userSwitchFilter);
        Log.i("KnoxKeygaurdUi", " User Handle is " + UserHandle.myUserId());
        mContext = getApplicationContext();

        mLockPatternUtils = new LockPatternUtils(mContext);

        imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

        // The persona service is looked up by its string name; the null check below guards only
        // the first state read.
        mPm = (PersonaManager) mContext.getSystemService("persona");

        mDpm = (DevicePolicyManager) mContext.getSystemService(Context.DEVICE_POLICY_SERVICE);
        mFPM = FingerprintManager.getInstance(this, 2);

        // A persona state of 0 skips the lock screen: enableLauncher unlocks and finishes the
        // activity, and the return keeps the layout from being built.
        if (mPm != null) {
            int state = mPm.getPersonaState(UserHandle.myUserId());
            Log.d("KnoxKeygaurdUi", "onCreate containeragent2 state: " + state);
            if (state == 0) {
                enableLauncher();
                return;
            }
        }

        // If the container manager throws SecurityException, isMultifactorAuthEnforced keeps its
        // false default and no enrolment step is required.
        EnterpriseKnoxManager ekm = EnterpriseKnoxManager.getInstance();
        try {
            KnoxContainerManager containerMgr = ekm.getKnoxContainerManager(this, UserHandle.myUserId());
            isMultifactorAuthEnforced = containerMgr.isMultifactorAuthenticationEnforced();
        } catch (SecurityException e) {
            Log.w("KnoxKeygaurdUi", "SecurityException: " + e);
        }

        // Loads MaxAttempts, lockPolicy, the visibility flag and the current failure count before
        // any fragment can call verifyPasswordAndUnlock.
        setPasswordPolicy();

        // State 5 splits two ways: with a pending change request the user first verifies the old
        // password, and otherwise resetPassword makes initializeLayout open the chooser at once;
        // both flags must be set before initializeLayout runs.
        int state = mPm.getPersonaState(UserHandle.myUserId());
        if (state == 5 && isChangeRequested()) {
            isPasswordChangeRequested = true;
        } else if (state == 5) {
            resetPassword = true;
        }

        /*
         * Store information for all disabled components locally in shared prefs.
         */
        List<String> disabledHomesList = mPm.getDisabledHomeLaunchers(UserHandle.myUserId(), true);
        // Entries have the form "package/class". A list whose only entry names this lock activity
        // is treated as a bad snapshot and leaves the saved preferences untouched. Otherwise the
        // preferences are rebuilt, with "a.b/a.b.Home" stored as key "a.b" and value "a.b.Home".
        // Entries without exactly one slash are dropped, and two launchers from one package keep
        // only the last class.
        if (disabledHomesList != null) {
            if ((disabledHomesList.size() == 1)
                    && (disabledHomesList.get(0).contains("com.sec.knox.containeragent2.ui.keyguard.LockActivity"))) {
                Log.d("KnoxKeygaurdUi", "Something had gotten screwed up, hence dont update local shared prefs");
            } else if (!disabledHomesList.isEmpty()) {

                SharedPreferences sp = mContext.getSharedPreferences("DisabledHomeLaunchers", Context.MODE_PRIVATE);
                SharedPreferences.Editor spe = sp.edit();
                // The clear is committed first so launchers saved during an earlier lock are not
                // re-enabled by enableLauncher after this one.
                spe.clear().commit();

                for (String entry : disabledHomesList) {
                    Log.d("KnoxKeygaurdUi", "Save this in local shared prefs: entry = " + entry);
                    if (entry != null) {
                        String splitArr[] = entry.split("/");
                        if ((splitArr != null) && (splitArr.length == 2) && (splitArr[0] != null)
                                && (splitArr[1] != null)) {
                            spe.putString(splitArr[0], splitArr[1]);
                        }
                    }
                }
                spe.commit();
            }
        }

        Log.d("KnoxKeygaurdUi", "QUALITY : " + quality + ", DEVICEMANAGER : "
                + PASSWORD_QUALITY_FINGERPRINT);

        Log.d("KnoxKeygaurdUi", Build.MODEL);

        // Builds the view and chooses the fragment; it depends on resetPassword,
        // isMultifactorAuthEnforced and isPasswordChangeRequested having been set above.
        initializeLayout();

        // This listener is attached only if cbShow is already assigned. It toggles masking on both
        // fields, and the caret positions are saved first and restored afterwards, so changing the
        // transformation method leaves each caret where the user put it.
        if (cbShow != null) {
            cbShow.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    int posContainerPassword = entry.getSelectionStart();
                    int posReContainerPassword = 0;
                    if (confirmEntry != null) {
                        posReContainerPassword = confirmEntry.getSelectionStart();
                    }
                    if (!isChecked) {
                        entry.setTransformationMethod(PasswordTransformationMethod.getInstance());
                        if (confirmEntry != null) {
                            confirmEntry.setTransformationMethod(PasswordTransformationMethod.getInstance());
                        }
                    } else {
                        entry.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                        if (confirmEntry != null) {
                            confirmEntry.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                        }
                    }
                    entry.setSelection(posContainerPassword);
                    if (confirmEntry != null) {
                        confirmEntry.setSelection(posReContainerPassword);
                    }
                }
            });
        }

        if ((heading1 != null) && (heading1.getText() != null)) {
            head = heading1.getText().toString();
        }

        // When the policy forbids showing the password, both the checkbox and its label are
        // hidden; this assumes showPwdText is set whenever cbShow is.
        if (!bIsPasswordVisibility && (cbShow != null)) {
            cbShow.setVisibility(View.INVISIBLE);
            showPwdText.setVisibility(View.INVISIBLE);
        }
    }

    private void initializeLayout() {
        // This local shadows the quality field and reads the active quality straight from
        // LockPatternUtils each time the layout is rebuilt.
        int quality = mLockPatternUtils.getActivePasswordQuality();
        setContentView(R.layout.activity_main);
        keyguardLayout = (RelativeLayout) findViewById(R.id.knoxBackground);
        keyguardUser = (TextView) findViewById(R.id.knoxText);

        // Must follow the findViewById calls, because screenChanged writes into keyguardLayout and
        // keyguardUser.
        screenChanged();

        fragmentManager = getFragmentManager();

        fragmentTransaction = fragmentManager.beginTransaction();

        // A system setting value of 1 turns on fingerprint-plus mode; any other value, including
        // the default 0 when the setting is absent, leaves it off.
        int iFingerPlus = android.provider.Settings.System.getInt(getContentResolver(), FINGERPRINT_PLUS_MODE, 0);
        isFingerPlus = (iFingerPlus == 1);
        if (isFingerPlus) {
            // In fingerprint-plus mode the fingerprint fragment comes first and the active quality
            // is saved for the second factor. Clearing isMultifactorAuthEnforced keeps a later
            // chooser call away from enrolment. Only a reset without enforced multifactor goes
            // straight to the chooser.
            if (isMultifactorAuthEnforced || !resetPassword) {
                Log.d("KnoxKeygaurdUi", "inside of FingerPlus");
                twoFactorLockType = quality;
                isMultifactorAuthEnforced = false;
                fingerFragment = new KeyguardFingerprintFragment();
                fragmentTransaction.replace(R.id.keyguard_frame, fingerFragment);
                fragmentTransaction.commit();
            } else {
                if (quality == DevicePolicyManager.PASSWORD_QUALITY_SOMETHING) {
                    resetPattern = true;
                }
                callChooseLockPassword();
            }
        } else {
            // In a reset, a pattern lock requests the pattern chooser and a fingerprint lock has
            // callChooseLockPassword force complex quality; any other quality uses the password
            // chooser.
            if (resetPassword) {
                if (quality == DevicePolicyManager.PASSWORD_QUALITY_SOMETHING) {
                    resetPattern = true;
                } else if (quality == PASSWORD_QUALITY_FINGERPRINT) {
                    resetFinger = true;
                }
                callChooseLockPassword();
            } else {
                if (quality == DevicePolicyManager.PASSWORD_QUALITY_NUMERIC) {
                    Log.d("KnoxKeygaurdUi", "PIN");
                    pinFragment = new KeyguardPinFragment();
                    fragmentTransaction.replace(R.id.keyguard_frame, pinFragment);
                    fragmentTransaction.commit();
                } else if ((quality == DevicePolicyManager.PASSWORD_QUALITY_COMPLEX)
                        || (quality == DevicePolicyManager.PASSWORD_QUALITY_ALPHANUMERIC)
                        || (quality == DevicePolicyManager.PASSWORD_QUALITY_ALPHABETIC)) {
                    Log.d("KnoxKeygaurdUi", "password");
                    // Password quality asks for the keyboard to stay visible; this replaces the
                    // ADJUST_RESIZE mode set in onCreate.
                    wmLp.softInputMode = WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE;
                    passwordFragment = new KeyguardPasswordFragment();
                    fragmentTransaction.replace(R.id.keyguard_frame, passwordFragment);
                    fragmentTransaction.commit();
                } else if (quality == PASSWORD_QUALITY_FINGERPRINT) {
                    Log.d("KnoxKeygaurdUi", "FINGERPRINT");
                    // Without the fingerprint feature no fragment is committed, so the keyguard
                    // frame stays empty.
                    if (hasFingerprintFeature(LockActivity.this)) {
                        // Marking the change as performed here means a fingerprint unlock makes
                        // enableLauncher clear the policy's change request without opening the
                        // chooser.
                        if (isPasswordChangeRequested) {
                            isPasswordChangeRequestPerformed = true;
                        }
                        fingerFragment = new KeyguardFingerprintFragment();
                        fragmentTransaction.replace(R.id.keyguard_frame, fingerFragment);
                        fragmentTransaction.commit();
                    } else {
                        Log.d("KnoxKeygaurdUi", "No fingerprint available");
                    }
                } else {
                    Log.d("KnoxKeygaurdUi", "Pattern");
                    patternFragment = new KeyguardPatternFragment();
                    fragmentTransaction.replace(R.id.keyguard_frame, patternFragment);
                    fragmentTransaction.commit();
                }
            }
        }

        // The layout was just replaced, so the same show-password listener as in onCreate is
        // attached again to whatever cbShow now refers to.
        if (cbShow != null) {
            cbShow.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    int posContainerPassword = entry.getSelectionStart();
                    int posReContainerPassword = 0;
                    if (confirmEntry != null) {
                        posReContainerPassword = confirmEntry.getSelectionStart();
                    }
                    if (!isChecked) {
                        entry.setTransformationMethod(PasswordTransformationMethod.getInstance());
                        if (confirmEntry != null) {
                            confirmEntry.setTransformationMethod(PasswordTransformationMethod.getInstance());
                        }
                    } else {
                        entry.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                        if (confirmEntry != null) {
                            confirmEntry.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                        }
                    }
                    entry.setSelection(posContainerPassword);
                    if (confirmEntry != null) {
                        confirmEntry.setSelection(posReContainerPassword);
                    }
                }
            });
        }
        if ((heading1 != null) && (heading1.getText() != null)) {
            head = heading1.getText().toString();
        }

        if (!bIsPasswordVisibility && (cbShow != null)) {
            cbShow.setVisibility(View.INVISIBLE);
            showPwdText.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // The layout is rebuilt in place rather than recreating the activity, so flags and attempt
        // counts keep their values; if resetPassword is set, initializeLayout opens the chooser
        // again.
        initializeLayout();
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Phones are locked to portrait and show the persona name; tablets choose a portrait or
     * landscape background but leave the name text unchanged. The persona name "KNOX" picks the
     * knox backgrounds, and any other name picks the knox2 set.
     */
    private void screenChanged() {
        PersonaInfo personaInfo = mPm.getPersonaInfo(UserHandle.myUserId());
        if (!GeneralUtil.isTablet()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            if (personaInfo != null) {
                keyguardUser.setText(personaInfo.name);
                if (personaInfo.name.equals("KNOX")) {
                    keyguardLayout.setBackgroundResource(R.drawable.knox_bg_b2c);
                } else {
                    keyguardLayout.setBackgroundResource(R.drawable.knox2_bg_b2c);
                }

            }
        } else {
            if (personaInfo != null) {
                if (personaInfo.name.equals("KNOX")) {
                    if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                        keyguardLayout.setBackgroundResource(R.drawable.knox_tablet_bg_b2c_portrait);
                    } else {
                        keyguardLayout.setBackgroundResource(R.drawable.knox_bg_b2c);
                    }
                } else {
                    if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                        keyguardLayout.setBackgroundResource(R.drawable.knox2_tablet_bg_b2c_portrait);
                    } else {
                        keyguardLayout.setBackgroundResource(R.drawable.knox2_bg_b2c);
                    }
                }
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d("KnoxKeygaurdUi", requestCode + " : " + resultCode);
        // A successful ResetPasswordActivity result unlocks, while a cancelled one leaves the user
        // on the lock screen.
        if ((requestCode == REQUEST_CODE_CONFIRM_CREDENTIALS) && (resultCode == RESULT_OK)) {
            enableLauncher();
        } else if ((requestCode == REQUEST_CODE_CONFIRM_CREDENTIALS) && (resultCode == RESULT_CANCELED)) {
            // cancelled reset: stay on the keyguard
        } else if (requestCode == 3) {
            // For request code 3, a cancel unlocks and RESULT_FIRST_USER acts like a back press.
            if (resultCode == RESULT_CANCELED) {
                enableLauncher();
            } else if (resultCode == RESULT_FIRST_USER) {
                onBackPressed();
            }
        } else if (((requestCode == REQUEST_CODE_KNOX_PASSWORD) || (requestCode == REQUEST_CODE_ENABLE_LAUNCHER))
                && (resultCode == RESULT_FIRST_USER)) {
            Log.d("KnoxKeygaurdUi", "onActivityResult: call enableLauncher after chooseLockPassword");
            if (isPasswordChangeRequested) {
                isPasswordChangeRequestPerformed = true;
            }
            if (onMultifactorAuthEnforced) {
                Settings.System.putIntForUser(getContentResolver(), FINGERPRINT_PLUS_MODE, 1,
                        UserHandle.myUserId());
            }
            enableLauncher();
        } else if (((requestCode == REQUEST_CODE_KNOX_PASSWORD) || (requestCode == REQUEST_CODE_ENABLE_LAUNCHER))
                && (resultCode == RESULT_CANCELED) && isPasswordChangeRequested && onPasswordChangeTimeout) {
            isPasswordChangeRequestPerformed = false;
            isPasswordChangeRequestPostponed = true;
            enableLauncher();
            Log.d("KnoxKeygaurdUi", "onActivityResult: call enableLauncher after pwd change postpone");
        } else if ((requestCode == REQUEST_CODE_FINGERPRINT_DISCLAIMER) && (resultCode == RESULT_OK)) {
            isMultifactorAuthEnforced = false;
            onMultifactorAuthEnforced = true;
            callChooseLockPassword();
        } else {
            // Every other combination, such as cancelling the chooser without a change timeout,
            // leaves the container for user 0 and closes.
            Log.d("KnoxKeygaurdUi", "onActivityResult: call switchPersona after chooseLockPassword");
            PersonaManager pm = (PersonaManager) mContext.getSystemService("persona");
            pm.switchPersona(PRIMARY_CONTAINER_ID);
            finish();
        }
    }

    /**
     * Flag 100 shows the warning text and flag 101 shows the reset-unlock text; any other value
     * shows nothing, and OK only dismisses.
     */
    public void showConfirmUnuseDialog(int flag) {
        if (flag == 100) {
            AlertDialog.Builder b = new AlertDialog.Builder(this);
            b.setTitle(R.string.Warning);
            b.setMessage(R.string.Warning_text);
            b.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            Dialog dia = b.create();
            dia.show();
        } else if (flag == 101) {
            AlertDialog.Builder b = new AlertDialog.Builder(this);
            b.setTitle(R.string.reset_unlock);
            b.setMessage(R.string.reset_unlock_text);
            b.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            Dialog dia = b.create();
            dia.show();
        }
    }

    @Override
    public void onBackPressed() {

        // In backup-password mode, back restores the fingerprint fragment and drops the references
        // to the password fragment's heading and checkbox; every other case leaves the container.
        if (onAlternativePassword) {
            Log.d("KnoxKeygaurdUi", "back pressed, go to alter pass");
            onAlternativePassword = false;
            heading1 = null;
            if (cbShow != null) {
                cbShow = null;
            }
            fragmentManager = getFragmentManager();
            fragmentTransaction = fragmentManager.beginTransaction();
            fingerFragment = new KeyguardFingerprintFragment();
            fragmentTransaction.replace(R.id.keyguard_frame, fingerFragment);
            fragmentTransaction.commit();
        } else if (isFingerPlus) {
            outOfContainer();
        } else {
            outOfContainer();
        }
    }

    @Override
    protected void onDestroy() {
        // Looks at up to 10 running tasks. If a task whose base activity is in the containeragent2
        // settings package appears, the loop stops and the process stays alive. Otherwise the
        // process is killed when the loop reaches the last task in the list, and the break check
        // runs first, so a settings task in last place still prevents the kill.
        ActivityManager a = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> list = a.getRunningTasks(10);
        for (ActivityManager.RunningTaskInfo r : list) {
            if (r == null)
                continue;
            if (r.baseActivity.toString().contains("com.sec.knox.containeragent2.ui.settings")) {
                break;
            }
            if (r.equals(list.get(list.size() - 1))) {
                android.os.Process.killProcess(android.os.Process.myPid());
            }
        }
        unregisterReceiver(userSwitchReceiver);
        super.onDestroy();
    }

    /**
     * lockType 2 is treated as PIN, and types 1 and 3 get the keyboard back after a failure.
     * resultCode -1 means no outcome was set, 0 success, 1 a wrong password and 2 empty input.
     */
    protected void verifyPasswordAndUnlock(int lockType) {
        String password = null;
        int resultCode = -1; // -1 no error
        // Once the stored count is already over the limit, the input is not checked at all, and
        // checkAttempts re-reads the count and enforces the policy.
        if (totalAttempts > MaxAttempts) {
            checkAttempts();
        } else {

            password = entry.getText().toString();

            if ((password != null) && (password.length() > 0)) {
                onInput = false;
                boolean isSuccess = false;
                // In backup-password mode the text is checked as the fingerprint backup password
                // rather than the normal lock password.
                if (onAlternativePassword) {
                    isSuccess = mLockPatternUtils.checkFingerprintPassword(password);
                } else {
                    isSuccess = mLockPatternUtils.checkPassword(password);
                }
                Log.d("KnoxKeygaurdUi", "testingflow verifyPasswordAndUnlock isSuccess= " + isSuccess
                        + " isChangeRequested= " + isPasswordChangeRequested + " lockType= " + lockType);
                // A correct password during a requested change is kept in mOldPassword for the
                // chooser, and only lock types 1 and 2 open it. resultCode stays -1 here, so
                // VerifyResult still runs and clears the entry without changing the heading.
                if (isSuccess && isPasswordChangeRequested) {
                    mOldPassword = null;
                    if (lockType == 1) {
                        mOldPassword = password;
                        callChooseLockPassword();
                    } else if (lockType == 2) {
                        mOldPassword = password;
                        callChooseLockPassword();
                    }
                } else if (isSuccess) {
                    resultCode = 0;
                    Log.d("KnoxKeygaurdUi", "verifyPasswordAndUnlock Success");
                    // In fingerprint-plus mode a correct backup password leads to the second
                    // factor, so the saved twoFactorLockType picks the PIN, password or pattern
                    // fragment instead of unlocking.
                    if (isFingerPlus) {
                        onAlternativePassword = false;
                        FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
                        if (twoFactorLockType == DevicePolicyManager.PASSWORD_QUALITY_NUMERIC) {
                            Log.d("KnoxKeygaurdUi", "2Fac PIN");
                            KeyguardPinFragment pinFragment = new KeyguardPinFragment();
                            fragmentTransaction.replace(R.id.keyguard_frame, pinFragment);
                            fragmentTransaction.commit();
                        } else {
                            if ((twoFactorLockType == DevicePolicyManager.PASSWORD_QUALITY_COMPLEX)
                                    || (twoFactorLockType == DevicePolicyManager.PASSWORD_QUALITY_ALPHANUMERIC)
                                    || (twoFactorLockType == DevicePolicyManager.PASSWORD_QUALITY_ALPHABETIC)) {
                                Log.d("KnoxKeygaurdUi", "2Fac password");
                                KeyguardPasswordFragment passwordFragment = new KeyguardPasswordFragment();
                                fragmentTransaction.replace(R.id.keyguard_frame, passwordFragment);
                                fragmentTransaction.commit();
                            } else {
                                Log.d("KnoxKeygaurdUi", "2Fac pattern");
                                KeyguardPatternFragment patternFragment = new KeyguardPatternFragment();
                                fragmentTransaction.replace(R.id.keyguard_frame, patternFragment);
                                fragmentTransaction.commit();
                            }
                        }
                    } else {
                        // Reporting success resets the device policy failure count before
                        // unlocking.
                        mDpm.reportSuccessfulPasswordAttempt(UserHandle.myUserId());
                        enableLauncher();
                    }
                } else {
                    // The failure is reported before checkAttempts so the count it reads already
                    // includes this attempt.
                    resultCode = 1;
                    Log.d("KnoxKeygaurdUi", "verifyPasswordAndUnlock Success");
                    mDpm.reportFailedPasswordAttempt(UserHandle.myUserId());
                    checkAttempts();
                }

            } else {
                resultCode = 2;
            }
            if (resultCode != 0) {
                VerifyResult(lockType, resultCode);
                if (lockType == 1 || lockType == 3) {
                    BringupSoftKeyboard();
                }
            }
        }
    }

    protected void enableLauncher() {
        // Releases the status bar restriction set in onStart.
        lockStatusBar(false);

        PersonaStateManager personaService = (PersonaStateManager) mPm.getPersonaService(
                "persona_state_manager");

        if (null != personaService) {
            try {
                // A performed change, a postponed change and a reset all post event 5, and a
                // performed change also clears the policy's change request; a plain unlock posts
                // event 3. A RemoteException skips the event, but the rest of the unlock still
                // runs.
                if (isPasswordChangeRequestPerformed) {
                    Log.d("KnoxKeygaurdUi", "enableLauncher(): enforce password clear");
                    personaService.postEvent(new PersonaEvent(5));
                    EnterpriseDeviceManager edm = (EnterpriseDeviceManager) mContext
                            .getSystemService("enterprise_policy");
                    PasswordPolicy passPolicy = edm.getPasswordPolicy();
                    if (passPolicy != null) {
                        passPolicy.setPwdChangeRequested(0);
                    }
                } else if (isPasswordChangeRequestPostponed) {
                    Log.d("KnoxKeygaurdUi", "enableLauncher(): postponed password change");
                    personaService.postEvent(new PersonaEvent(5));
                } else if (resetPassword) {
                    Log.d("KnoxKeygaurdUi", "enableLauncher(): reset password clear");
                    personaService.postEvent(new PersonaEvent(5));
                } else {
                    Log.d("KnoxKeygaurdUi", "enableLauncher(): unlock");
                    personaService.postEvent(new PersonaEvent(3));
                }
            } catch (RemoteException re) {
            }
        }
        /*
         * Enable all components which were disabled locally
         */
        PackageManager pm = getPackageManager();
        SharedPreferences sp = mContext.getSharedPreferences("DisabledHomeLaunchers", Context.MODE_PRIVATE);
        Map launcherLocalPrefs = sp.getAll();
        Log.d("KnoxKeygaurdUi", "Disabled launchers in local shared prefs = " + launcherLocalPrefs);

        Iterator<Map.Entry<String, String>> itr = launcherLocalPrefs.entrySet().iterator();

        while (itr.hasNext()) {
            Map.Entry<String, String> me = itr.next();
            Log.d("KnoxKeygaurdUi",
                    "Need to Enable this: Key:Value = " + me.getKey() + " : " + me.getValue().toString());
            ComponentName componentToEnable = new ComponentName(me.getKey(), me.getValue());
            try {
                pm.setComponentEnabledSetting(componentToEnable, PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                        PackageManager.DONT_KILL_APP);
            } catch (Exception e) {
                Log.w("KnoxKeygaurdUi", "Warning: Error in enabling this component : " + componentToEnable);
            }
        }

        // Disables this lock activity's own component; a failure is logged and the unlock
        // continues.
        ComponentName componentToDisable = new ComponentName(KEYGUARD_PACKAGE, KEYGUARD_CLASS);

        try {
            Log.i("KnoxKeygaurdUi", "Disabling keyguard component.. ");
            pm.setComponentEnabledSetting(componentToDisable, PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                    PackageManager.DONT_KILL_APP);
        } catch (Exception e) {
            Log.e("KnoxKeygaurdUi", "EXCEPTION disabling keyguard component..");
            e.printStackTrace();
        }

        // The broadcast goes to the current foreground user and carries this container's user id,
        // so listeners can tell which container was unlocked.
        Intent unlocked = new Intent(ACTION_CONTAINER_UNLOCKED);
        unlocked.putExtra("isUnlocked", true);
        unlocked.putExtra(Intent.EXTRA_USER_HANDLE, UserHandle.myUserId());
        sendBroadcastAsUser(unlocked, UserHandle.CURRENT);
        // The preferred home is set and any pending launch is replayed before finish closes the
        // lock screen.
        setDefaultLauncher();
        handleLaunchIntent();
        finish();
    }

    /**
     * The activity's own intent may carry a "launchIntent" extra. "resumeRunningTask" brings its
     * taskId to the front, with -1 meaning missing. "launchContentIntent" sends the enclosed
     * PendingIntent. Any other action is started directly, but only after the URI grant flags are
     * cleared and only if it resolves to an exported activity.
     */
    private void handleLaunchIntent() {
        Intent myIntent = getIntent();
        Bundle bundle = myIntent.getExtras();
        Log.d("KnoxKeygaurdUi", "itnent action is: " + myIntent.getAction());
        if (bundle != null) {
            Intent launchIntent = (Intent) bundle.getParcelable("launchIntent");
            if (launchIntent != null) {
                if ("resumeRunningTask".equals(launchIntent.getAction())) {
                    Bundle extras = launchIntent.getExtras();
                    if (extras != null) {
                        int taskId = extras.getInt("taskId", -1);
                        if (taskId != -1) {
                            try {
                                Log.d("KnoxKeygaurdUi", "moving task " + taskId + " to front");
                                ((ActivityManager) getSystemService(Context.ACTIVITY_SERVICE)).moveTaskToFront(taskId, 0, null);
                            } catch (RuntimeException e) {
                                Log.e("KnoxKeygaurdUi", " caught remote exception when moving task " + taskId
                                        + " to front", e);
                            }
                        } else {
                            Log.e("KnoxKeygaurdUi", "invalid task id");
                        }
                    } else {
                        Log.e("KnoxKeygaurdUi", "trying to resume running task without valid task id");
                    }
                } else if ("launchContentIntent".equals(launchIntent.getAction())) {
                    Log.d("KnoxKeygaurdUi", "launch pending content intent");
                    Bundle extras = launchIntent.getExtras();
                    if (extras != null) {
                        PendingIntent pendingIntent = (PendingIntent) extras
                                .getParcelable("pendingIntent");
                        if (pendingIntent != null) {
                            try {
                                Log.d("KnoxKeygaurdUi", "sending pending intent " + pendingIntent);
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                Log.e("KnoxKeygaurdUi", " got canceled in lock activity", e);
                            }
                        }
                    }
                } else {
                    Log.d("KnoxKeygaurdUi", "launch shortcut intent after keyguard dismissal");
                    // Clearing the read, write and persistable grant flags means the relaunch
                    // cannot pass URI permissions on to the target.
                    launchIntent.setFlags(launchIntent.getFlags()
                            & ~(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                                    | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION));
                    if (isExportedActivity(launchIntent)) {
                        startActivity(launchIntent);
                    } else {
                        Log.e("KnoxKeygaurdUi", "launch intent does not resolve to an exported activity");
                    }
                }
            }
        }
    }

    /**
     * Resolves with MATCH_DEFAULT_ONLY and returns false when nothing resolves, so only an
     * exported match lets handleLaunchIntent start the intent.
     */
    private boolean isExportedActivity(Intent intent) {
        ResolveInfo ri = getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
        if (ri == null || ri.activityInfo == null) {
            return false;
        }
        ActivityInfo ai = ri.activityInfo;
        return ai.exported;
    }

    /**
     * Sets the default home launcher on the container
     */
    public void setDefaultLauncher() {

        // homeDef is the class name of the current home. If resolution lands in the "android"
        // package, where the platform's chooser lives, the method returns without adding any
        // preference.
        String homeDef = null;
        /*
         * Get default home launcher
         */
        final Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        final ResolveInfo resolveInfo = getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
        if (resolveInfo != null && resolveInfo.activityInfo != null) {
            homeDef = resolveInfo.activityInfo.name;
            if (resolveInfo.activityInfo.packageName.equals("android")) {
                return;
            }
        } else {
            // When no home resolves at all, a fixed launcher component is force-enabled and its
            // class name becomes the target.
            Log.d("KnoxKeygaurdUi",
                    "Either resolveInfo or resolveInfo.activityInfo is null, hence enabling and setting default launcher");

            ComponentName defaultLauncher = new ComponentName("com.sec.android.app.launcher",
                    "com.android.launcher2.Launcher");
            /*
             * Forcefully enable the default launcher
             */
            try {
                PackageManager pm = getPackageManager();
                Log.i("KnoxKeygaurdUi", "Enabling default launcher activity");
                pm.setComponentEnabledSetting(defaultLauncher, PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                        PackageManager.DONT_KILL_APP);
            } catch (Exception e) {
                Log.e("KnoxKeygaurdUi", "Exception enabling launcher activity = " + e);
                e.printStackTrace();
            }
            homeDef = "com.android.launcher2.Launcher";
        }

        /*
         * Collect all home launchers
         */
        Intent homeIntent = new Intent();
        homeIntent.setAction(Intent.ACTION_MAIN);
        homeIntent.addCategory(Intent.CATEGORY_HOME);
        PackageManager pm = getPackageManager();

        List<ResolveInfo> resolveList = pm.queryIntentActivities(homeIntent,
                PackageManager.MATCH_DEFAULT_ONLY | PackageManager.GET_RESOLVED_FILTER);
        List<ComponentName> list = new ArrayList<ComponentName>();
        ComponentName cn = null;
        int match = 0x0;

        for (ResolveInfo r : resolveList) {
            Log.d("KnoxKeygaurdUi", "r = " + r);
            Log.d("KnoxKeygaurdUi", "priority = " + r.priority);
            Log.d("KnoxKeygaurdUi", "activity name = " + r.activityInfo.name);
            // Only home filters with priority 0 or lower join the candidate set. The one whose
            // class name contains homeDef becomes preferred and supplies the match value; if
            // several match, the last one wins.
            if (r.priority <= 0) {
                ComponentName component = new ComponentName(r.activityInfo.packageName, r.activityInfo.name);
                list.add(component);
                if (r.activityInfo.name.contains(homeDef)) {
                    match = r.match;
                    cn = component;
                }
            }

        }

        // When no candidate matched, no preferred activity is written.
        if (cn != null) {
            Log.d("KnoxKeygaurdUi", "Default home is " + cn);
            IntentFilter dhFilter = new IntentFilter();
            dhFilter.addAction(Intent.ACTION_MAIN);
            dhFilter.addCategory(Intent.CATEGORY_HOME);
            dhFilter.addCategory(Intent.CATEGORY_DEFAULT);
            // Every candidate is passed to addPreferredActivity, with cn as the chosen default
            // among them.
            ComponentName[] activities = new ComponentName[list.size()];
            for (int i = 0; i < list.size(); i++) {
                activities[i] = list.get(i);
            }
            pm.addPreferredActivity(dhFilter, match, activities, cn);
        }
    }

    /**
     * With no DevicePolicyManager nothing is read, and the static minimums keep whatever values an
     * earlier call set.
     */
    protected void setPasswordPolicy() {
        int userId = UserHandle.myUserId();
        if (mDpm != null) {
            int quality = mDpm.getPasswordQuality(null, userId);
            EnterpriseDeviceManager edm = (EnterpriseDeviceManager) mContext
                    .getSystemService("enterprise_policy");
            // The result of this call is not used; the failure count that is used is read at the
            // end.
            edm.getCurrentFailedPasswordAttempts();

            PasswordPolicy passPolicy = edm.getPasswordPolicy();
            mPwdPolicy = passPolicy;
            BasePasswordPolicy basePasswordPolicy = edm.getBasePasswordPolicy();
            mPasswordMinLength = mDpm.getPasswordMinimumLength(null, userId);
            // Any change timeout above zero lets a cancelled chooser postpone a requested change,
            // as handled in onActivityResult.
            onPasswordChangeTimeout = (passPolicy.getPasswordChangeTimeout() > 0 ? true : false);

            // Every letter-based quality requires at least one letter. Complex quality also raises
            // the totals: with policy minimums all 0 and length 2, symbols become 1, numeric 1,
            // non-letter 2, letters 1, and the minimum length 3.
            if ((quality == DevicePolicyManager.PASSWORD_QUALITY_COMPLEX)
                    || (quality == DevicePolicyManager.PASSWORD_QUALITY_ALPHANUMERIC)
                    || (quality == DevicePolicyManager.PASSWORD_QUALITY_ALPHABETIC)) {
                mPasswordMinSymbols = mDpm.getPasswordMinimumSymbols(null, userId);
                mPasswordMinNumeric = mDpm.getPasswordMinimumNumeric(null, userId);
                mPasswordMinUpperCase = mDpm.getPasswordMinimumUpperCase(null, userId);
                mPasswordMinLowerCase = mDpm.getPasswordMinimumLowerCase(null, userId);
                mPasswordMinNonLetter = mDpm.getPasswordMinimumNonLetter(null, userId);
                mPasswordMinLetters = Math.max(mDpm.getPasswordMinimumLetters(null, userId), 1);

                if (quality == DevicePolicyManager.PASSWORD_QUALITY_COMPLEX) {
                    mPasswordMinSymbols = Math.max(mPasswordMinSymbols, 1);
                    mPasswordMinNumeric = Math.max(mPasswordMinNumeric, 1);

                    if (mPasswordMinSymbols + mPasswordMinNumeric > mPasswordMinNonLetter) {
                        mPasswordMinNonLetter = mPasswordMinSymbols + mPasswordMinNumeric;
                    }
                    if (mPasswordMinNonLetter + mPasswordMinLetters > mPasswordMinLength) {
                        mPasswordMinLength = mPasswordMinNonLetter + mPasswordMinLetters;
                    }
                } else if (quality == DevicePolicyManager.PASSWORD_QUALITY_ALPHANUMERIC) {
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

            mPasswordMaxLength = mDpm.getPasswordMaximumLength(quality);
            // The PIN minimum is read fresh from the device policy, so it does not include the
            // complex-quality increase applied above.
            mPinMinLength = mDpm.getPasswordMinimumLength(null, userId);
            mPasswordMinCharChangeLength = passPolicy.getMinimumCharacterChangeLength();
            if (passPolicy.getRequiredPwdPatternRestrictions(true) != null) {
                hasPwdPatternRestriction = true;
            }
            maximumFailedPasswordsForDisable = passPolicy.getMaximumFailedPasswordsForDeviceDisable();
            maximumFailedPasswordsForWipe = basePasswordPolicy.getMaximumFailedPasswordsForWipe(null);
            KnoxLog.i("KnoxKeygaurdUi", "maximumFailedPasswordsForWipe1 :" + maximumFailedPasswordsForWipe
                    + "maximumFailedPasswordsForDisable1 :" + maximumFailedPasswordsForDisable);
            // A user-managed configuration always uses the wipe limit. Otherwise: with neither
            // limit set, 10 attempts and admin lock (1002); with only one limit set, that limit
            // and its action; with both set, the smaller wins, and a tie picks wipe. For example,
            // wipe 8 and disable 5 give MaxAttempts 5 and lockPolicy 1001.
            if ((typeObj != null) && typeObj.isUserManaged()) {
                MaxAttempts = maximumFailedPasswordsForWipe;
                lockPolicy = 1000;
            } else {
                if ((maximumFailedPasswordsForWipe <= 0) && (maximumFailedPasswordsForDisable <= 0)) {
                    MaxAttempts = 10;
                    lockPolicy = 1002;
                } else if (maximumFailedPasswordsForWipe <= 0) {
                    MaxAttempts = maximumFailedPasswordsForDisable;
                    lockPolicy = 1001;
                } else if (maximumFailedPasswordsForDisable <= 0) {
                    MaxAttempts = maximumFailedPasswordsForWipe;
                    lockPolicy = 1000;
                } else if (maximumFailedPasswordsForWipe <= maximumFailedPasswordsForDisable) {
                    MaxAttempts = maximumFailedPasswordsForWipe;
                    lockPolicy = 1000;
                } else {
                    MaxAttempts = maximumFailedPasswordsForDisable;
                    lockPolicy = 1001;
                }
            }
            bIsPasswordVisibility = passPolicy.isPasswordVisibilityEnabled();
            // Loading the stored count means restarting the activity does not reset the attempts
            // already used.
            totalAttempts = mDpm.getCurrentFailedPasswordAttempts();
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d("KnoxKeygaurdUi", "onResume");
        // The state is checked again on every resume, so a container whose state has become 0
        // while this screen was in the background unlocks without input.
        if (mPm != null) {
            int state = mPm.getPersonaState(UserHandle.myUserId());
            Log.d("KnoxKeygaurdUi", "onResume containeragent2 state: " + state);
            if (state == 0) {
                enableLauncher();
            }
        }

    }

    @Override
    protected void onStart() {
        super.onStart();
        Log.d("KnoxKeygaurdUi", "onStart()");
        // While the lock screen is visible the status bar is restricted and ADB is switched off;
        // onStop puts the saved ADB value back.
        lockStatusBar(true);
        // Disable adb
        mSavedAdbState = android.provider.Settings.Secure.getInt(mContext.getContentResolver(),
                android.provider.Settings.Global.ADB_ENABLED, 1);
        // Only a nonzero saved value causes a write, so if ADB was already off nothing changes and
        // onStop writes nothing either.
        if (mSavedAdbState != 0) {
            // disable adb
            android.provider.Settings.Secure.putInt(mContext.getContentResolver(),
                    android.provider.Settings.Global.ADB_ENABLED, 0);
            Log.d("KnoxKeygaurdUi", "disable adb ");
        }
    }

    @Override
    protected void onStop() {
        Log.d("KnoxKeygaurdUi", "onStop()");
        // restore the previous adb state
        if (mSavedAdbState != 0) {
            android.provider.Settings.Secure.putInt(mContext.getContentResolver(),
                    android.provider.Settings.Global.ADB_ENABLED, mSavedAdbState);
            Log.i("KnoxKeygaurdUi", "restore adb state to " + mSavedAdbState);
        }
        super.onStop();
    }

    @Override
    protected void onPause() {
        Log.d("KnoxKeygaurdUi", "onPause");
        super.onPause();
    }

    protected void BringupSoftKeyboard() {
        // Focus is requested now and again 100 ms later, when the implicit request to show the
        // keyboard is also made on the view's queue.
        entry.requestFocus();
        entry.postDelayed(new Runnable() {
            public void run() {
                entry.requestFocus();
                imm.showSoftInput(entry, InputMethodManager.SHOW_IMPLICIT);
            }
        }, 100);
    }

    // handling failure result
    private void VerifyResult(int lockType, int error) {
        // The entry is always cleared; only a wrong password (error 1) changes the heading, to the
        // PIN message for lockType 2 and the password message otherwise.
        entry.setText("");

        if ((heading1 != null) && (error == 1)) {
            if (lockType == 2) {
                heading1.setText(R.string.incorrect_pin);
            } else {
                heading1.setText(R.string.incorrect_pwd);
            }
        }
    }

    protected void ShowDialog(String title, String text) {
        // The dialog's only button is a neutral OK that closes it.
        AlertDialog dialog = new AlertDialog.Builder(mContext, AlertDialog.THEME_DEVICE_DEFAULT_DARK).setTitle(title)
                .setMessage(text).setNeutralButton("OK", null).create();

        // mContext holds the application context, not an Activity, so the dialog gets the keyguard
        // dialog window type.
        if (!(mContext instanceof Activity)) {
            dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_KEYGUARD_DIALOG);
        }
        dialog.show();
    }

    protected void lockStatusBar(boolean lock) {
        // The status bar manager is looked up once and cached; if the lookup fails, only a warning
        // is logged.
        if (mStatusBarManager == null) {
            mStatusBarManager = (StatusBarManager) mContext.getSystemService(Context.STATUS_BAR_SERVICE);
        }

        if (mStatusBarManager == null) {
            Log.w("KnoxKeygaurdUi", "Cloud not get status bar manager");
        } else {
            // Locking disables pull-down expansion and the recents button, and unlocking passes
            // DISABLE_NONE to lift both.
            int flags = StatusBarManager.DISABLE_NONE;
            if (lock) {
                flags = StatusBarManager.DISABLE_EXPAND | StatusBarManager.DISABLE_RECENT;
            }

            // only disable when it is in keyguard view.
            if (!(mContext instanceof Activity)) {
                mStatusBarManager.disable(flags);
            }
        }
    }

    /**
     * Any value of 1 or more from the policy counts as a request; a missing policy means no
     * request.
     */
    private boolean isChangeRequested() {
        EnterpriseDeviceManager edm = (EnterpriseDeviceManager) mContext
                .getSystemService("enterprise_policy");
        PasswordPolicy passPolicy = edm.getPasswordPolicy();
        boolean result = false;
        if (passPolicy != null) {
            int isRequested = passPolicy.isChangeRequested();
            Log.d("KnoxKeygaurdUi", "passPolicy.isChangeRequested() = " + isRequested);
            result = isRequested >= 1;
        }
        return result;
    }

    protected void checkAttempts() {
        // The count is re-read from the device policy so this check uses the stored total rather
        // than a value cached before the last report.
        totalAttempts = mDpm.getCurrentFailedPasswordAttempts();
        // At the limit the stored count is reset by reporting a success, and then the policy
        // action runs. Removal errors are only logged, and the activity finishes either way.
        if (totalAttempts >= MaxAttempts) {
            Log.e("KnoxKeygaurdUi", " resetting to 0 in checkAttempts");
            mDpm.reportSuccessfulPasswordAttempt(UserHandle.myUserId());
            if (lockPolicy == 1000) {
                Log.d("KnoxKeygaurdUi",
                        "checkAttempts(): failedPasswordAttempts max than maximumFailedPasswordsForWipe!!: WIPING(Removing container)");
                try {
                    Log.d("KnoxKeygaurdUi", " remove container: " + UserHandle.myUserId());
                    int err = KnoxContainerManager.removeContainer(UserHandle.myUserId());

                    if (err != 0) {
                        switch (err) {
                        case -1014:
                            Log.d("KnoxKeygaurdUi", "ERROR_INTERNAL_ERROR");
                            break;
                        case -1202:
                            Log.d("KnoxKeygaurdUi", "ERROR_DOES_NOT_EXIST");
                            break;
                        case -1203:
                            Log.d("KnoxKeygaurdUi", "ERROR_NOT_CONTAINER_OWNER");
                            break;
                        default:
                            Log.d("KnoxKeygaurdUi", "UNKNOWN ERROR");
                            break;
                        }
                    }
                } catch (SecurityException se) {
                    Log.e("KnoxKeygaurdUi", "Exception when remove container");
                    se.printStackTrace();
                }
            } else if (lockPolicy == 1001) {
                Log.d("KnoxKeygaurdUi",
                        "checkAttempts(): failedPasswordAttempts max than maximumFailedPasswordsForDisable!!: DISABLING container");
                mPm.adminLockPersona(UserHandle.myUserId(), null);
            } else if (lockPolicy == 1002) {
                Log.d("KnoxKeygaurdUi",
                        "checkAttempts(): failedPasswordAttempts is more than 10 and no policy set Container will get locked. And only admin can remove the lock");
                mPm.adminLockPersona(UserHandle.myUserId(), null);
            }
            Log.e("KnoxKeygaurdUi", " resetting to 0 in checkAttempts calling FINISH");
            finish();
        } else if (totalAttempts == (MaxAttempts - 1)) {
            ShowDialog(null, String.format(getResources().getString(R.string.incorrect_dialog_1), MaxAttempts));
        } else if ((MaxAttempts - totalAttempts) < 5) {
            ShowDialog(null, String.format(getResources().getString(R.string.incorrect_dialog_2), MaxAttempts,
                    (MaxAttempts - totalAttempts)));
        }
    }

    /**
     * Lands here from back, a user switch or the state receiver.
     */
    protected void outOfContainer() {
        // Any pending launch waits for an unlock; leaving only switches to user 0 and closes.
        PersonaManager pm = (PersonaManager) mContext.getSystemService("persona");
        pm.switchPersona(PRIMARY_CONTAINER_ID);
        finish();
    }

    protected void callChooseLockPassword() {
        // The chooser gets the higher of the active and requested quality, so a NUMERIC lock with
        // ALPHABETIC requested opens an ALPHABETIC chooser; without LockPatternUtils it defaults
        // to NUMERIC.
        int quality = DevicePolicyManager.PASSWORD_QUALITY_NUMERIC;
        if (mLockPatternUtils != null) {
            int currentQuality = mLockPatternUtils.getActivePasswordQuality();
            int requested = mLockPatternUtils.getRequestedPasswordQuality();
            if (currentQuality >= requested) {
                quality = currentQuality;
            } else {
                quality = requested;
            }
        }

        // With multifactor enforced and no fingers enrolled, the enrolment screen opens only if
        // notifyEnrollBegin returns true; otherwise nothing opens. With fingers enrolled, the
        // flags are swapped and the method calls itself once, and since the flag is now clear, the
        // second call goes to the chooser.
        if (isMultifactorAuthEnforced) {
            if (mFPM.getEnrolledFingers() == 0) {
                boolean result = mFPM.notifyEnrollBegin();
                if (result) {
                    Intent intent = new Intent();
                    intent.setClassName("com.android.settings",
                            "com.android.settings.fingerprint.FingerprintDisclaimer");
                    intent.putExtra("fingerIndex", 1);
                    intent.putExtra("previousStage", "ChooseLockGeneric");
                    intent.putExtra("confirm_credentials", false);
                    intent.putExtra("is_knox", true);
                    intent.putExtra("skip_change_lock_type", true);
                    startActivityForResult(intent, REQUEST_CODE_FINGERPRINT_DISCLAIMER);
                }
            } else {
                Toast.makeText(this, getResources().getString(R.string.fingerprint_registered), Toast.LENGTH_SHORT)
                        .show();
                isMultifactorAuthEnforced = false;
                onMultifactorAuthEnforced = true;
                callChooseLockPassword();
            }
        } else {
            // The pattern chooser is used only when a pattern reset is pending and the chosen
            // quality is still SOMETHING; its result comes back as ENABLE_LAUNCHER.
            if (resetPattern && (quality == DevicePolicyManager.PASSWORD_QUALITY_SOMETHING)) {
                Intent intent = new Intent();
                intent.setClassName("com.android.settings", "com.android.settings.ChooseLockPattern");
                intent.putExtra("key_lock_method", "pattern");
                intent.putExtra("confirm_credentials", false);
                startActivityForResult(intent, REQUEST_CODE_ENABLE_LAUNCHER);
            } else {
                // A fingerprint reset forces complex quality, so the new backup is a complex
                // password.
                if (resetFinger) {
                    quality = DevicePolicyManager.PASSWORD_QUALITY_COMPLEX;
                }
                Intent intent = new Intent();
                intent.setClassName("com.android.settings", "com.android.settings.ChooseLockPassword");
                intent.putExtra("lockscreen.password_type", quality);
                // The policy is re-read before the extras are built so the forwarded minimums are
                // current; only complex quality forwards them.
                setPasswordPolicy();
                if (quality == DevicePolicyManager.PASSWORD_QUALITY_COMPLEX) {
                    intent.putExtra("lockscreen.password_min_nonletter", mPasswordMinNonLetter);
                    intent.putExtra("lockscreen.password_min", mPasswordMinLength);
                    intent.putExtra("lockscreen.password_min_symbols", mPasswordMinSymbols);
                    intent.putExtra("lockscreen.password_min_numeric", mPasswordMinNumeric);
                    intent.putExtra("lockscreen.password_min_letters", mPasswordMinLetters);
                }
                intent.putExtra("confirm_credentials", false);
                // The old password is added only when verifyPasswordAndUnlock stored one during a
                // requested change.
                if (mOldPassword != null) {
                    intent.putExtra("lockscreen.password_old", mOldPassword);
                }
                Log.d("KnoxKeygaurdUi", "call ChooseLockPassword with quality: " + quality);
                startActivityForResult(intent, REQUEST_CODE_KNOX_PASSWORD);
            }
        }
    }

    /**
     * Synchronized, so concurrent first calls query the package manager once and later calls
     * return the cached answer.
     */
    private static synchronized boolean hasFingerprintFeature(Context context) {
        if (mFeatureChecked) {
            return mFeatureEnabled;
        }
        mFeatureEnabled = context.getPackageManager()
                .hasSystemFeature("com.sec.feature.fingerprint_manager_service");
        mFeatureChecked = true;
        return mFeatureEnabled;
    }

    ISAccountCallback mCallback = new ISAccountCallback.Stub() {
        @Override
        public void sAccountCallback(final boolean data) throws RemoteException {
            // True opens ResetPassword for confirmation; false shows the warning dialog (flag
            // 100). The bridge calls back on a binder thread, so both run on the UI thread.
            runOnUiThread(new Runnable() { public void run() {
            if (data) {
                // The result returns as CONFIRM_CREDENTIALS, where OK unlocks and cancel keeps the
                // lock screen.
                Intent i = new Intent(LockActivity.this, ResetPasswordActivity.class);
                startActivityForResult(i, REQUEST_CODE_CONFIRM_CREDENTIALS);
            } else {
                showConfirmUnuseDialog(100);
            }
            } });
        }
    };

    protected ServiceConnection bridgeServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName className) {
            Log.d("KnoxKeygaurdUi", "onServiceDisconnected");
            bridgeService = null;
        }

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            Log.d("KnoxKeygaurdUi", "onServiceConnected");
            bridgeService = IBridgeService.Stub.asInterface(service);
            try {
                bridgeService.checkSAccount(saccount, mCallback);
            } catch (RemoteException rex) {
                Log.d("KnoxKeygaurdUi", rex.toString());
            }
            unbindService(bridgeServiceConnection);
        }
    };
}
