/*
 * Animates a custom view by stepping through bitmap frame sequences, with the sequence picked by a
 * status code, and tells a listener when a run ends. setAnimationTime must run before
 * startAnimation, which sets the status and posts the first tick to a Handler bound to this view's
 * own callback. Each tick in handleMessage measures how late it is and skips frames to catch up.
 * It then calls nextFrame, which sets either the frame resource id or the alpha and scale, and
 * asks for a redraw, which onDraw then renders. mStatus, mFrameIndex, mResId and mRemainFrame
 * carry the state between these calls.
 */
package com.sec.knox.containeragent2.ui.keyguard;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

import com.sec.knox.containeragent2.R;

/**
 * Each status constant doubles as the Handler message code, so a run's ticks can be queried or
 * removed by status.
 */
public class SPassAnimationView extends View implements Handler.Callback {
    private String TAG = SPassAnimationView.class.getSimpleName();
    private int mResId;
    /**
     * Set by startAnimation and read by onDraw to pick what to draw and by nextFrame to pick which
     * frames to step.
     */
    private int mStatus;
    private final int IDLE_STATUS = 1;
    private final int SCANNING_STATUS = 2;
    private final int FAILED_STATUS = 3;
    private final int PASSED_STATUS = 4;
    private final int WAITING_STATUS = 5;
    private final int SUCCEED_STATUS = 6;
    private final int IDLE_ANIM_STATUS = 7;
    private Handler mHandler;
    /**
     * Frames per run and milliseconds per frame, both set by setAnimationTime; mRemainFrame counts
     * down to zero, which ends the run.
     */
    private long mTotalFrame = 0;
    /**
     * Running total of how far ticks have drifted from mFrameInterval, in milliseconds. Early
     * ticks push it negative, which offsets later lateness.
     */
    private long mOverConsumeTimeTotal = 0;
    private long mPreviousHitTime = 0;
    private long mRemainFrame = 0;
    private long mAnimationDuration = 0;
    private long mFrameInterval = 0;
    private boolean mIsFinished;
    SPassAnimationListener mAnimationListener;
    private final int mMismatchImgCnt = 15;
    private final int mMismatchImgArray[] = {
            R.drawable.fail_1,
            R.drawable.fail_2,
            R.drawable.fail_3,
            R.drawable.fail_4,
            R.drawable.fail_5,
            R.drawable.fail_6,
            R.drawable.fail_7,
            R.drawable.fail_8,
            R.drawable.fail_9,
            R.drawable.fail_10,
            R.drawable.fail_11,
            R.drawable.fail_12,
            R.drawable.fail_13,
            R.drawable.fail_14,
            R.drawable.fail_15,
    };
    private final int mScanImgCnt = 10;
    private final int mScanImgArray[] = {
            R.drawable.scan_01,
            R.drawable.scan_02,
            R.drawable.scan_03,
            R.drawable.scan_04,
            R.drawable.scan_05,
            R.drawable.scan_06,
            R.drawable.scan_07,
            R.drawable.scan_08,
            R.drawable.scan_09,
            R.drawable.scan_10,
    };
    private final int mIdleImgCount = 34;
    private final int mIdleImgArray[] = {
            R.drawable.core_046,
            R.drawable.core_047,
            R.drawable.core_048,
            R.drawable.core_049,
            R.drawable.core_050,
            R.drawable.core_051,
            R.drawable.core_052,
            R.drawable.core_053,
            R.drawable.core_054,
            R.drawable.core_055,
            R.drawable.core_056,
            R.drawable.core_057,
            R.drawable.core_058,
            R.drawable.core_059,
            R.drawable.core_060,
            R.drawable.core_061,
            R.drawable.core_062,
            R.drawable.core_063,
            R.drawable.core_064,
            R.drawable.core_065,
            R.drawable.core_066,
            R.drawable.core_067,
            R.drawable.core_068,
            R.drawable.core_069,
            R.drawable.core_070,
            R.drawable.core_071,
            R.drawable.core_072,
            R.drawable.core_073,
            R.drawable.core_074,
            R.drawable.core_075,
            R.drawable.core_076,
            R.drawable.core_077,
            R.drawable.core_078,
            R.drawable.core_079,
    };
    private final int mArrowImgCount = 49;
    private final int mArrowImgArray[] = {
            R.drawable.core_000,
            R.drawable.core_001,
            R.drawable.core_002,
            R.drawable.core_003,
            R.drawable.core_004,
            R.drawable.core_005,
            R.drawable.core_006,
            R.drawable.core_007,
            R.drawable.core_008,
            R.drawable.core_009,
            R.drawable.core_010,
            R.drawable.core_011,
            R.drawable.core_012,
            R.drawable.core_013,
            R.drawable.core_014,
            R.drawable.core_015,
            R.drawable.core_016,
            R.drawable.core_017,
            R.drawable.core_018,
            R.drawable.core_019,
            R.drawable.core_020,
            R.drawable.core_021,
            R.drawable.core_022,
            R.drawable.core_023,
            R.drawable.core_024,
            R.drawable.core_025,
            R.drawable.core_026,
            R.drawable.core_027,
            R.drawable.core_028,
            R.drawable.core_029,
            R.drawable.core_030,
            R.drawable.core_031,
            R.drawable.core_032,
            R.drawable.core_033,
            R.drawable.core_034,
            R.drawable.core_035,
            R.drawable.core_036,
            R.drawable.core_037,
            R.drawable.core_038,
            R.drawable.core_039,
            R.drawable.core_040,
            R.drawable.core_041,
            R.drawable.core_042,
            R.drawable.core_043,
            R.drawable.core_044,
            R.drawable.core_045,
            2130837565,
            2130837566,
            2130837567,
    };
    /**
     * Position within the active frame array. Any index past that array's end shows element 0
     * instead of going out of bounds.
     */
    private int mFrameIndex = 0;
    /**
     * Only the success animation uses these. Alpha rises from 0 to 255 and scale from 0.5 to 1.0.
     */
    private int mAlphaValue;
    private double mScaleValue;

    public SPassAnimationView(Context context) {
        super(context);
        init();
    }

    public SPassAnimationView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    /**
     * Only sets the status to idle; no tick is posted, so nothing animates until startAnimation.
     */
    public void init() {
        mHandler = new Handler(this);
        mStatus = IDLE_STATUS;
        mIsFinished = false;
    }

    @Override
    public void onDraw(Canvas canvas) {

        int wx, hy, rId;
        double mx, my;
        Bitmap bitmap;

        // Each draw reloads its drawable from resources. Frames are centered horizontally and
        // pinned to the top edge.
        switch (mStatus) {
            case IDLE_STATUS:
                 /* background */
            {
                Paint paint = new Paint();
                BitmapDrawable bd = (BitmapDrawable) mContext.getResources().getDrawable(
                        R.drawable.spass_bg);
                bitmap = bd.getBitmap();
                mx = (getWidth() - bitmap.getWidth()) * 0.5;
                my = 0;
                canvas.drawBitmap(bitmap, (int) mx, (int) my, null);

                /* idle */
                rId = getResourceId();
                // mResId stays 0 until nextFrame first sets a frame, so an idle view with no frame
                // yet shows only the background.
                if (rId != 0) {
                    bd = (BitmapDrawable) mContext.getResources().getDrawable(rId);
                    bitmap = bd.getBitmap();
                    mx = (getWidth() - bitmap.getWidth()) * 0.5;
                    my = 0;
                    canvas.drawBitmap(bitmap, (int) mx, (int) my, null);
                }
            }
            break;
            // No break here, so scanning frames are drawn by the same code as failure frames.
            case SCANNING_STATUS:
                /* scanning */
            case FAILED_STATUS:
                rId = getResourceId();
                if (rId != 0) {
                    BitmapDrawable bd = (BitmapDrawable) mContext.getResources().getDrawable(rId);
                    bitmap = bd.getBitmap();
                    mx = (getWidth() - bitmap.getWidth()) * 0.5;
                    my = 0;
                    canvas.drawBitmap(bitmap, (int) mx, (int) my, null);
                }

                break;
            case WAITING_STATUS:
                BitmapDrawable bd = (BitmapDrawable) mContext.getResources().getDrawable(
                        R.drawable.spass_bg);
                bitmap = bd.getBitmap();

                // Unlike the other branches, this draws at the origin without centering.
                canvas.drawBitmap(bitmap, 0, 0, null);
                break;
            case SUCCEED_STATUS:
                bd = (BitmapDrawable) mContext.getResources().getDrawable(
                        R.drawable.spass_success);
                bitmap = bd.getBitmap();

                Paint paint = new Paint();
                paint.setAlpha(mAlphaValue);

                wx = bitmap.getWidth();
                hy = bitmap.getHeight();

                Rect src = new Rect(0, 0, wx, hy);

                // Centers the scaled bitmap. For a 400x400 view, a 200x100 bitmap and scale 0.5:
                // size 100x50, mx=150, my=175, dst=(150,175,250,225).
                mx = (getWidth() - wx * mScaleValue) * 0.5;
                my = (getHeight() - hy * mScaleValue) * 0.5;

                Rect dst = new Rect((int) mx, (int) my, (int) (mx + wx * mScaleValue),
                        (int) (my + hy * mScaleValue));

                canvas.drawBitmap(bitmap, src, dst, paint);
                break;
            case IDLE_ANIM_STATUS:
                rId = getResourceId();
                if (rId != 0) {
                    bd = (BitmapDrawable) mContext.getResources().getDrawable(rId);
                    bitmap = bd.getBitmap();
                    mx = (getWidth() - bitmap.getWidth()) * 0.5;
                    my = 0;
                    canvas.drawBitmap(bitmap, (int) mx, (int) my, null);
                }
                break;
        }
    }

    /**
     * Integer division sets the interval: 1000 ms over 20 frames gives 50, and 2000 over 38 gives
     * 52. A totalFrames of 0 throws ArithmeticException. A duration shorter than the frame count
     * gives an interval of 0, which makes startAnimation return early.
     */
    public void setAnimationTime(long duration, int totalFrames) {
        mAnimationDuration = duration; // total millisecond for this
        // animation
        mTotalFrame = totalFrames;
        mFrameInterval = mAnimationDuration / mTotalFrame;
        mRemainFrame = mTotalFrame;

    }

    /**
     * Does not reset mRemainFrame, so a run only gets its full length if setAnimationTime was
     * called again first. The first tick is sent at once, not after one interval.
     */
    public void startAnimation(int status) {
        if (mAnimationDuration <= 0) {
            return;
        }

        if (mFrameInterval <= 0) {
            return;
        }

        mStatus = status;
        mIsFinished = false;
        mFrameIndex = 0;
        mAlphaValue = 0x00;
        mScaleValue = 0.5;
        // start the timer
        mOverConsumeTimeTotal = 0;
        mPreviousHitTime = SystemClock.uptimeMillis();
        Message msg = mHandler.obtainMessage(status);
        mHandler.sendMessage(msg);
    }
    

    /**
     * Removes only the pending ticks for that status code. No tick runs afterwards, so the
     * listener is not called from here.
     */
    public void stopAnimation(int status) {
        mRemainFrame = 0;
        mHandler.removeMessages(status);
    }

    @Override
    public boolean handleMessage(Message msg) {
        int status = msg.what;

        // In idle status an exhausted count is refilled, so the idle loop never reaches the end
        // branch.
        if (mStatus == IDLE_STATUS && mRemainFrame <= 0) {
            mRemainFrame = mTotalFrame;
        }

        // The listener receives the message code, which is the status the run was started with.
        if (mIsFinished || mRemainFrame <= 0) {
            fireAnimationEnd(status);
            mHandler.removeMessages(status);
            return true;
        }

        // calculate at how many frame should we be at.

        long currentTime = SystemClock.uptimeMillis();
        // Example: with a 50 ms interval and a tick arriving 130 ms after the last one, the total
        // grows by 80. One frame is skipped, leaving 30, and then one frame is drawn.
        long realFrameInterval = currentTime - mPreviousHitTime;
        mOverConsumeTimeTotal += (realFrameInterval - mFrameInterval);

        // jump to proper frame if we need to do so.
        if (mRemainFrame > 1L) {
            // Catch-up frames advance the index and consume remaining frames without redrawing, so
            // only the final frame of a late tick is drawn. The run's last frame is left for that
            // drawn advance.
            while (mOverConsumeTimeTotal > mFrameInterval && mRemainFrame > 1L) {
                if (mRemainFrame == 1L) {
                    nextFrame(status, true);
                } else {
                    nextFrame(status, false);
                }
                mOverConsumeTimeTotal -= mFrameInterval;
            }
        }

        // Resetting the reference time before drawing makes the next tick's lateness count only
        // from now.
        mPreviousHitTime = currentTime;

        nextFrame(status, true);

        // A restart from nextFrame has already posted the next tick of its new run.
        if (!mHandler.hasMessages(status)) {
            Message nMsg = mHandler.obtainMessage(status);
            mHandler.sendMessageDelayed(nMsg, mFrameInterval);
        }

        return true;
    }

    /**
     * Advances one frame and decrements mRemainFrame, even for skipped frames that are not
     * redrawn. The failure branch tests the status argument, while the other branches test
     * mStatus.
     */
    private void nextFrame(int status, boolean postInvalidate) {
        if (status == FAILED_STATUS) {
            int resId = mMismatchImgArray[(mFrameIndex >= mMismatchImgArray.length ? 0
                    : mFrameIndex)];
            setResourceId(resId);
            mFrameIndex++;
            if (mFrameIndex >= mTotalFrame) {
                mFrameIndex = 0;
            }
        } else if (mStatus == SUCCEED_STATUS) {
            // Progress runs from 0 to 1 across the run. With mTotalFrame 11: index 0 gives alpha 0
            // and scale 0.5, index 5 gives alpha 127 and scale 0.75, and index 10 gives alpha 255
            // and scale 1.0.
            double progress = (double) mFrameIndex / (double) (mTotalFrame - 1);

            mAlphaValue = (int) (255.0 * progress);
            if (mFrameIndex == 0) {
                mScaleValue = 0.5;
            } else {
                mScaleValue = 0.5 + 0.5 * progress;
            }
            mFrameIndex++;
            if (mFrameIndex >= mTotalFrame) {
                mFrameIndex = 0;
            }
        } else if (mStatus == IDLE_ANIM_STATUS) {
            int resId = mArrowImgArray[(mFrameIndex >= mArrowImgArray.length ? 0 : mFrameIndex)];
            setResourceId(resId);
            mFrameIndex++;
            if (mFrameIndex >= mTotalFrame) {
                mFrameIndex = 0;
                // When the arrow sequence wraps, a new 38-frame, 52 ms run starts at once.
                // startAnimation resets the index and posts the next tick, so the animation keeps
                // looping instead of ending.
                setAnimationTime(2000L, 38);
                startAnimation(IDLE_ANIM_STATUS);
            }
        } else {
            if (mStatus == IDLE_STATUS) {
                int resId = mIdleImgArray[(mFrameIndex >= mIdleImgArray.length ? 0 : mFrameIndex)];
                setResourceId(resId);
                mFrameIndex++;
                if (mFrameIndex >= mTotalFrame) {
                    mFrameIndex = 0;
                }
            } else if (mStatus == SCANNING_STATUS) {
                int resId = mScanImgArray[(mFrameIndex >= mScanImgArray.length ? 0 : mFrameIndex)];
                setResourceId(resId);
                mFrameIndex++;
                // Wraps at the scan array size, not at mTotalFrame, so the 10 scan frames repeat
                // however long the run is.
                if (mFrameIndex >= mScanImgCnt) {
                    mFrameIndex = 0;
                }
            }
        }

        // commit the result
        if (postInvalidate) {
            // postInvalidate only schedules a redraw; onDraw reads mResId, mAlphaValue and
            // mScaleValue when it actually runs.
            postInvalidate();
        }

        mRemainFrame--;
    }

    /**
     * Only one listener is held; setting a new one replaces the previous one.
     */
    public void setSPassAnimationListener(SPassAnimationListener animationListener) {
        mAnimationListener = animationListener;
    }

    private void fireAnimationEnd(int status) {
        if (mAnimationListener != null) {
            mAnimationListener.onAnimationEnd(status);
        }
    }

    public interface SPassAnimationListener {
        void onAnimationEnd(int status);
    }

    /**
     * Only stores the id and does not trigger a redraw; nextFrame requests the redraw itself.
     */
    public void setResourceId(int resId) {
        mResId = resId;
    }

    public int getResourceId() {
        return mResId;
    }

}
