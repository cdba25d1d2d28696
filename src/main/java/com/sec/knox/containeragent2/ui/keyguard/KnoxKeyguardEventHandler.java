/*
 * Root layout of the Knox keyguard that sees input before its children. A back key press either
 * switches the host to the finger view and resets it, or calls the host's outOfContainer. Touches
 * report user activity to the power manager at most once per second. The first touch sets a flag
 * and posts a delayed message whose handler clears it, so touches in between skip the call.
 */
package com.sec.knox.containeragent2.ui.keyguard;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

public class KnoxKeyguardEventHandler extends RelativeLayout {
    private final KnoxKeyguardViewHost mViewHost;
    private PowerManager mPowerManager = null;
    /**
     * Set when a touch reports activity and cleared only by mUnblockWakeupHandler, which gates how
     * often userActivity is called.
     */
    private boolean mIsWakeupBlocked = false;
    private final int WAKEUP_BLOCK_DURATION = 1000;
    
    public KnoxKeyguardEventHandler(Context context, KnoxKeyguardViewHost viewHost) {
        super(context);
        mViewHost = viewHost;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        final int keyCode = event.getKeyCode();
        // Only the down action is handled, so one back press acts once rather than on both down
        // and up.
        if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK) {
            Log.i("KnoxLockKeyEventHandler", " dispatch " + event);
            if (mViewHost != null) {
                // Back from the supplementary lock screen returns to the fingerprint view
                if (!mViewHost.mShowFingerView && mViewHost.mPm.isFingerSupplementActivated()
                        && mViewHost.mActiveQuality == 397312) {
                    mViewHost.mShowFingerView = true;
                    if (mViewHost.mKeyguardSecurityView != null) {
                        mViewHost.mKeyguardSecurityView.notifyFinish();
                        mViewHost.mKeyguardSecurityView = null;
                    }
                    mViewHost.reset(null);
                    // Returns false without calling super, so the children never receive this back
                    // press.
                    return false;
                }
                mViewHost.outOfContainer();
            } else {
                Log.d("KnoxLockKeyEventHandler", "backKey but mViewHost is null");
            }
        }
        return super.dispatchKeyEvent(event);
    }
    
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (!mIsWakeupBlocked) {
            // Fetched on the first touch and kept for later touches.
            if (mPowerManager == null) {
                mPowerManager = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
            }
            mIsWakeupBlocked = true;
            mPowerManager.userActivity(SystemClock.uptimeMillis(), true);
            // The handler clears the flag after 1000 ms. For example, touches at 0, 400 and 1200
            // ms report activity at 0 and 1200 only.
            mUnblockWakeupHandler.sendEmptyMessageDelayed(0, WAKEUP_BLOCK_DURATION);
        }
        return super.dispatchTouchEvent(ev);
    }

    private Handler mUnblockWakeupHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            mIsWakeupBlocked = false;
        }
    };
}
