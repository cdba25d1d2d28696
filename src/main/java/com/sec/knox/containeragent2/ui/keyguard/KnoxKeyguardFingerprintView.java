/*
 * Fingerprint unlock screen for a keyguard. start() registers a fingerprint client and asks the
 * service to identify a finger. The service's callbacks are reposted onto mHandler under their
 * event id, and handleMessage turns them into scanning, failure and success feedback: it retries
 * identification after fixed delays and reports results through mCallback. stop() drops the
 * registration, pending result messages, error animation and orientation listener. Window focus,
 * attach, screen-on and finish notifications call start() and stop(), and mIsRunning stops start()
 * from registering twice. A rotation listener moves or hides the animation view, and a standby
 * animation restarts itself on a fixed delay after each run.
 */
package com.sec.knox.containeragent2.ui.keyguard;

import android.app.KeyguardManager;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PersonaManager;
import android.os.PowerManager;
import android.os.RemoteException;
import android.util.AttributeSet;
import android.util.GeneralUtil;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.samsung.android.fingerprint.FingerprintEvent;
import com.samsung.android.fingerprint.FingerprintManager;
import com.samsung.android.fingerprint.IFingerprintClient;
import com.sec.knox.containeragent2.R;
import com.sec.knox.containeragent2.ui.settings.Utils;

/**
 * Acts as the Handler.Callback of mHandler, so fingerprint service events keyed by their event id
 * (11 to 14 and 1013) and this view's own MSG_ constants all arrive in handleMessage; the two sets
 * of what values must not overlap.
 */
public class KnoxKeyguardFingerprintView extends KnoxKeyguardSecurityView implements Handler.Callback {

    private static final String TAG = "KnoxKeyguardFingerprintView";

    /**
     * Only IDLE_STATUS and FAILED_STATUS have branches in startAnimation; passing any other value
     * only clears the current animation through stopAnimation.
     */
    private static final int IDLE_STATUS = 1;
    private static final int SCANNING_STATUS = 2;
    private static final int FAILED_STATUS = 3;
    private static final int PASSED_STATUS = 4;
    private static final int WAITING_STATUS = 5;
    private static final int SUCCEED_STATUS = 6;

    /**
     * Kept in the 1112 to 1121 range, apart from the service event ids that share the switch in
     * handleMessage.
     */
    private static final int MSG_UNLOCK = 1112;
    private static final int MSG_CANCEL = 1113;
    private static final int MSG_REPORT_FAILED_ATTEMPT = 1114;
    private static final int MSG_POKE_WAKELOCK = 1115;
    private static final int MSG_READY = 1116;
    private static final int MSG_IDENTIFY = 1117;
    private static final int MSG_START_STANDBY_ANIMATION = 1121;

    private PersonaManager mPm = null;
    /**
     * Last event taken from a FINISHED, status or swipe-speed message; setErrorCaseText reads it
     * directly, so it must be set before startFailedAnimation runs.
     */
    private FingerprintEvent mEvent = null;
    private TextView mIdentifyText = null;
    private TextView mStatusText = null;
    private ImageView mStatusImage = null;

    /**
     * Static, so every instance of this view shares these; each inflation overwrites
     * mAnimationView with its own view.
     */
    protected static AnimationDrawable mFrameAnimation;
    protected static AnimationDrawable mErrorAnimation;
    protected static ImageView mAnimationView;

    /**
     * Reset to 0 on START and refreshed from status events; passed to setErrorCaseText to choose
     * the image-quality animation.
     */
    private int mImageQuality;
    /**
     * -1 matches no Surface rotation, so the first rotation updateOrientation reads always counts
     * as a change, and updateAnimationView's default branch treats -1 as unrotated.
     */
    private int mCurrentOrientation = -1;
    private Display mDisplay;
    private OrientationEventListener mOrientationEventListener;
    private Handler mOrientationHandler;
    /**
     * True when a phone is in any rotation other than 0; startAnimation then skips the idle
     * animation.
     */
    private boolean mIsReverseDevice;

    private boolean mIsKioskContainer = false;
    private boolean mIsVerificationFailed = false;

    /**
     * Volatile because it is read and written around the binder-driven flow; set by start() and
     * cleared only by stop().
     */
    private volatile boolean mIsRunning;
    private boolean mIsRegisteredClient;
    private boolean mIsTouchTypeSensor = false;

    private Context mContext;
    private Handler mHandler;

    private KeyguardManager mKeyguardManager;
    private Animation mStandbyAnim;
    /**
     * Delay in milliseconds between the end of one standby animation run and the
     * MSG_START_STANDBY_ANIMATION that restarts it.
     */
    private static final int SPASS_STANDBY_ANIMATION_TERM = 1330;

    private boolean mIsCaptured;

    private FingerprintManager mFm;
    /**
     * Returned by registerClient; a non-null token means the client is registered, and it is
     * passed to identify and cancel until unregisterClient clears it.
     */
    private IBinder mToken;

    public KnoxKeyguardFingerprintView(Context context) {
        this(context, null);
    }

    public KnoxKeyguardFingerprintView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Bound to the constructing thread's looper, so rotation changes found by the sensor
        // listener are applied to the views on that thread; dispatchMessage is overridden, so any
        // message, whatever its what value, runs updateAnimationView.
        mOrientationHandler = new Handler() {
            @Override
            public void dispatchMessage(Message msg) {
                updateAnimationView();
            }
        };

        // Runs on a binder thread and only forwards the event as a Message with what set to
        // event.eventId and obj set to the event. handleMessage therefore runs on mHandler's
        // thread. registerClient is reached only through start(), and the first start() in
        // onFinishInflate comes after mHandler is created.
        mFingerprintClient = new IFingerprintClient.Stub() {
            @Override
            public void onFingerprintEvent(FingerprintEvent event) throws RemoteException {
                if (event != null) {
                    mHandler.sendMessage(Message.obtain(mHandler, event.eventId, event));
                } else {
                    Log.e(TAG, "Invalid event");
                }
            }
        };
    }

    /**
     * Posts an update only when the display rotation differs from the cached one, so frequent
     * sensor callbacks do not relayout each time. Example: going from ROTATION_0 to ROTATION_90
     * posts one message, and later callbacks that still read ROTATION_90 do nothing.
     */
    private void updateOrientation() {
        if (mDisplay != null) {
            int ori = mDisplay.getRotation();
            if (ori != mCurrentOrientation) {
                Log.d(TAG, "change orientation from " + mCurrentOrientation + " to " + ori);
                mCurrentOrientation = ori;
                mOrientationHandler.sendEmptyMessage(0);
            }
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        mContext = getContext();
        mPm = (PersonaManager) mContext.getSystemService("persona");
        mIsKioskContainer = PersonaManager.isKioskModeEnabled(mContext);
        mKeyguardManager = (KeyguardManager) mContext.getSystemService(Context.KEYGUARD_SERVICE);

        WindowManager winMng = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        mDisplay = winMng.getDefaultDisplay();
        // Sensor type 2 sets the touch-type flag, which picks the instruction text in start() and
        // skips the idle animation on EVENT_IDENTIFY_READY.
        mIsTouchTypeSensor = (FingerprintManager.getSensorType() == 2) ? true : false;

        mOrientationEventListener = new OrientationEventListener(mContext, SensorManager.SENSOR_DELAY_UI) {
            @Override
            public void onOrientationChanged(int orientation) {
                updateOrientation();
            }
        };
        // Enabled when orientation can be detected and a display exists, since updateOrientation
        // reads mDisplay. stop() disables it and start() enables it again (enable() does nothing
        // without a sensor).
        if (mOrientationEventListener.canDetectOrientation() && mDisplay != null) {
            mOrientationEventListener.enable();
        }

        mHeading1 = (TextView) findViewById(R.id.heading2);
        mHeading2 = (TextView) findViewById(R.id.heading2);
        // Tints heading2 with a translucent color while it is pressed and clears it on release;
        // returning false leaves the touch for the view's other handlers.
        mHeading2.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent e) {
                switch (e.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        if (v.getId() == R.id.heading2) {
                            mHeading2.setBackgroundColor(0x50509dae);
                        } else {
                            v.setBackgroundColor(0x50509dae);
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                        if (v.getId() == R.id.heading2) {
                            mHeading2.setBackground(null);
                        } else {
                            v.setBackground(null);
                        }
                        break;
                }
                return false;
            }
        });

        mIdentifyText = (TextView) findViewById(R.id.identifyText);
        mStatusText = (TextView) findViewById(R.id.statusText);
        mStatusImage = (ImageView) findViewById(R.id.statusImage);

        // On tablets the rotation is seeded from the display so the first updateAnimationView
        // places the view correctly; on phones it stays -1 until the listener reports a rotation.
        if (GeneralUtil.isTablet()) {
            mCurrentOrientation = mDisplay.getRotation();
        }
        mAnimationView = (ImageView) findViewById(R.id.kg_spass_animation);

        // Created with this class as callback on the inflating thread's looper; the fingerprint
        // client and the timers all route through it.
        mHandler = new Handler(this);

        // mStandbyAnim is still null at this point, so on a phone the idle branch only clears the
        // background; createStandbyAnimation must run before later idle calls can animate.
        updateAnimationView();

        createStandbyAnimation();
        // Does nothing if the keyguard is locked or the screen is not interactive; later focus,
        // attach and screen-on calls retry it.
        start();

        Log.d(TAG, "Fingerprint CreateView Complete");
    }

    /**
     * Counter-rotates the animation view against the display rotation and pins it to the matching
     * edge on tablets, but on phones shows it only when unrotated.
     */
    private void updateAnimationView() {
        Log.d(TAG, "update fingerprint animationView");
        float rotateDegree = 0, bottomMargin = 0;
        int animationViewGravity = 0;
        if (mAnimationView == null) {
            Log.e(TAG, "SPassAnimationView is null");
        } else {
            float animationBottomMargin = getResources().getDimension(R.dimen.kg_spass_unlock_animation_margin_bottom);
            // Example: ROTATION_90 gives rotateDegree 270, gravity RIGHT with CENTER_VERTICAL and
            // the dimen bottom margin; ROTATION_180 gives 180 at TOP with no margin.
            switch (mCurrentOrientation) {
                case Surface.ROTATION_0: // Rotation is 0 degree
                    rotateDegree = 0;
                    animationViewGravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
                    bottomMargin = 0;
                    break;
                case Surface.ROTATION_90: // rotation is 90 degree
                    rotateDegree = 270;
                    animationViewGravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
                    bottomMargin = animationBottomMargin;
                    break;
                case Surface.ROTATION_180: // rotation is 180 degree
                    rotateDegree = 180;
                    animationViewGravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
                    bottomMargin = 0;
                    break;
                case Surface.ROTATION_270: // rotation is 270 degree
                    rotateDegree = 90;
                    animationViewGravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
                    bottomMargin = animationBottomMargin;
                    break;
                default:
                    rotateDegree = 0;
                    animationViewGravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
                    bottomMargin = 0;
                    break;
            }
            if (Utils.isTablet(mContext)) {
                mAnimationView.setRotation(rotateDegree);
                FrameLayout.LayoutParams alp = (FrameLayout.LayoutParams) mAnimationView.getLayoutParams();
                alp.gravity = animationViewGravity;
                alp.bottomMargin = (int)bottomMargin;
                mAnimationView.requestLayout();
            } else {
                // On phones only rotation 0 keeps the view visible and starts the idle animation;
                // any other rotation hides it and sets mIsReverseDevice, which startAnimation then
                // honours.
                if (rotateDegree == 0) { // no rotation case
                    Log.d(TAG, "fingerprintView noReverse in phone");
                    mIsReverseDevice = false;
                    if (mAnimationView != null) {
                        mAnimationView.setVisibility(View.VISIBLE);
                        startAnimation(IDLE_STATUS);
                    }
                } else {    // rotation case
                    Log.d(TAG, "fingerprintView Reverse in phone");
                    mIsReverseDevice = true;
                    if (mAnimationView != null) {
                        mAnimationView.setVisibility(View.INVISIBLE);
                        mAnimationView.setBackground(null);
                    }
                }
            }
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
        if (hasWindowFocus) {
            start();
        } else {
            stop();
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        start();
    }

    private IFingerprintClient mFingerprintClient;

    /**
     * Returns true only when the manager exists and a token came back. The early true written to
     * mIsRegisteredClient is replaced by this return value in start().
     */
    protected boolean registerClient() {
        boolean success = false;
        Log.d(TAG, "Fingerprint registerClient started");
        mIsRegisteredClient = true;
        mFm = FingerprintManager.getInstance(mContext, 2);
        if (mFm != null) {
            FingerprintManager.FingerprintClientSpecBuilder builder = new FingerprintManager.FingerprintClientSpecBuilder("system");
            mToken = mFm.registerClient(mFingerprintClient, builder.build());
            Log.d(TAG, "Fingerprint registerClient ended");
            success = mToken != null;
        }
        return success;
    }

    /**
     * Acts only when both manager and token exist; clearing mToken marks the client as gone for
     * startIdentify.
     */
    protected void unregisterClient() {
        if (mFm != null && mToken != null) {
            mIsRegisteredClient = false;
            mFm.unregisterClient(mToken);
            mToken = null;
        }
        Log.d(TAG, "client UnRegistered");
    }

    /**
     * All four conditions must hold, otherwise nothing is requested. A non-zero result is only
     * logged, and no retry is scheduled from here.
     */
    private void startIdentify() {
        if (mIsRegisteredClient && mFm != null && mFm.isSensorReady() && mToken != null) {
            int result = mFm.identify(mToken, null);
            if (result == 0) {
                Log.d(TAG, "identify OK");
            } else {
                Log.e(TAG, "identify request failed@.");
            }
        }
    }

    /**
     * Cancels any pending identification for mToken; start() calls it before requesting a fresh
     * one, so no earlier request stays active.
     */
    private void stopIdentify() {

        if (mFm != null) {
            mFm.cancel(mToken);
        }
    }

    /**
     * SCANNING_STATUS has no branch in startAnimation, so the visible effect is cleared texts and
     * a cleared animation background.
     */
    private void startScanningAnimation() {
        Log.d(TAG, "startScanningAnimation");
        if (mStatusText != null && mIdentifyText != null) {
            mStatusText.setText("");
            mIdentifyText.setText("");
        }
        if (mAnimationView != null) {
            startAnimation(SCANNING_STATUS);
        }
    }

    /**
     * Shows the error text when an event is known, then posts MSG_READY. MSG_READY calls
     * setIdleStatus(true) and so startIdentify, which restarts identification after each failure.
     */
    private void startFailedAnimation(String errorMessage) {

        if (mIsCaptured) {
            stopIdentify();
        }

        if (mEvent != null && mStatusText != null && mIdentifyText != null) {
            setErrorCaseText(mImageQuality, errorMessage);
        }

        if (mAnimationView != null) {
            startAnimation(FAILED_STATUS);
        }
        // Example: a failure handled at time t requests identification again at about t plus 405
        // ms, unless stop() has unregistered the client by then.
        Message message = mHandler.obtainMessage(MSG_READY);
        mHandler.sendMessageDelayed(message, 405);
    }

    /**
     * True requests identification at once; false delays it by 500 ms through MSG_IDENTIFY. Both
     * shown callers pass true.
     */
    private void setIdleStatus(boolean failed) {
        Log.d(TAG, "setIdleStatus,failed = " + failed);
        if (failed) {
            startIdentify();
        } else {
            Message message = mHandler.obtainMessage(MSG_IDENTIFY);
            mHandler.sendMessageDelayed(message, 500);
        }
    }

    /**
     * Hides the error image and stops its animation before unlocking; MSG_UNLOCK is queued, not
     * handled inline, so the unlock runs after the current message finishes.
     */
    private void startSucceedAnimation() {
        Log.d(TAG, "startSucceedAnimation()");
        if (mAnimationView != null) {
            Log.d(TAG, "SUCCEED_STATUS in startSucceedAnimation()");
            startAnimation(SUCCEED_STATUS);
        }
        if (mStatusText != null) {
            mStatusText.setText("");
            if (mStatusImage != null) {
                mStatusImage.setVisibility(View.INVISIBLE);
                if (mErrorAnimation != null) {
                    mErrorAnimation.stop();
                }
            }
        }
        mHandler.sendEmptyMessage(MSG_UNLOCK);
    }

    /**
     * A null message clears only the identify text; otherwise the message and a quality animation
     * chosen from quality are shown. Attempt bookkeeping then follows the event's own image
     * quality and status, not the quality argument.
     */
    private void setErrorCaseText(int quality, String errorMessage) {

        Log.v(TAG, "Set Error fingerCase");

        FingerprintManager fm = FingerprintManager.getInstance(mContext);

        if (errorMessage == null) {
            mIdentifyText.setText("");
        } else {
            mStatusText.setText(errorMessage);
            if (mStatusImage != null) {
                mStatusImage.setVisibility(View.VISIBLE);
                mStatusImage.setImageDrawable(fm.getImageQualityAnimation(quality, mContext));
                // Stored in the shared static field so stop() and startSucceedAnimation can halt
                // it.
                mErrorAnimation = (AnimationDrawable) mStatusImage.getDrawable();
                if (mErrorAnimation != null) {
                    mErrorAnimation.start();
                }
            }
        }

        // Quality 0 counts a failed attempt in PersonaManager and reports it through mCallback.
        // Status 4 only replaces the text, and any other case counts toward the biometric limit
        // only when the finger is a supplement.
        if (mEvent.getImageQuality() == 0) {
            mPm.setFingerCount(mPm.getFingerCount() + 1);
            mCallback.reportFailedUnlockAttempt();
            mCallback.showAttempts();
        } else if (mEvent.eventStatus == 4) {
            mStatusText.setText(R.string.kg_spass_no_recognized);
        } else {
                if (mPm.getIsFingerAsSupplement()) {
                    mPm.setFingerCount(mPm.getFingerCount() + 1);
                    mCallback.reportLimitBiometricView();
                }
        }
    }

    /**
     * Returns false on every path except the kiosk timeout; with false, Handler also runs its own
     * handleMessage, which mHandler does not override.
     */
    @Override
    public boolean handleMessage(Message msg) {
        boolean consumed = false;

        switch (msg.what) {
            case 11:
                Log.d(TAG, "handleMessage : EVENT_IDENTIFY_READY");
                if (mAnimationView != null && !mIsTouchTypeSensor) {
                    Log.d(TAG, "EVENT_IDENTIFY_READY, no touchtype sensor");
                    startAnimation(IDLE_STATUS);
                }
                break;

            // Clears the quality so a value from an earlier attempt cannot show on this one.
            case 12:
                Log.d(TAG, "START");

                mImageQuality = 0;
                startScanningAnimation();
                break;

            // Kiosk containers retry a timeout after 1000 ms without any text. Other timeouts show
            // the timeout text and report it after 500 ms. Result 0 unlocks, and result -1 shows
            // failure feedback unless the status is 8. Any other result retries after 1000 ms.
            case 13:
                Log.d(TAG, "FINISHED");

                mEvent = (FingerprintEvent) msg.obj;
                if (mEvent.eventStatus == 4 && mIsKioskContainer) {
                    Message message = mHandler.obtainMessage(MSG_IDENTIFY);
                    mHandler.sendMessageDelayed(message, 1000);
                    return true;
                }
                if (mEvent.eventStatus == 4) {
                    Log.v(TAG, "Fingerprint security timeout");
                    mIdentifyText.setText("");
                    mStatusText.setText(R.string.knox_security_timeout);
                    mStatusText.postDelayed(new Runnable() {
                        public void run() {
                            mCallback.reportTimeout();
                        }
                    }, 500);
                } else {
                    if (mEvent.eventResult == 0) {
                        Log.d(TAG, "permission granted");
                        startSucceedAnimation();
                    } else if (mEvent.eventResult == -1) {
                        Log.d(TAG, "permission denied");

                        // With status 8 neither failure feedback nor a retry is scheduled from
                        // this branch.
                        if (mEvent.eventStatus != 8) {
                            if (mEvent.eventStatus == 11) {
                                mIsVerificationFailed = true;
                            }

                            if (mEvent.eventStatus == 12) {
                                mImageQuality = mEvent.getImageQuality();
                                Log.d(TAG, "quality = " + mImageQuality);
                            }

                            String errorMessage = mEvent.getImageQualityFeedback();
                            startFailedAnimation(errorMessage);
                        }
                    } else {
                        Message message = mHandler.obtainMessage(MSG_IDENTIFY);
                        mHandler.sendMessageDelayed(message, 1000);
                    }
                }
                consumed = false;
                break;

            // The quality is refreshed on every status event, but only status 20 shows failure
            // feedback and schedules the retry through startFailedAnimation.
            case 14:
                mEvent = (FingerprintEvent) msg.obj;
                Log.d(TAG, "Identify status");

                mImageQuality = mEvent.getImageQuality();
                Log.d(TAG, "quality = " + mImageQuality);

                if (mEvent.eventStatus == 20) {
                    String errorMessage = mEvent.getImageQualityFeedback();
                    startFailedAnimation(errorMessage);
                }
                break;

            // Only logs the reported swipe speed; no state beyond mEvent changes.
            case 1013:
                Log.d(TAG, "handleMessage : EVENT_FINGER_SWIPE_SPEED");
                mEvent = (FingerprintEvent) msg.obj;
                int speed = mEvent.getSwipeSpeed();
                Log.d(TAG, "speed = " + speed);
                break;

            case MSG_UNLOCK:
                Log.d(TAG, "R.anim.keyguard_finger_success_anim");
                mCallback.reportSuccessfulUnlockAttempt();
                mCallback.dismiss(true, 3);
                // falls through to restart the standby animation

            case MSG_START_STANDBY_ANIMATION:
                Log.d(TAG, "R.anim.stand_by_animation");
                if (mAnimationView != null && mStandbyAnim != null) {
                    mAnimationView.startAnimation(mStandbyAnim);
                }
                break;

            // Posted by startFailedAnimation; leads to a new identify request.
            case MSG_READY:
                Log.d(TAG, "MSG_READY");
                setIdleStatus(true);
                break;

            case MSG_IDENTIFY:
                Log.d(TAG, "MSG_IDENTIFY");
                startIdentify();
                break;
        }
        return consumed;
    }

    /**
     * Always clears the previous animation first; only the idle state on an unrotated device sets
     * the idle drawable and starts the standby animation.
     */
    private void startAnimation(int status) {
        stopAnimation();

        switch (status) {
            case IDLE_STATUS:
                if (mIsReverseDevice) {
                    Log.d(TAG, "REVERSABLE DEVICE");
                } else {
                    if (mAnimationView != null && mStandbyAnim != null) {
                        mAnimationView.setBackgroundResource(R.drawable.btn_scroll_down);
                        mAnimationView.startAnimation(mStandbyAnim);
                    }
                }
                break;
            case FAILED_STATUS:
                if (mIsTouchTypeSensor) {
                }
                break;
            default:
                break;
        }
    }

    /**
     * Clears the view background, which removes the idle drawable set in startAnimation.
     */
    private void stopAnimation() {
        if (mAnimationView != null) {
            mAnimationView.setBackground(null);
        }
        if (mFrameAnimation != null) {
            mFrameAnimation.stop();
            mFrameAnimation = null;
        }
    }

    /**
     * Registers only when not already running, the keyguard is unlocked and the screen is
     * interactive. Example: on focus gain with the screen off it returns false, and notifyScreenOn
     * retries later. mIsRunning becomes true even when registration fails, so later calls are
     * skipped until stop().
     */
    public boolean start() {
        boolean success = false;
        Log.d(TAG, "start()");

        PowerManager powerManager = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
        boolean isScreenOn = powerManager.isInteractive();

        if (!mIsRunning && !mKeyguardManager.isKeyguardLocked() && isScreenOn) {
            mOrientationEventListener.enable();
            mIsRegisteredClient = registerClient();
            mIsRunning = true;
            if (mIsRegisteredClient) {
                Log.d(TAG, "mIsRegisteredClient succeed in start()");
                // Cancel then identify, so only the new request is active.
                stopIdentify();
                setIdleStatus(true);
                if (mIsTouchTypeSensor) {
                    mStatusText.setText(R.string.kg_spass_touch_instructions);
                } else {
                    mStatusText.setText("");
                }
                success = true;
            } else {
                Log.d(TAG, "failed register client in start()");
            }
        } else {
            Log.d(TAG, "mIsRunning in start(), so no call startIdentify() in this time");
        }

        return success;
    }

    /**
     * Drops pending FINISHED results so a result delivered before stopping is not acted on
     * afterwards. Queued MSG_READY or MSG_IDENTIFY messages stay queued, but startIdentify ignores
     * them while mIsRegisteredClient is false. Always returns true.
     */
    public boolean stop() {
        Log.d(TAG, "stop()");

        mHandler.removeMessages(13);
        mStatusText.setText("");
        mStatusImage.setVisibility(View.INVISIBLE);
        if (mErrorAnimation != null) {
            mErrorAnimation.stop();
        }

        if (mIsRegisteredClient) {
            Log.d(TAG, "mIsRegisteredClient in stop():" + mIsRegisteredClient);
            unregisterClient();
            mIsRegisteredClient = false;
        }
        if (mAnimationView != null) {
            stopAnimation();
        }
        if (mHandler.hasMessages(MSG_START_STANDBY_ANIMATION)) {
            mHandler.removeMessages(MSG_START_STANDBY_ANIMATION);
        }
        // The orientation listener is released with the sensor client; start() enables it again.
        mOrientationEventListener.disable();
        mIsRunning = false;
        return true;
    }

    @Override
    public void notifyFinish() {
        Log.d(TAG, "notifyFinish in fingerprintView");
        stop();
    }

    @Override
    public void notifyScreenOn() {
        Log.d(TAG, "notifyScreenOn in fingerprintView");
        start();
    }

    /**
     * Loads the standby animation and chains it into a loop: each end removes any pending restart
     * and posts a new one after SPASS_STANDBY_ANIMATION_TERM ms, so at most one restart is queued;
     * stop() removes that pending message.
     */
    private void createStandbyAnimation() {
        Log.d(TAG, "createStandByAnim");
        mStandbyAnim = AnimationUtils.loadAnimation(mContext, R.anim.keyguard_spass_standby_animation);
        if (mStandbyAnim == null) {
            Log.d(TAG, "mStandbyAnim is null for creating anim");
        } else {
            mStandbyAnim.setAnimationListener(new Animation.AnimationListener() {
                                             @Override
                                             public void onAnimationRepeat(Animation animation) {
                                             }
                                             @Override
                                             public void onAnimationStart(Animation animation) {
                                             }
                                             @Override
                                             public void onAnimationEnd(Animation animation) {
                                                 Log.d(TAG, "createStandByAnim - onAnimationEnd");
                                                 if (mHandler.hasMessages(MSG_START_STANDBY_ANIMATION)) {
                                                     mHandler.removeMessages(MSG_START_STANDBY_ANIMATION);
                                                 }
                                                 mHandler.sendEmptyMessageDelayed(MSG_START_STANDBY_ANIMATION, SPASS_STANDBY_ANIMATION_TERM);
                                             }
                                        }
            );
        }
    }

}
