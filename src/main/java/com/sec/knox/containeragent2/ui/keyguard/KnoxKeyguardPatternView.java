/*
 * Shows the container's pattern lock and checks each drawn pattern against the stored one.
 * UnlockPatternListener keeps the screen awake while cells are added. When a pattern is finished,
 * it either reports success and dismisses the view, or reports the failure, vibrates if the user
 * setting allows, and schedules mCancelPatternRunnable to wipe the wrong pattern. onTouchEvent
 * forwards touches into the pattern widget. reset, window focus, notifyScreenOn and notifyFinish
 * turn input on or off around the view's lifetime.
 */
package com.sec.knox.containeragent2.ui.keyguard;

import android.app.enterprise.EnterpriseDeviceManager;
import android.app.enterprise.PasswordPolicy;
import android.content.Context;
import android.graphics.Rect;
import android.os.SystemClock;
import android.os.UserHandle;
import android.os.Vibrator;
import android.provider.Settings;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.android.internal.widget.LockPatternView;
import com.sec.knox.containeragent2.KnoxLog;
import com.sec.knox.containeragent2.R;

import java.util.List;

public class KnoxKeyguardPatternView extends KnoxKeyguardSecurityView {
  private LockPatternView mLockPatternView;

  // How long we wait to clear a wrong pattern
  private static final int WRONG_PATTERN_CLEAR_TIMEOUT_MS = 2000;

  // How long we stay awake after each cell once the pattern is long enough
  private static final int UNLOCK_PATTERN_WAKE_INTERVAL_MS = 7000;

  /**
   * Starting at -7000 makes the elapsed time on the first touch at least 7000 ms, so the first
   * handled touch always records a poke time.
   */
  private long mLastPokeTime = -7000L;
  private Context mContext;

  /**
   * Posted after a wrong pattern and removed when a new one starts, so a stale clear never wipes a
   * pattern the user is still drawing.
   */
  private Runnable mCancelPatternRunnable = new Runnable() {
      @Override
      public void run() {
          mLockPatternView.clearPattern();
      }
  };

  private Rect mTempRect = new Rect();

  private class UnlockPatternListener implements LockPatternView.OnPatternListener {

      @Override
      public void onPatternStart() {
          mLockPatternView.removeCallbacks(mCancelPatternRunnable);
          mCallback.showAttempts();
      }

      @Override
      public void onPatternCleared() {
      }

      @Override
      public void onPatternCellAdded(List<LockPatternView.Cell> pattern) {
          KnoxLog.d("KnoxSecurityPatternView", ">>>> onPatternCellAdded cell count " + pattern.size());

          // Once more than two cells are drawn, activity is signalled with 7000 ms; for one or two
          // cells, 2000 ms is used.
          if (pattern.size() > 2) {
              mCallback.userActivity(UNLOCK_PATTERN_WAKE_INTERVAL_MS);
          } else {
              mCallback.userActivity(2 * 1000);
          }

      }

      @Override
      public void onPatternDetected(List<LockPatternView.Cell> pattern) {
          KnoxLog.d("KnoxSecurityPatternView", ">>>> onPatternDetected cell count " + pattern.size());

          if (mLockPatternUtils.checkPattern(pattern)) {
              Log.d("KnoxSecurityPatternView","Correct Pattern , Dismissing View");
              mCallback.reportSuccessfulUnlockAttempt();
              mLockPatternView.setDisplayMode(LockPatternView.DisplayMode.Correct);
              mCallback.dismiss(true, 4);

          } else {
              // Wrong patterns of three or fewer cells are rejected without being reported as
              // failed attempts; for example, a wrong three-cell pattern is not counted, but a
              // wrong four-cell pattern is.
              if (pattern.size() > 3) {
                  mCallback.reportFailedUnlockAttempt();
              }
              mCallback.dismiss(false, 4);
              // Input is re-enabled so the user can draw again while the wrong pattern is still
              // shown.
              mLockPatternView.enableInput();
              mLockPatternView.setEnabled(true);
              mLockPatternView.setDisplayMode(LockPatternView.DisplayMode.Wrong);
              Vibrator vib = (Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE);
              if (isTactileFeedbackEnabled()) {
                  vib.vibrate(100);
              }
              // The wrong pattern stays visible for 2000 ms and is then cleared, unless
              // onPatternStart cancels the clear first.
              mLockPatternView.postDelayed(mCancelPatternRunnable, WRONG_PATTERN_CLEAR_TIMEOUT_MS);
          }
      }
  }

  public KnoxKeyguardPatternView(Context context) {
      this(context, null);
  }

  public KnoxKeyguardPatternView(Context context, AttributeSet attrs) {
      super(context, attrs);
  }

  @Override
  protected void onFinishInflate() {
      super.onFinishInflate();
      mContext = getContext();
      KnoxLog.d("KnoxSecurityPatternView", "pattern inflated");
      mLockPatternView = (LockPatternView) findViewById(R.id.lockPatternView);
      // Saved state is turned off so that a half-drawn pattern is not restored when the view is
      // recreated.
      mLockPatternView.setSaveEnabled(false);
      mLockPatternView.setFocusable(false);
      mLockPatternView.setOnPatternListener(new UnlockPatternListener());
      mHeading1 = (TextView) findViewById(R.id.pattern_heading1);
      mHeading2 = (TextView) findViewById(R.id.pattern_heading2);
      mHeading2.setOnTouchListener(new OnTouchListener() {

          public boolean onTouch(View v, MotionEvent event) {

              switch (event.getAction()) {
                  case MotionEvent.ACTION_DOWN:
                      if (v.getId() == R.id.pattern_heading2) {
                          mHeading2.setBackgroundColor(0x507D7D7D);
                      } else {
                          v.setBackgroundColor(0x507D7D7D);
                      }
                      break;
                  case MotionEvent.ACTION_UP:
                      if (v.getId() == R.id.pattern_heading2) {
                          mHeading2.setBackground(null);
                      } else {
                          v.setBackground(null);

                      }
                      break;
              }
              return false;
          }
      });

      EnterpriseDeviceManager edm = (EnterpriseDeviceManager) mContext.getSystemService("enterprise_policy");
      PasswordPolicy passPolicy = edm.getPasswordPolicy();

      // When policy disables pattern visibility, stealth mode hides the drawn path.
      mLockPatternView.setInStealthMode(!passPolicy.isScreenLockPatternVisibilityEnabled());
      setFocusableInTouchMode(true);
      reset();

  }

  @Override
  public boolean onTouchEvent(MotionEvent ev) {
      boolean result = super.onTouchEvent(ev);
      Log.d("KnoxSecurityPatternView", "Touch Event Received" + ev.getAction());
      final long elapsed = SystemClock.elapsedRealtime() - mLastPokeTime;
      // The poke time is updated only for handled touches that arrive more than 6900 ms after the
      // previous poke.
      if (result && (elapsed > (UNLOCK_PATTERN_WAKE_INTERVAL_MS - 100))) {
          mLastPokeTime = SystemClock.elapsedRealtime();
      }
      // forward the event to the pattern view in its own coordinates
      mTempRect.set(0, 0, 0, 0);
      // Converts this view's origin into the pattern widget's coordinates. The event is shifted by
      // that amount before dispatch and shifted back afterwards, so the caller's event is left
      // unchanged.
      offsetRectIntoDescendantCoords(mLockPatternView, mTempRect);
      ev.offsetLocation(mTempRect.left, mTempRect.top);
      // The touch counts as handled if either this view or the pattern widget consumed it.
      result = mLockPatternView.dispatchTouchEvent(ev) || result;
      ev.offsetLocation(-mTempRect.left, -mTempRect.top);
      return result;
  }

  /**
   * Enables input and clears any drawn pattern. It is called after inflate and whenever the window
   * regains focus.
   */
  public void reset() {
      // reset lock pattern
      mLockPatternView.enableInput();
      mLockPatternView.setEnabled(true);
      mLockPatternView.clearPattern();
  }

  @Override
  public void onWindowFocusChanged(boolean hasWindowFocus) {
      super.onWindowFocusChanged(hasWindowFocus);
      // Only gaining focus resets the view; losing focus leaves the pattern as it is.
      if (hasWindowFocus) {
          Log.d("KnoxSecurityPatternView", "reset on Window Focus Change");
          reset();
      }
  }

  private boolean isTactileFeedbackEnabled() {
      // Reads the current user's setting with a default of 0, so vibration stays off unless the
      // setting is present and nonzero.
      return Settings.System.getIntForUser(mContext.getContentResolver(),
              "lock_screen_vibration_feedback", 0, UserHandle.USER_CURRENT) != 0;
  }

  @Override
  public void notifyScreenOn() {
      Log.d("KnoxSecurityPatternView", "notifyScreenOn in patternView");

      mLockPatternView.setEnabled(true);
  }

  @Override
  void notifyFinish() {
      // The pattern widget is disabled before the base class finishes, so no further drawing is
      // accepted.
      mLockPatternView.setEnabled(false);
      super.notifyFinish();
  }

}
