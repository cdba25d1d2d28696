/*
 * Hosts a single fragment that asks for the current PIN or password, checks it with
 * LockPatternUtils and ends the activity with the outcome. The activity only places the fragment.
 * The fragment reads the stored password quality while building its view, and that one flag sets
 * the header, the keyboard type and the wrong-entry message. The keyboard's Done or Enter action
 * and the Next button both lead to handleNext, and Next stays disabled while the field is empty.
 * After a check, handleNext calls the attempt methods inherited from
 * KnoxSettingsConfirmLockFragment in a fixed order.
 */
package com.sec.knox.containeragent2.ui.settings.password;

import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.Intent;
import android.os.Bundle;
import android.os.UserHandle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.android.internal.widget.vendor.LockPatternUtils;
import com.sec.knox.containeragent2.R;

/**
 * Confirms the container's current PIN or password for KnoxSettingsChooseLockSettingsHelper. A
 * correct entry returns RESULT_OK with the entry in the "password" extra; Cancel or Back returns
 * RESULT_CANCELED. Wrong entries are counted against the device policy's limit by
 * KnoxSettingsConfirmLockFragment.
 */
public class KnoxSettingsConfirmPasswordActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A recreated activity keeps the fragment the framework restores.
        if (savedInstanceState == null) {
            // Replacing into android.R.id.content makes the fragment's view the whole window
            // content, so the activity needs no layout of its own.
            getFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new KnoxSettingsConfirmPasswordFragment())
                    .commit();
        }
    }

    public static class KnoxSettingsConfirmPasswordFragment extends KnoxSettingsConfirmLockFragment {
        /**
         * Built in onCreate, which the fragment lifecycle runs before onCreateView, so both
         * onCreateView and handleNext can rely on it being set.
         */
        private LockPatternUtils mLockPatternUtils;
        private TextView mHeaderText;
        private TextView mAttemptsText;
        private EditText mPasswordEntry;
        private Button mNextButton;
        /**
         * Set in onCreateView and read again in handleNext to pick incorrect_pin or incorrect_pwd,
         * so both texts follow the same quality check.
         */
        private boolean mIsNumeric = false;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            mLockPatternUtils = new LockPatternUtils(getActivity());
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                Bundle savedInstanceState) {
            View view = inflater.inflate(R.layout.knox_settings_confirm_lock_password, container,
                    false);
            // A PIN gets the number pad; every other quality the helper sends here is a password.
            int quality = mLockPatternUtils.getKeyguardStoredPasswordQuality(UserHandle.myUserId());
            // Reads the quality stored for the user this process runs as; for example,
            // PASSWORD_QUALITY_ALPHANUMERIC gives false here and so the text keyboard and the
            // enter_pwd header.
            mIsNumeric = quality == DevicePolicyManager.PASSWORD_QUALITY_NUMERIC
                    || quality == DevicePolicyManager.PASSWORD_QUALITY_NUMERIC_COMPLEX;

            mHeaderText = (TextView) view.findViewById(R.id.confirm_lock_header);
            mHeaderText.setText(mIsNumeric ? R.string.enter_pin : R.string.enter_pwd);
            mAttemptsText = (TextView) view.findViewById(R.id.confirm_lock_attempts);

            mPasswordEntry = (EditText) view.findViewById(R.id.confirm_lock_password_entry);
            // The password variations keep the entry masked in both cases; the numeric class only
            // swaps the keyboard for a digit pad.
            mPasswordEntry.setInputType(mIsNumeric
                    ? InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD
                    : InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            mPasswordEntry.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    // IME_NULL is the action id a hardware Enter key reports, so Enter submits the
                    // same way as the soft keyboard's Done. Returning true consumes the action,
                    // while false leaves every other action to the default handling.
                    if (actionId == EditorInfo.IME_ACTION_DONE
                            || actionId == EditorInfo.IME_NULL) {
                        handleNext();
                        return true;
                    }
                    return false;
                }
            });
            mPasswordEntry.addTextChangedListener(new TextWatcher() {
                public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
                public void onTextChanged(CharSequence s, int start, int before, int count) { }
                public void afterTextChanged(Editable s) {
                    // mNextButton is assigned further down, but this runs only on later edits,
                    // after onCreateView has returned. Clearing a wrong entry in handleNext also
                    // lands here with length 0, which disables Next again.
                    mNextButton.setEnabled(s.length() > 0);
                }
            });

            mNextButton = (Button) view.findViewById(R.id.confirm_lock_next_button);
            // The field starts empty and the watcher fires only on a change, so Next has to start
            // disabled here.
            mNextButton.setEnabled(false);
            mNextButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    handleNext();
                }
            });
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

        /**
         * An empty entry is ignored. A wrong entry is cleared and counted; at the policy's limit
         * KnoxSettingsConfirmLockFragment locks or removes the container.
         */
        private void handleNext() {
            String password = mPasswordEntry.getText().toString();
            // Only the button is disabled while the field is empty, so an empty Done or Enter
            // action can still reach this point and is dropped here.
            if (password.isEmpty()) {
                return;
            }
            if (mLockPatternUtils.checkPassword(password)) {
                // The count is reset before the result is set and the activity finishes, so a
                // correct entry does not leave earlier failures standing.
                resetNumberOfAttempts();
                Intent intent = new Intent();
                intent.putExtra("password", password);
                getActivity().setResult(Activity.RESULT_OK, intent);
                getActivity().finish();
            } else {
                // The steps run in order: the header shows the failure, the field is cleared, and
                // the attempt is counted before the remaining-attempts text is refreshed, so that
                // text is set after this failure is counted.
                mHeaderText.setText(mIsNumeric ? R.string.incorrect_pin : R.string.incorrect_pwd);
                mPasswordEntry.setText("");
                checkNumberOfAttempts();
                setRemainingNumberOfAttemptsText(mAttemptsText);
            }
        }
    }
}
