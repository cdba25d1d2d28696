/*
 * Hosts a fragment that asks for the current pattern on a LockPatternView and ends the activity
 * with the outcome. onCreateView takes optional header and footer texts from the starting intent
 * and keeps the defaults when they are absent. It then attaches a ConfirmPatternListener, which
 * does all checking once a stroke ends. The listener and mClearPatternRunnable share the pattern
 * view: a wrong pattern stays drawn in the Wrong mode until the runnable clears it or the next
 * stroke cancels that clear.
 */
package com.sec.knox.containeragent2.ui.settings.password;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.android.internal.widget.LockPatternView;
import com.android.internal.widget.vendor.LockPatternUtils;
import com.sec.knox.containeragent2.R;

import java.util.List;

/**
 * Confirms the container's current pattern for KnoxSettingsChooseLockSettingsHelper. The header
 * and footer extras it was started with replace the default texts. A correct pattern returns
 * RESULT_OK with the pattern's string form in the "password" extra; Cancel or Back returns
 * RESULT_CANCELED. Wrong patterns of four cells or more are counted against the device policy's
 * limit by KnoxSettingsConfirmLockFragment; shorter ones are only shown as wrong.
 */
public class KnoxSettingsConfirmPatternActivity extends Activity {

    /**
     * The values are read with getCharSequenceExtra, so a caller may pass either a plain String or
     * styled text under these keys.
     */
    static final String EXTRA_HEADER = "com.android.settings.ConfirmLockPattern.header";
    static final String EXTRA_FOOTER = "com.android.settings.ConfirmLockPattern.footer";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A recreated activity keeps the fragment the framework restores.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new KnoxSettingsConfirmPatternFragment())
                    .commit();
        }
    }

    public static class KnoxSettingsConfirmPatternFragment extends KnoxSettingsConfirmLockFragment {
        private LockPatternUtils mLockPatternUtils;
        private LockPatternView mLockPatternView;
        private TextView mHeaderText;
        private TextView mAttemptsText;

        /**
         * Posted 2000 ms after a wrong pattern to wipe it from the grid.
         */
        private Runnable mClearPatternRunnable = new Runnable() {
            public void run() {
                mLockPatternView.clearPattern();
            }
        };

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Created before onCreateView, whose listener calls checkPattern on it for every
            // finished stroke.
            mLockPatternUtils = new LockPatternUtils(getActivity());
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                Bundle savedInstanceState) {
            View view = inflater.inflate(R.layout.knox_settings_confirm_lock_pattern, container,
                    false);
            Intent intent = getActivity().getIntent();
            CharSequence header = intent.getCharSequenceExtra(EXTRA_HEADER);
            CharSequence footer = intent.getCharSequenceExtra(EXTRA_FOOTER);

            mHeaderText = (TextView) view.findViewById(R.id.confirm_lock_header);
            // A missing extra comes back as null, which falls back to draw_pattern. A missing
            // footer leaves whatever text the layout gives that view.
            if (header != null) {
                mHeaderText.setText(header);
            } else {
                mHeaderText.setText(R.string.draw_pattern);
            }
            TextView footerText = (TextView) view.findViewById(R.id.confirm_lock_footer);
            if (footer != null) {
                footerText.setText(footer);
            }
            mAttemptsText = (TextView) view.findViewById(R.id.confirm_lock_attempts);

            mLockPatternView = (LockPatternView) view.findViewById(R.id.confirm_lock_pattern_view);
            // With view saving off, a recreated screen does not restore a half-drawn or wrong
            // pattern and starts from an empty grid.
            mLockPatternView.setSaveEnabled(false);
            mLockPatternView.setOnPatternListener(new ConfirmPatternListener());

            Button cancelButton = (Button) view.findViewById(R.id.confirm_lock_cancel_button);
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getActivity().setResult(Activity.RESULT_CANCELED);
                    getActivity().finish();
                }
            });
            return view;
        }

        private class ConfirmPatternListener implements LockPatternView.OnPatternListener {

            public void onPatternStart() {
                // A new attempt cancels the pending wipe of the previous wrong one.
                mLockPatternView.removeCallbacks(mClearPatternRunnable);
            }

            /**
             * Nothing is checked while cells are being added; a pattern is judged only once it is
             * complete, in onPatternDetected.
             */
            public void onPatternCleared() {
            }

            public void onPatternCellAdded(List<LockPatternView.Cell> pattern) {
            }

            public void onPatternDetected(List<LockPatternView.Cell> pattern) {
                if (mLockPatternUtils.checkPattern(pattern)) {
                    mLockPatternView.setDisplayMode(LockPatternView.DisplayMode.Correct);
                    resetNumberOfAttempts();
                    Intent intent = new Intent();
                    // The result uses the same "password" key as the PIN and password screen, so a
                    // caller reads either confirmation the same way.
                    intent.putExtra("password", LockPatternUtils.patternToString(pattern));
                    getActivity().setResult(Activity.RESULT_OK, intent);
                    getActivity().finish();
                } else {
                    mLockPatternView.setDisplayMode(LockPatternView.DisplayMode.Wrong);
                    mHeaderText.setText(R.string.incorrect_pattern);
                    // pattern.size() > 3 means four cells or more: a three-cell stroke is marked
                    // wrong and shows incorrect_pattern but is not counted, while a four-cell
                    // wrong one is.
                    if (pattern.size() > 3) {
                        checkNumberOfAttempts();
                        setRemainingNumberOfAttemptsText(mAttemptsText);
                    }
                    // The clear is posted on the pattern view itself, so the removeCallbacks call
                    // on that same view in onPatternStart can cancel it if a new stroke begins
                    // within the 2000 ms.
                    mLockPatternView.postDelayed(mClearPatternRunnable, 2000L);
                }
            }
        }
    }
}
