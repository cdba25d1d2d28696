/*
 * Runs a two-stage backup PIN screen: the user types a PIN of 4 to 16 characters, then types it
 * again to confirm, and on a match the PIN is stored as a preference and the activity finishes
 * with RESULT_OK. Every text change strips disallowed characters and calls updateUI, which reruns
 * BackupPINPolicy.checkPolicy and sets the hint text and the Next button. Next, the IME next
 * action or Enter calls nextStage, which either advances from stage 0 to 1 or compares the two
 * entries. mStage and mFirstPIN survive recreation through the saved instance state, and Cancel or
 * Back finish with RESULT_CANCELED.
 */
package com.sec.knox.containeragent2.ui.settings.password;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.text.method.SingleLineTransformationMethod;
import android.text.method.TransformationMethod;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.sec.knox.containeragent2.R;
import com.sec.knox.containeragent2.ui.settings.Utils;

public class KnoxSettingsBackupPINActivity extends Activity {

    /**
     * Stage 0 while the first PIN is typed, 1 while it is confirmed; nextStage only moves it from
     * 0 to 1, and reset puts it back to 0.
     */
    private int mStage = 0;
    private EditText mPINField;
    private TextView mPINInformationView;
    private Button mNextButton;
    private Button mPrevButton;
    private String mFirstPIN;
    /**
     * Holds the last checkPolicy code (1 empty, 2 too short, 3 too long, 100 acceptable) or 4,
     * which nextStage sets after a failed confirmation.
     */
    private int mPINState = 1;
    private ActionBar actionbar = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.knox_settings_backup_pin_activity);
        actionbar = getActionBar();
        actionbar.setTitle(getString(R.string.select_backup_pin));
        mPINInformationView = (TextView) findViewById(R.id.pin_information_view);
        mPINField = (EditText) findViewById(R.id.pin_field);
        mNextButton = (Button) findViewById(R.id.next_button);
        mPrevButton = (Button) findViewById(R.id.cancel_button);
        mPINField.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        mPINField.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                // Keeps only digits, dots and commas, so "12a3" becomes "123". Writing the result
                // back fires this listener again, but that pass finds nothing to strip and does
                // not call setText again.
                String resultString = s.toString().replaceAll("[^0-9.,]+", "");
                if (!s.toString().equals(resultString)) {
                    mPINField.setText(resultString);
                    // Puts the cursor at the end of the cleaned text after the replacement.
                    mPINField.setSelection(resultString.length());
                }
                updateUI();
            }
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
        });
        mPINField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // event is null for plain IME actions, so it is checked before reading the key
                // code; returning false lets default editor handling continue.
                if (actionId == EditorInfo.IME_ACTION_NEXT
                        || event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                    setResult(RESULT_OK);
                    nextStage();
                }
                return false;
            }
        });
        mNextButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                setResult(RESULT_OK);
                nextStage();
            }
        });
        mPrevButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                setResult(Activity.RESULT_CANCELED);
                finish();
            }
        });
        // Starts at stage 0 with an empty field, so updateUI shows the select prompt and disables
        // Next; a restored stage from onRestoreInstanceState replaces this afterwards.
        reset();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Masks the field on every resume and refreshes the UI so a restored stage takes effect.
        showPassword(false);
        updateUI();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Saved so that recreation during confirmation keeps the stage and the first PIN.
        savedInstanceState.putInt("ui_stage", mStage);
        savedInstanceState.putString("first_pin", mFirstPIN);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        mStage = savedInstanceState.getInt("ui_stage");
        mFirstPIN = savedInstanceState.getString("first_pin");
    }

    private void reset() {
        mStage = 0;
        updateUI();
    }

    private void updateUI() {
        // In stage 0 the hint and Next button follow the policy code; cases 2 and 4 change only
        // the text and leave the button as it was.
        if (mStage == 0) {
            updateState();
            switch (mPINState) {
                case 1:
                    mPINInformationView.setText(R.string.select_backup_pin);
                    mNextButton.setEnabled(false);
                    break;
                case 100:
                    mPINInformationView.setText(R.string.tap_next_when_finished);
                    mNextButton.setEnabled(true);
                    break;
                case 2:
                    // Fills the message with the minimum length, 4.
                    mPINInformationView.setText(String.format(getString(
                            R.string.pin_must_contain_at_least_4_numbers),
                            BackupPINPolicy.MINIMUM_PASSWORD_LENGTH));
                    break;
                case 3:
                    mPINInformationView.setText(String.format(getString(
                            R.string.lockpassword_pin_too_long),
                            BackupPINPolicy.MAXIMUM_PASSWORD_LENGTH));
                    mNextButton.setEnabled(false);
                    break;
                case 4:
                    mPINInformationView.setText(R.string.incorrect_backup_pin);
                    break;
            }
        } else {
            // mPINState is read before updateState runs, so a 4 left by a failed confirmation
            // shows the mismatch message once; the next edit recomputes the code and restores the
            // confirm prompt.
            mPINInformationView.setText(R.string.confirm_pin);
            if (mPINState == 4) {
                mPINInformationView.setText(R.string.incorrect_backup_pin);
                // Selects the wrong entry so new typing replaces it.
                mPINField.selectAll();
            }
            updateState();
            // In stage 1 any non-empty entry enables Next; length is not rechecked here because
            // only the match with the first PIN decides.
            if (mPINField.getText().toString().length() > 0) {
                mNextButton.setEnabled(true);
            } else {
                mNextButton.setEnabled(false);
            }
        }
    }

    private void nextStage() {

        switch (mStage) {
            case 0:
                // Advances only for an acceptable PIN. mStage is set before the field is cleared,
                // so the watcher fired by setText("") already renders stage 1.
                if (mPINState == 100) {
                    mStage = 1;
                    mFirstPIN = mPINField.getText().toString();
                    mPINField.setText("");
                }
                updateUI();
                break;
            case 1:
                // Exact string comparison with the first entry; a match saves the PIN and
                // finishes, a mismatch stays in stage 1 and shows the error.
                if (mFirstPIN.equals(mPINField.getText().toString())) {
                    saveBackupPINCode(mFirstPIN);
                    setResult(RESULT_OK);
                    hideKeyboard();
                    finish();
                } else {
                    mPINState = 4;
                    updateUI();
                }
                break;
        }
    }

    private void saveBackupPINCode(String PIN) {
        // Stores the PIN through Utils.savePreference under the name "BACKUP_PIN" with the key
        // "key".
        Utils.savePreference(KnoxSettingsBackupPINActivity.this, "BACKUP_PIN",
                "key", PIN);
    }

    private void updateState() {
        mPINState = BackupPINPolicy.checkPolicy(mPINField.getText().toString());
    }

    private void showPassword(boolean show) {
        // Changing the transformation method can move the cursor, so the selection is saved and
        // put back.
        int selection = mPINField.getSelectionStart();
        TransformationMethod method = show ? SingleLineTransformationMethod.getInstance()
                : PasswordTransformationMethod.getInstance();
        mPINField.setTransformationMethod(method);
        mPINField.setSelection(selection);
    }

    /**
     * checkPolicy maps the length to a code: 0 gives 1, 1 to 3 gives 2, more than 16 gives 3,
     * otherwise 100; "12345" gives 100. Dots and commas count toward the length.
     */
    static class BackupPINPolicy {
        public static final int MINIMUM_PASSWORD_LENGTH = 4;

        public static final int MAXIMUM_PASSWORD_LENGTH = 16;

        public static int checkPolicy(String password) {
            if (password.length() == 0) {
                return 1;
            } else if (password.length() > 0 && password.length() < MINIMUM_PASSWORD_LENGTH) {
                return 2;
            } else if (password.length() > MAXIMUM_PASSWORD_LENGTH) {
                return 3;
            }
            return 100;
        }
    }

    private void hideKeyboard() {
        // Looks the field up again if it is not yet assigned.
        if (mPINField == null)
            mPINField = (EditText) findViewById(R.id.pin_field);
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(mPINField.getWindowToken(), 0);
    }

    @Override
    public void onBackPressed() {
        // Reports cancellation to the caller before finishing.
        setResult(Activity.RESULT_CANCELED);
        KnoxSettingsBackupPINActivity.this.finish();
        super.onBackPressed();
    }

}
