/*
 * Runs the fingerprint step of a container lock screen hosted by LockActivity: it registers a
 * fingerprint client when its view is created, starts identification on resume, and cancels it on
 * pause and destroy. Fingerprint events arrive on a binder callback and are forwarded to a
 * Handler, with the event id as the message code, so handleMessage makes every state change on the
 * thread that created the view. The outcome of each capture is acted on only once both the
 * identify result and the scanning animation have finished, whichever of the two comes last. A
 * pass plays the success animation and then either swaps in a second-factor PIN, password or
 * pattern fragment, or reports success and enables the launcher. A failure reports a failed
 * attempt, updates the remaining-attempts text, and at the limit calls adminLockPersona and
 * finishes the activity.
 */
package com.sec.knox.containeragent2.ui.keyguard;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PersonaManager;
import android.os.RemoteException;
import android.os.UserHandle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.samsung.android.fingerprint.FingerprintEvent;
import com.samsung.android.fingerprint.FingerprintManager;
import com.samsung.android.fingerprint.IFingerprintClient;
import com.sec.enterprise.knox.container.KnoxContainerManager;
import com.sec.knox.containeragent2.R;

public class KeyguardFingerprintFragment extends Fragment implements Handler.Callback {

    /**
     * Status codes passed to SPassAnimationView's start and stop calls and handed back to
     * onAnimationEnd, which branches on them, so each value must stay distinct.
     */
    private final int IDLE_STATUS = 1;
    private final int SCANNING_STATUS = 2;
    private final int FAILED_STATUS = 3;
    private final int PASSED_STATUS = 4;
    private final int WAITING_STATUS = 5;
    private final int SUCCEED_STATUS = 6;

    /**
     * Own message codes that share handleMessage's switch with fingerprint event ids (11, 12, 13,
     * 14, 1013), so they must not collide with those ids. This class posts MSG_UNLOCK and
     * MSG_IDENTIFY.
     */
    private final int MSG_UNLOCK = 1112;
    private final int MSG_CANCEL = 1113;
    private final int MSG_REPORT_FAILED_ATTEMPT = 1114;
    private final int MSG_POKE_WAKELOCK = 1115;
    private final int MSG_READY = 1116;
    private final int MSG_IDENTIFY = 1117;

    /**
     * Most recent event taken from a message; setErrorCaseText reads its eventStatus, and
     * startFailedAnimation sets error text only once it is non-null.
     */
    private FingerprintEvent event = null;

    private SPassAnimationView mAnimationView;

    /**
     * Called on a binder thread. It posts each event to mHandler with eventId as msg.what and the
     * event as obj, so mHandler must exist before registerClient runs. A null event is only
     * logged.
     */
    private IFingerprintClient mFingerprintClient = new IFingerprintClient.Stub() {
        @Override
        public void onFingerprintEvent(FingerprintEvent event) throws RemoteException {
            if (event != null) {
                mHandler.sendMessage(Message.obtain(mHandler, event.eventId, event));
            } else {
                Log.e("KnoxKeygaurdUi", "Invalid event");
            }
        }
    };

    private FingerprintManager mFm;
    private IBinder mToken;
    private LockActivity mLockActivity=null;
    private Handler mHandler;

    /**
     * Per-capture flags. Event 12 resets them, and the result events 13 and 14 set them.
     * mIsIdentifyFinished and mIsScanningAnimationFinished pair up so that whichever side finishes
     * second starts the pass or fail animation.
     */
    private boolean mIsCaptured;
    private boolean mIsPassed;
    private boolean mIsScanningAnimationFinished;
    private boolean mIsIdentifyFinished;
    /**
     * Image quality code: reset to 0 at each capture start, updated by event 14 and by a denial
     * with status 12, then used by setErrorCaseText to pick the feedback text and icon.
     */
    private int mImageQuality;

    private TextView mIdentifyText = null;
    private ImageView knoxStep1;
    private ImageView knoxStep2;
    private TextView mStatusText = null;
    private ImageView mStatusImage = null;
    private TextView attemptOfFinger = null;

    /**
     * Runs when an animation ends, with the status it was started with. The scanning case is where
     * the identify result is joined with the end of the animation.
     */
    private SPassAnimationView.SPassAnimationListener mListener = new SPassAnimationView.SPassAnimationListener() {
        @Override
        public void onAnimationEnd(int status) {
            switch (status) {

                case IDLE_STATUS:

                    break;

                case SCANNING_STATUS:

                    mIsScanningAnimationFinished = true;

                    // If the identify result has not arrived yet, nothing more happens here. Case
                    // 13 or 14 then sees mIsScanningAnimationFinished set and starts the outcome
                    // animation itself.
                    if (mIsIdentifyFinished) {
                        if (mIsPassed) {
                            startSucceedAnimation();
                            // In single-factor mode, success is reported as soon as the success
                            // animation starts.
                            if (!mLockActivity.isFingerPlus) {
                                mLockActivity.mDpm.reportSuccessfulPasswordAttempt(UserHandle.myUserId());
                            }

                        } else {
                            // Identification is cancelled before the failed animation, then
                            // requested again so the next touch is captured.
                            stopIdentify();
                            startFailedAnimation();
                            startIdentify();
                        }
                    }
                    break;

                case FAILED_STATUS:

                    // Once the failed animation ends, the screen goes back to idle and
                    // identification is re-armed.
                    stopIdentify();
                    startIdleAnimation(true);
                    startIdentify();
                    break;

                case PASSED_STATUS:


                    break;

                case SUCCEED_STATUS:

                    // The unlock runs 100 ms later through the handler, not inside the animation
                    // callback.
                    Message msg = mHandler.obtainMessage(MSG_UNLOCK);
                    mHandler.sendMessageDelayed(msg, 100);
                    break;
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View myView = inflater.inflate(R.layout.keyguard_fingerprint_fragment_view, container, false);
        mLockActivity=(LockActivity)getActivity();
        // These step indicators are looked up in the activity's layout, not in myView.
        // Fingerprint-plus mode shows step 1, and single-factor mode hides both.
        knoxStep1 = (ImageView) getActivity().findViewById(R.id.knoxStep1);
        knoxStep2 = (ImageView) getActivity().findViewById(R.id.knoxStep2);

        if(((LockActivity)getActivity()).isFingerPlus){
            knoxStep1.setVisibility(View.VISIBLE);
            knoxStep2.setVisibility(View.GONE);
        }
        else{
            knoxStep1.setVisibility(View.GONE);
            knoxStep2.setVisibility(View.GONE);
        }

        // heading2 is stored on the activity, so LockActivity and this fragment share the same
        // view reference.
        mLockActivity.heading2 = (TextView) myView.findViewById(R.id.heading2);
        mIdentifyText = (TextView) myView.findViewById(R.id.identifyText);
        mStatusText = (TextView) myView.findViewById(R.id.statusText);
        mStatusImage = (ImageView) myView.findViewById(R.id.statusImage);
        attemptOfFinger = (TextView) myView.findViewById(R.id.attempt_of_finger);
        mAnimationView = (SPassAnimationView) myView.findViewById(R.id.fingerAnimation);
        mAnimationView.setSPassAnimationListener(mListener);
        // Must be assigned before registerClient at the end of this method, because the binder
        // callback posts to mHandler.
        mHandler = new Handler(this);

        mLockActivity.mPm = (PersonaManager)getActivity().getSystemService("persona");
        // For a user-managed configuration, a non-empty account makes heading2 bind the bridge
        // service through the activity's bridgeServiceConnection, and an empty account blanks the
        // heading. Other configurations make heading2 open confirm dialog 101.
        if(KnoxContainerManager.getConfigurationType(UserHandle.myUserId()).isUserManaged()){
            mLockActivity.saccount = mLockActivity.mPm.getPersonaSamsungAccount(getActivity().getUserId());
            if(mLockActivity.heading2 != null){
                if(!mLockActivity.saccount.equals("")) {
                    mLockActivity.heading2.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent i = new Intent();
                            i.setAction("com.samsung.knox.bridgeservice");
                            i.setPackage("com.sec.knox.bridge");
                            getActivity().bindService(i, mLockActivity.bridgeServiceConnection, Context.BIND_AUTO_CREATE);
                        }
                    });
                }

                else{
                    mLockActivity.heading2.setText("");
                }
            }
        }
        else{
            if(mLockActivity.heading2 != null){
                mLockActivity.heading2.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mLockActivity.showConfirmUnuseDialog(101);
                    }
                });
            }
        }

        // The client is registered once per view creation and unregistered in onDestroy or on the
        // lockout and not-recognized paths.
        registerClient();

        return myView;
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d("KnoxKeygaurdUi", "onresume start");
        // The order is status bar lock, then idle animation, then identify.
        // startIdleAnimation(true) also calls startIdentify if a previous capture left mIsCaptured
        // true.
        mLockActivity.lockStatusBar(true);

        startIdleAnimation(true);

        startIdentify();

        Log.d("KnoxKeygaurdUi", "onresume finish");
    }

    @Override
    public void onPause() {
        // Cancelling identification here stops events from being processed while the fragment is
        // in the background, and the idle animation is stopped with it.
        super.onPause();
        stopIdentify();
        if (mAnimationView != null) mAnimationView.stopAnimation(IDLE_STATUS);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Identification is cancelled before the client is unregistered, because cancel needs the
        // token that unregisterClient clears.
        stopIdentify();
        unregisterClient();
    }

    /**
     * Returns true only when the manager exists and registerClient hands back a non-null token,
     * which later identify and cancel calls use.
     */
    private boolean registerClient() {
        boolean ret = false;
        Log.d("KnoxKeygaurdUi", "registerClient started");

        mFm = FingerprintManager.getInstance(getActivity(), 2);
        if (mFm != null) {
            FingerprintManager.FingerprintClientSpecBuilder clientSpecBuilder = new FingerprintManager.FingerprintClientSpecBuilder("system");

            mToken = mFm.registerClient(mFingerprintClient, clientSpecBuilder.build());

            Log.d("KnoxKeygaurdUi", "registerClient ended");

            if (mToken != null) {
                ret = true;
            }
        }
        return ret;
    }

    private void unregisterClient() {
        // Clearing mToken makes a second call a no-op, which matters because the not-recognized
        // and lockout paths unregister before onDestroy runs.
        if (mFm != null && mToken != null) {
            mFm.unregisterClient(mToken);
            mToken = null;
        }
        Log.d("KnoxKeygaurdUi", "client UnRegistered");
    }

    private void startIdentify() {
        Log.d("KnoxKeygaurdUi", "begin startidentify");
        // A non-zero return from identify is only logged, and no retry is scheduled here.
        if (mFm.identify(mToken, null) != 0) {
            Log.d("KnoxKeygaurdUi", "identify request failed@");
        }
    }

    private void stopIdentify() {
        if (mFm != null)
            mFm.cancel(mToken);
    }

    private void startScanningAnimation() {
        // Clears any error text from the previous attempt, then replaces the idle animation with
        // the scanning one.
        if (mStatusText != null && mIdentifyText != null) {
            mStatusText.setText("");
            mIdentifyText.setText("");
        }
        if (mAnimationView != null) {
            mAnimationView.stopAnimation(IDLE_STATUS);
            mAnimationView.setAnimationTime(300, 9);
            mAnimationView.startAnimation(SCANNING_STATUS);
        }
    }

    private void startFailedAnimation() {
        // mIsCaptured is false after event 14 with status 20, so in that case identification is
        // not cancelled here.
        if (mIsCaptured)
            stopIdentify();

        // setErrorCaseText also reports a failed password attempt, so each failure that reaches
        // this point with an event counts one attempt.
        if (event != null && mStatusText != null && mIdentifyText != null)
            setErrorCaseText(mImageQuality);

        if (mAnimationView != null) {
            mAnimationView.stopAnimation(SCANNING_STATUS);
            mAnimationView.setAnimationTime(400, 12);
            mAnimationView.startAnimation(FAILED_STATUS);
        }
    }

    /**
     * Only after a capture: true re-arms identification at once, false posts MSG_IDENTIFY after
     * 500 ms. Every caller shown passes true.
     */
    private void startIdleAnimation(boolean restartIdentify) {
        if (mAnimationView != null) {
            mAnimationView.setAnimationTime(2300, 60);
            mAnimationView.startAnimation(IDLE_STATUS);
        }

        if (mIsCaptured) {
            if (restartIdentify) {
                startIdentify();
            } else {
                Message msg = mHandler.obtainMessage(MSG_IDENTIFY);
                mHandler.sendMessageDelayed(msg, 500);
            }
        }
    }

    private void startSucceedAnimation() {

        // Stops the scanning animation and starts the success one, whose end posts MSG_UNLOCK
        // through the listener.
        if (mAnimationView != null) {
            mAnimationView.stopAnimation(SCANNING_STATUS);
            mAnimationView.setAnimationTime(300, 10);
            mAnimationView.startAnimation(SUCCEED_STATUS);
        }
        if (mStatusText != null) {
            mStatusText.setText(R.string.kg_spass_passed);
        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case 11:
                Log.d("KnoxKeygaurdUi", "Ready");
                break;

            case MSG_IDENTIFY:
                startIdentify();
                break;

            // Fingerprint-plus mode picks the second factor from twoFactorLockType: NUMERIC gives
            // the PIN fragment, COMPLEX, ALPHANUMERIC or ALPHABETIC give the password fragment,
            // and any other value, for example SOMETHING, gives the pattern fragment.
            // Single-factor mode reports success and enables the launcher.
            case MSG_UNLOCK:
                Log.d("KnoxKeygaurdUi", "R.anim.keyguard_finger_success_anim");
                if(mLockActivity.isFingerPlus){
                    FragmentTransaction transaction = getFragmentManager().beginTransaction();
                    if(mLockActivity.twoFactorLockType == DevicePolicyManager.PASSWORD_QUALITY_NUMERIC){
                        Log.d("KnoxKeygaurdUi", "2Fac PIN");
                        Log.d("KnoxKeygaurdUi", "Utils : " + mLockActivity.mLockPatternUtils.getActivePasswordQuality());
                        KeyguardPinFragment myfragment = new KeyguardPinFragment();
                        transaction.replace(R.id.keyguard_frame, myfragment);
                        transaction.commit();
                    }
                    else if(mLockActivity.twoFactorLockType == DevicePolicyManager.PASSWORD_QUALITY_COMPLEX
                            || mLockActivity.twoFactorLockType == DevicePolicyManager.PASSWORD_QUALITY_ALPHANUMERIC
                            || mLockActivity.twoFactorLockType == DevicePolicyManager.PASSWORD_QUALITY_ALPHABETIC){
                        Log.d("KnoxKeygaurdUi", "2Fac password");
                        KeyguardPasswordFragment myfragment = new KeyguardPasswordFragment();
                        transaction.replace(R.id.keyguard_frame, myfragment);
                        transaction.commit();
                    }
                    else{
                        Log.d("KnoxKeygaurdUi", "2Fac pattern");
                        KeyguardPatternFragment myfragment = new KeyguardPatternFragment();
                        transaction.replace(R.id.keyguard_frame, myfragment);
                        transaction.commit();
                    }
                }
                else{
                    mLockActivity.mDpm.reportSuccessfulPasswordAttempt(UserHandle.myUserId());
                    mLockActivity.enableLauncher();
                }
                break;

            // Start of a new capture: quality and all per-capture flags are reset before the
            // scanning animation begins, so a stale result cannot trigger an outcome.
            case 12:
                Log.d("KnoxKeygaurdUi", "START");
                mImageQuality = 0;
                mIsCaptured = true;
                mIsPassed = false;
                mIsScanningAnimationFinished = false;
                mIsIdentifyFinished = false;
                startScanningAnimation();
                break;

            // Identify result. Status 4 shows the not-recognized text, releases the sensor client
            // and presses back after 2 s. The eventResult checks below still run for that event.
            case 13:
                event = (FingerprintEvent) msg.obj;
                if (event.eventStatus == 4) {
                    mIdentifyText.setText("");
                    mStatusText.setText(R.string.kg_spass_no_recognized);
                    stopIdentify();
                    unregisterClient();


                    mStatusText.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if(mLockActivity!=null)
                                mLockActivity.onBackPressed();
                        }
                    }, 2000);
                }

                // Result 0 is a pass. The success animation starts here only if scanning already
                // ended; otherwise the listener starts it.
                if (event.eventResult == 0) {
                    Log.d("KnoxKeygaurdUi", "permission granted");
                    mIsCaptured = true;
                    mIsPassed = true;
                    mIsIdentifyFinished = true;
                    if (mIsScanningAnimationFinished)
                        startSucceedAnimation();
                } else if (event.eventResult == -1) {
                    Log.d("KnoxKeygaurdUi", "permission denied");
                    if (event.eventStatus != 8)
                    {
                        if (event.eventStatus == 12)
                        {
                            mImageQuality = event.getImageQuality();
                            Log.d("KnoxKeygaurdUi", "quality = " + mImageQuality);
                        }

                        mIsCaptured = true;
                        mIsPassed = false;
                        mIsIdentifyFinished = true;
                        if (mIsScanningAnimationFinished)
                            startFailedAnimation();
                    }
                } else {
                    Message retry_msg = mHandler.obtainMessage(MSG_IDENTIFY);
                    mHandler.sendMessageDelayed(retry_msg, 1000);
                }
                break;

            // Status event. Only status 20 is treated as a failure, and mIsCaptured is cleared so
            // startFailedAnimation skips its cancel.
            case 14:
                event = (FingerprintEvent) msg.obj;
                Log.d("KnoxKeygaurdUi", "Identify status");
                mImageQuality = event.getImageQuality();
                Log.d("KnoxKeygaurdUi", "quality = " + mImageQuality);
                if (event.eventStatus == 20) {
                    mIsCaptured = false;
                    mIsPassed = false;
                    mIsIdentifyFinished = true;
                    if (mIsScanningAnimationFinished)
                        startFailedAnimation();
                }
                break;

            // Swipe speed is read and logged only.
            case 1013:
                Log.d("KnoxKeygaurdUi", "handleMessage : EVENT_FINGER_SWIPE_SPEED");
                event = (FingerprintEvent) msg.obj;
                int speed = event.getSwipeSpeed();
                Log.d("KnoxKeygaurdUi", "speed = " + speed);
                break;
        }
        return false;
    }

    private void setErrorCaseText(int quality) {
        FingerprintManager fm = FingerprintManager
                .getInstance(getActivity());

        // The failure is reported first, so totalAttempts already includes this attempt when the
        // remaining count is computed.
        mLockActivity.mDpm.reportFailedPasswordAttempt(UserHandle.myUserId());
        mLockActivity.totalAttempts = mLockActivity.mDpm.getCurrentFailedPasswordAttempts();

        // Remaining attempts are MaxAttempts minus totalAttempts. With MaxAttempts 10, a total of
        // 9 gives the singular text, and a total of 7 formats "3" into the plural text.
        if ((mLockActivity.MaxAttempts - mLockActivity.totalAttempts) == 1) {
            attemptOfFinger.setText(getResources().getString(R.string.attempt_left));
        } else {
            attemptOfFinger.setText(String.format(getResources().getString(R.string.attempts_left), (mLockActivity.MaxAttempts - mLockActivity.totalAttempts)));
        }
        mIdentifyText.setText("");
        mStatusText.setText(getActivity().getResources().getString(
                FingerprintManager.getImageQualityFeedback(quality)));
        mStatusImage.setImageResource(FingerprintManager.getImageQualityIcon(quality));

        // Status 4 replaces the quality-based feedback with the not-recognized text, but the
        // quality icon stays.
        if (event.eventStatus == 4) {
            mStatusText.setText(R.string.kg_spass_no_recognized);
        }

        // A warning dialog appears for totals from 5 up to MaxAttempts minus 1, so with
        // MaxAttempts 10 it shows on attempts 5 to 9. At MaxAttempts or more, the lockout branch
        // runs instead.
        if (mLockActivity.totalAttempts >= 5 && mLockActivity.totalAttempts <= mLockActivity.MaxAttempts - 1) {

            mLockActivity.ShowDialog(null, String.format(getResources().getString(R.string.incorrect_dialog_2), mLockActivity.MaxAttempts, (mLockActivity.MaxAttempts - mLockActivity.totalAttempts)));

        } else if (mLockActivity.totalAttempts >= mLockActivity.MaxAttempts) {

            Log.e("KnoxKeygaurdUi", "KNOX locked!! : incorrect attempts MAX");
            Log.e("KnoxKeygaurdUi", " resetting to 0 in verifyPasswordAndUnlock");
            // Reports a successful attempt before calling adminLockPersona, then releases the
            // sensor and finishes the activity.
            mLockActivity.mDpm.reportSuccessfulPasswordAttempt(UserHandle.myUserId());
            mLockActivity.mPm.adminLockPersona(UserHandle.myUserId(), null);

            Log.e("KnoxKeygaurdUi", " resetting to 0 in verifyPasswordAndUnlock calling FINISH");

            stopIdentify();
            unregisterClient();

            getActivity().finish();
        }

    }
}
