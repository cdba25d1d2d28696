/*
 * Supplies the shared state and hooks for keyguard input views: the callback they report to, the
 * LockPatternUtils they verify against, and their two headings. The callback and the utilities
 * must be set through the package-private setters before a subclass handles input, because
 * subclasses use them directly.
 */
package com.sec.knox.containeragent2.ui.keyguard;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.internal.widget.vendor.LockPatternUtils;

public class KnoxKeyguardSecurityView extends RelativeLayout {

    protected KnoxKeyguardSecurityCallback mCallback = null;
    protected LockPatternUtils mLockPatternUtils = null;
    protected TextView mHeading1 = null;
    protected TextView mHeading2 = null;

    public KnoxKeyguardSecurityView(Context context) {
        this(context, null);
    }

    public KnoxKeyguardSecurityView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    void setKeyguardCallback(KnoxKeyguardSecurityCallback callback) {
        mCallback = callback;
    }

    void setLockPatternUtils(LockPatternUtils utils) {
        mLockPatternUtils = utils;
    }

    /**
     * Empty hooks, so a subclass overrides only the ones it needs.
     */
    void setStage(int stage) {
    }

    void notifyFinish() {
    }

    void notifyScreenOn() {
    }

    public TextView getHeading1() {
        return mHeading1;
    }

    public TextView getHeading2() {
        return mHeading2;
    }

    // No text action popup (cut, copy, paste, select all) on a lock screen entry.
    static void disableActionPopup(TextView entry) {
        // Because onCreateActionMode returns false, the mode is cancelled before any menu appears,
        // and the other callbacks never do any work.
        ActionMode.Callback noPopup = new ActionMode.Callback() {
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                return false;
            }

            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                return false;
            }

            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                return false;
            }

            public void onDestroyActionMode(ActionMode mode) {
            }
        };
        entry.setCustomSelectionActionModeCallback(noPopup);
        entry.setCustomInsertionActionModeCallback(noPopup);
    }
}
