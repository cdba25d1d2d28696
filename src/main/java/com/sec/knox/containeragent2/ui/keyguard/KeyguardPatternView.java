/*
 * Shows a pattern grid for a container lock screen and routes each finished pattern by the current
 * stage. In stages 3 and 5 a matching pattern dismisses the screen as verified. In stage 4 the
 * drawn pattern is handed to PersonaManager as the new password and the host is told updateUi(5).
 * In any other case the attempt is reported as wrong. The host must call setKeyguardCallback and
 * setLockPatternUtils before any pattern is drawn, because the listener uses both without null
 * checks. Views are looked up in onFinishInflate, so setStage and reset need inflation done first;
 * gaining window focus or onResume runs reset.
 */
package com.sec.knox.containeragent2.ui.keyguard;

import android.app.enterprise.EnterpriseDeviceManager;
import android.app.enterprise.PasswordPolicy;
import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.CountDownTimer;
import android.os.PersonaManager;
import android.os.SystemClock;
import android.os.UserHandle;
import android.os.Vibrator;
import android.provider.Settings;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.android.internal.widget.vendor.LockPatternUtils;
import com.android.internal.widget.LockPatternView;
import com.sec.knox.containeragent2.R;

import java.util.List;

public class KeyguardPatternView extends LinearLayout implements KeyguardSecurityView {
    
    private KeyguardSecurityCallback mCallback;
    /**
     * Zeroed when a lockout countdown finishes; nothing else in this class changes it.
     */
    private int mFailedPatternAttemptsSinceLastTimeout = 0;
    /**
     * Counts wrong patterns of four or more cells and is zeroed by a verified unlock in stage 3;
     * reset shows the forgot-pattern button once it reaches 5 and fallback is enabled.
     */
    private int mTotalFailedPatternAttempts = 0;
    private CountDownTimer mCountdownTimer = null;
    private LockPatternUtils mLockPatternUtils = null;
    /**
     * Starts at 3, one of the two stages in which a drawn pattern is checked against the stored
     * one.
     */
    private int mStage = 3;
    private LockPatternView mLockPatternView;
    private Button mForgotPatternButton;
    private Context mContext;
    /**
     * Starting at -7000 makes the first consumed touch always pass the 6900 ms gap test in
     * onTouchEvent, since elapsed time since boot is never negative.
     */
    private long mLastPokeTime = -7000;
    private boolean mEnableFallback;
    private Drawable mBouncerFrame;
    /**
     * Reused for every touch so onTouchEvent allocates nothing.
     */
    private Rect mTempRect = new Rect();
    
    enum FooterMode {
        Normal,
        ForgotLockPattern,
        VerifyUnlocked
    }

    /**
     * Posted 2000 ms after a wrong pattern, so the wrong pattern stays visible briefly before the
     * grid empties.
     */
    private Runnable mCancelPatternRunnable = new Runnable() {
        public void run() {
            mLockPatternView.clearPattern();
        }
    };

    private class UnlockPatternListener implements LockPatternView.OnPatternListener {

        public void onPatternStart() {
            // Cancels a pending clear from a previous wrong attempt so it cannot wipe the pattern
            // now being drawn.
            mLockPatternView.removeCallbacks(mCancelPatternRunnable);
            mCallback.setHeading();
        }

        public void onPatternCleared() {

        }

        public void onPatternCellAdded(List<LockPatternView.Cell> pattern) {
            Log.d("KnoxSecurityPatternView", ">>>> onPatternCellAdded cell count " + pattern.size());
            // Gives the host a longer timeout once the user is well into a pattern: with 3 cells
            // the host gets 7000 ms, with 1 or 2 cells only 2000 ms.
            if (pattern.size() > 2) {
            	mCallback.userActivity(7000L);
            } else {
            	mCallback.userActivity(2000L);
            }
        }

        public void onPatternDetected(List<LockPatternView.Cell> pattern) {
            Log.d("KnoxSecurityPatternView", ">>>> onPatternDetected cell count " + pattern.size()
                    + " with stage-" + mStage);

            // checkPattern is evaluated only in stages 3 and 5; a pattern drawn in any other stage
            // never reaches it.
            if ((mStage == 3 || mStage == 5)
                    && mLockPatternUtils.checkPattern(pattern)) {
        
                // Only stage 3 reports success and clears the failure count; a match in stage 5
                // just dismisses.
                if (mStage == 3) {
                    mCallback.reportSuccessfulUnlockAttempt();
                    mTotalFailedPatternAttempts = 0;
                }

                mLockPatternView.setDisplayMode(LockPatternView.DisplayMode.Correct);
                mCallback.dismiss(true);
            } else if (mStage == 4) {
                // the drawn pattern becomes the new password
                PersonaManager pm = (PersonaManager) mContext
                        .getSystemService("persona");

                // patternToString turns the cell list into the string form passed to
                // resetPassword.
                pm.resetPassword(LockPatternUtils.patternToString(pattern));

                // Input is re-enabled and the grid emptied so the next pattern can be drawn right
                // away.
                mLockPatternView.enableInput();
				mLockPatternView.setEnabled(true);
                mLockPatternView.clearPattern();
                mCallback.updateUi(5);
            } else {
                // Patterns of one to three cells still show as wrong and dismiss unverified, but
                // they are not reported and do not count toward the fallback threshold; a wrong
                // 4-cell pattern does both.
                if (pattern.size() > 3) {
                    mCallback.reportFailedUnlockAttempt();
                    mTotalFailedPatternAttempts++;
                }

                mCallback.dismiss(false);

                mLockPatternView.enableInput();
				mLockPatternView.setEnabled(true);
                mLockPatternView.setDisplayMode(LockPatternView.DisplayMode.Wrong);
                // Vibration happens only when the current user's lock-screen vibration setting is
                // nonzero.
                Vibrator vib = (Vibrator) getContext().getSystemService(
                        Context.VIBRATOR_SERVICE);
                if (isTactileFeedbackEnabled()) {
                    vib.vibrate(100);
                }
                mLockPatternView.postDelayed(mCancelPatternRunnable,
                        2000L);
            }

        }

    }

    public KeyguardPatternView(Context context) {
        this(context, null);
    }

    public KeyguardPatternView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setKeyguardCallback(KeyguardSecurityCallback callback) {
        mCallback = callback;
    }

    @Override
    public void setLockPatternUtils(LockPatternUtils utils) {
        mLockPatternUtils = utils;
    }

    @Override
    public void setStage(int stage) {
        mStage = stage;
        
        // Entering stage 4 enables and empties the grid so a new pattern can be drawn;
        // mLockPatternView must already be inflated.
        if (mStage == 4) {
			mLockPatternView.enableInput();
			mLockPatternView.setEnabled(true);
            mLockPatternView.clearPattern();
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mContext = getContext();
        mLockPatternView = (LockPatternView) findViewById(R.id.lockPatternView);
        // Keeps a half-drawn pattern from being restored after a state save.
        mLockPatternView.setSaveEnabled(false);
        mLockPatternView.setFocusable(false);
        mLockPatternView.setOnPatternListener(new UnlockPatternListener());

        EnterpriseDeviceManager edm = (EnterpriseDeviceManager) mContext
                .getSystemService("enterprise_policy");

        edm.getCurrentFailedPasswordAttempts();

		PasswordPolicy passPolicy = edm.getPasswordPolicy();
		// When the policy turns off pattern visibility, stealth mode hides the drawn path while
		// the pattern is still accepted.
		mLockPatternView.setInStealthMode(!passPolicy.isScreenLockPatternVisibilityEnabled());

        mForgotPatternButton = (Button) findViewById(R.id.forgot_password_button);
        // The layout may omit the button, so every later use of it is null-guarded in
        // updateFooter.
        if (mForgotPatternButton != null) {
            mForgotPatternButton.setText(R.string.kg_forgot_pattern_button_text);
            mForgotPatternButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    mCallback.showBackupSecurity();
                }
            });
        }
        setFocusableInTouchMode(true);
        View bouncerFrameView = findViewById(R.id.keyguard_bouncer_frame);
        if (bouncerFrameView != null) {
            mBouncerFrame = bouncerFrameView.getBackground();
        }
    }

    /**
     * Only ForgotLockPattern shows the forgot-pattern button; Normal and VerifyUnlocked hide it,
     * and without a button nothing changes.
     */
    private void updateFooter(FooterMode footerMode) {
        if (mForgotPatternButton != null) {
            switch (footerMode) {
                case Normal:
                    mForgotPatternButton.setVisibility(View.GONE);
                    break;
                case ForgotLockPattern:
                    mForgotPatternButton.setVisibility(View.VISIBLE);
                    break;
                case VerifyUnlocked:
                    mForgotPatternButton.setVisibility(View.GONE);

            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        boolean result = super.onTouchEvent(ev);
        // mLastPokeTime is refreshed only when super consumed the event and more than 6900 ms have
        // passed since the last refresh.
        long elapsed = SystemClock.elapsedRealtime() - mLastPokeTime;
        if (result && (elapsed > 6900L)) {
            mLastPokeTime = SystemClock.elapsedRealtime();
        }

        // Forwards the touch to the grid in the grid's own coordinates:
        // offsetRectIntoDescendantCoords subtracts the grid's position, so with the grid 200 px
        // below this view's top, a touch at y=250 reaches it as y=50.
        mTempRect.set(0, 0, 0, 0);
        offsetRectIntoDescendantCoords(mLockPatternView, mTempRect);
        ev.offsetLocation(mTempRect.left, mTempRect.top);
        result = mLockPatternView.dispatchTouchEvent(ev) || result;
        // The offset is undone because the same MotionEvent object goes back to the caller, and
        // leaving it shifted would corrupt later handling.
        ev.offsetLocation(-mTempRect.left, -mTempRect.top);

        // True if either this view or the grid handled the touch.
        return result;
    }

    public void reset() {
        // reset lock pattern
		mLockPatternView.enableInput();
		mLockPatternView.setEnabled(true);
        mLockPatternView.clearPattern();
        final long deadline = 10L;
        if (deadline != 0) {
            handleAttemptLockout(deadline);
        } else {
            displayDefaultSecurityMessage();
        }

        // Verify-only mode takes priority; the forgot-pattern button appears only with fallback
        // enabled and at least 5 total failures.
        if (mCallback.isVerifyUnlockOnly()) {
            updateFooter(FooterMode.VerifyUnlocked);
        } else if (mEnableFallback && mTotalFailedPatternAttempts >= 5) {
            updateFooter(FooterMode.ForgotLockPattern);
        } else {
            updateFooter(FooterMode.Normal);
        }
    }

    private void displayDefaultSecurityMessage() {

    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
        if (hasWindowFocus) {
            reset();
        }
    }

    private void handleAttemptLockout(long elapsedRealtimeDeadline) {
        mLockPatternView.clearPattern();
        // Drawing stays disabled for the whole countdown until onFinish re-enables it.
        mLockPatternView.setEnabled(false);
        long elapsedRealtime = SystemClock.elapsedRealtime();
        if (mEnableFallback) {
            updateFooter(FooterMode.ForgotLockPattern);
        }

        // The countdown length is the deadline minus the current elapsed time since boot, so the
        // argument must be in that time base; ticks arrive every 1000 ms.
        mCountdownTimer = new CountDownTimer(elapsedRealtimeDeadline - elapsedRealtime, 1000L) {

            @Override
            public void onTick(long millisUntilFinished) {
                final int secondsRemaining = (int) (millisUntilFinished / 1000);

            }

            @Override
            public void onFinish() {
                mLockPatternView.setEnabled(true);
                displayDefaultSecurityMessage();
                // A finished lockout starts a fresh count of failures.
                mFailedPatternAttemptsSinceLastTimeout = 0;
                if (mEnableFallback) {
                    updateFooter(FooterMode.ForgotLockPattern);
                } else {
                    updateFooter(FooterMode.Normal);
                }
            }
        }.start();
    }

    @Override
    public void onResume(int reason) {
        reset();
    }

    private boolean isTactileFeedbackEnabled() {
        // Reads the setting for the current user; when it is absent, the default 0 means no
        // vibration.
        return Settings.System.getIntForUser(mContext.getContentResolver(),
                "lock_screen_vibration_feedback", 0,
                UserHandle.USER_CURRENT) != 0;
    }
}
