/*
 * Shows a numeric PIN pad that fills the static entry field held by KnoxKeyguardViewHost and
 * checks the result through the inherited LockPatternUtils. Digits and delete come either from a
 * click or from an Enter key press on a focused key. Both paths end by recomputing mOnInput from
 * the entry's length and, when the entry is non-empty, asking the callback to show attempts. OK,
 * or Enter in the entry, verifies only while mOnInput is true, and clears that flag first so one
 * submission cannot verify twice. Touch and key listeners paint a highlight on the active key, and
 * the soft keyboard is kept hidden throughout.
 */
package com.sec.knox.containeragent2.ui.keyguard;

import android.content.Context;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sec.knox.containeragent2.KnoxLog;
import com.sec.knox.containeragent2.R;

public class KnoxKeyguardPinView extends KnoxKeyguardSecurityView implements
        View.OnClickListener, View.OnKeyListener, View.OnTouchListener {
    private ImageButton mBtnDelete = null;
    private TextView mNumOK = null;
    private RelativeLayout mLayoutDelete = null;
    /**
     * True while the entry holds at least one character. It gates verification and is cleared
     * before verifying, so a second OK or Enter before the next digit does nothing.
     */
    private boolean mOnInput = false;
    private Context mContext;
    /**
     * The ten digit keys indexed by their digit, so mNumKey[3] is the view with id num3.
     */
    private RelativeLayout mNumKey[];
    /**
     * Used only to hide the soft keyboard once after inflation; the entry's touch listener fetches
     * its own manager.
     */
    private InputMethodManager imm;

    public KnoxKeyguardPinView(Context context) {
        this(context, null);
    }

    public KnoxKeyguardPinView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Kept for the resource lookups and system service calls made here and inside the
        // listeners below.
        mContext=this.getContext();
        KnoxLog
                .d("KnoxKeyguardPinView", "pin inflated");
        mLayoutDelete = (RelativeLayout) findViewById(R.id.btn_pin_delete_layout);
        mHeading1 = (TextView) findViewById(R.id.pin_heading1);
        mHeading2 = (TextView) findViewById(R.id.pin_heading2);
        // The subheading takes part in touch highlighting and keyboard focus like a key, but it
        // does not enter or submit anything.
        mHeading2.setOnTouchListener(this);
        mHeading2.setFocusable(true);
        mHeading2.setOnKeyListener(this);

        mBtnDelete = (ImageButton) findViewById(R.id.btn_pin_delete);
        mBtnDelete.setOnClickListener(this);
        mBtnDelete.setOnTouchListener(this);
        mBtnDelete.setFocusable(true);
        mBtnDelete.setOnKeyListener(this);

        // The entry lives in a static field of the view host, so the typed PIN can outlive this
        // view. Every handler here reads and writes that shared field rather than a view of its
        // own.
        KnoxKeyguardViewHost.sEntry = (EditText) findViewById(R.id.pin_entry);
        // When the view is rebuilt for a rotation, the host's saved password is kept and written
        // back below, so the digits typed so far survive. Otherwise the entry starts empty.
        if(!KnoxKeyguardViewHost.sRotate) {
            KnoxKeyguardViewHost.sPassword = "";
        }
        KnoxKeyguardViewHost.sEntry.setText(KnoxKeyguardViewHost.sPassword);
        // Focusable so it can receive Enter, but not clickable, with no cursor and no soft input
        // on focus, so digits arrive only through the keypad.
        KnoxKeyguardViewHost.sEntry.setFocusable(true);
        KnoxKeyguardViewHost.sEntry.setClickable(false);
        KnoxKeyguardViewHost.sEntry.setCursorVisible(false);
        KnoxKeyguardViewHost.sEntry.setShowSoftInputOnFocus(false);

        // The PIN is entered through the on-screen keypad, so keep the soft keyboard hidden
        imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(KnoxKeyguardViewHost.sEntry.getWindowToken(), 0);

        // Consuming every touch keeps taps from placing a cursor or starting a selection, and
        // hides the keyboard in case one is showing.
        KnoxKeyguardViewHost.sEntry.setOnTouchListener(new OnTouchListener() {
            public boolean onTouch(View v, MotionEvent e) {
                InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(KnoxKeyguardViewHost.sEntry.getWindowToken(), 0);
                return true;
            }
        });

        // Enter in the entry submits like OK. It is reported handled even when the entry is empty,
        // so the key goes no further.
        KnoxKeyguardViewHost.sEntry.setOnKeyListener(new OnKeyListener() {

            public boolean onKey(View v, int keyCode, KeyEvent event) {
                boolean handled = false;

                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    if (keyCode == KeyEvent.KEYCODE_ENTER) {
                        if (mOnInput) {
                            mOnInput = false;
                            VerifyPassword();
                        }
                        handled = true;
                    }
                }
                return handled;
            }

        });

        // Keys are found by the resource names num0 to num9 in the app's package, so each of those
        // ids must exist in the inflated layout for this loop to complete.
        mNumKey = new RelativeLayout[10];
        int id = 0;

        for (int i = 0; i < 10; i++) {
            id = mContext.getResources().getIdentifier("num" + i, "id", mContext.getPackageName());
            mNumKey[i] = (RelativeLayout) findViewById(id);
            mNumKey[i].setFocusable(true);
            mNumKey[i].setOnClickListener(this);
            mNumKey[i].setOnTouchListener(this);
            mNumKey[i].setOnKeyListener(this);
        }

        mNumOK = (TextView) findViewById(R.id.numOK);
        mNumOK.setOnClickListener(this);
        mNumOK.setOnTouchListener(this);
        mNumOK.setFocusable(true);
        mNumOK.setOnKeyListener(this);

        // A long press on delete clears the whole entry at once. Returning true stops the ordinary
        // click from also firing, which is why mOnInput is reset here directly.
        mBtnDelete.setOnLongClickListener(new OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                boolean handled = false;
                if (KnoxKeyguardViewHost.sEntry != null) {
                    KnoxKeyguardViewHost.sEntry.setText("");
                    mOnInput = false;
                    handled = true;
                }
                return handled;
            }

        });

        // Together with the consuming long-click listener below, this keeps the entry from
        // offering text selection or a cut, copy and paste menu.
        disableActionPopup(KnoxKeyguardViewHost.sEntry);
        KnoxKeyguardViewHost.sEntry.setOnLongClickListener(new OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                return true;
            }

        });

        // Numeric password input masks the digits shown in the entry.
        KnoxKeyguardViewHost.sEntry.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
    }

    /**
     * Handles a tap on any key. For example, with the entry holding 12, delete leaves 1, while
     * digit 7 makes 127.
     */
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_pin_delete:
                String temp = KnoxKeyguardViewHost.sEntry.getText().toString();
                int len = temp.length();
                // Nothing is removed from an empty entry.
                if (len >= 1)
                    KnoxKeyguardViewHost.sEntry.setText(temp.substring(0, len - 1));
                break;
            case R.id.num1:
                KnoxKeyguardViewHost.sEntry.append("1");
                break;
            case R.id.num2:
                KnoxKeyguardViewHost.sEntry.append("2");
                break;
            case R.id.num3:
                KnoxKeyguardViewHost.sEntry.append("3");
                break;
            case R.id.num4:
                KnoxKeyguardViewHost.sEntry.append("4");
                break;
            case R.id.num5:
                KnoxKeyguardViewHost.sEntry.append("5");
                break;
            case R.id.num6:
                KnoxKeyguardViewHost.sEntry.append("6");
                break;
            case R.id.num7:
                KnoxKeyguardViewHost.sEntry.append("7");
                break;
            case R.id.num8:
                KnoxKeyguardViewHost.sEntry.append("8");
                break;
            case R.id.num9:
                KnoxKeyguardViewHost.sEntry.append("9");
                break;
            case R.id.num0:
                KnoxKeyguardViewHost.sEntry.append("0");
                break;
            // Verification clears the entry, so the length check below then sets mOnInput back to
            // false.
            case R.id.numOK:
                if (mOnInput) {
                    mOnInput = false;
                    VerifyPassword();
                }
                break;
            default:
                break;
        }

        // After any click, every highlight left by onTouch or onKey is removed.
        for (int i = 0; i < 10; i++)
            mNumKey[i].setBackground(null);

        mNumOK.setBackground(null);
        mLayoutDelete.setBackground(null);
        mHeading2.setBackground(null);

        // Runs after every click, so mOnInput always matches the entry's current content. A
        // non-empty entry also triggers showAttempts on the callback each time.
        if (KnoxKeyguardViewHost.sEntry.getText().toString().length() > 0) {
            mOnInput = true;
            mCallback.showAttempts();
        } else {
            mOnInput = false;
        }
    }

    /**
     * Handles hardware or D-pad keys on a focused key view. The highlight is the reverse of touch:
     * the key is unmarked while the key is down and marked once it is released, so the focused key
     * stays highlighted.
     */
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        switch (event.getAction()) {
            case KeyEvent.ACTION_DOWN:
                // The delete button's highlight is drawn on its enclosing layout, not on the
                // button itself.
                if (v.getId() == R.id.btn_pin_delete)
                    mLayoutDelete.setBackground(null);
                else
                    v.setBackground(null);
                break;
            case KeyEvent.ACTION_UP:
                if (v.getId() == R.id.btn_pin_delete)
                    mLayoutDelete.setBackgroundColor(0x50509DAE);
                else
                    v.setBackgroundColor(0x50509DAE);
                break;
        }

        // A key acts once, on key down, and consumes Enter there (see the return below), so the
        // key's own click does not run it again on key up.
        if (event.getAction() != KeyEvent.ACTION_DOWN)
            return false;

        // Only Enter enters a digit, deletes or submits; any other key code leaves the entry
        // unchanged here.
        switch (v.getId()) {
            case R.id.btn_pin_delete:
                if (keyCode == KeyEvent.KEYCODE_ENTER) {
                    String temp = KnoxKeyguardViewHost.sEntry.getText().toString();
                    int len = temp.length();
                    if (len >= 1)
                        KnoxKeyguardViewHost.sEntry.setText(temp.substring(0, len - 1));
                }
                break;
            case R.id.num1:
                if (keyCode == KeyEvent.KEYCODE_ENTER)
                    KnoxKeyguardViewHost.sEntry.append("1");
                break;
            case R.id.num2:
                if (keyCode == KeyEvent.KEYCODE_ENTER)
                    KnoxKeyguardViewHost.sEntry.append("2");
                break;
            case R.id.num3:
                if (keyCode == KeyEvent.KEYCODE_ENTER)
                    KnoxKeyguardViewHost.sEntry.append("3");
                break;
            case R.id.num4:
                if (keyCode == KeyEvent.KEYCODE_ENTER)
                    KnoxKeyguardViewHost.sEntry.append("4");
                break;
            case R.id.num5:
                if (keyCode == KeyEvent.KEYCODE_ENTER)
                    KnoxKeyguardViewHost.sEntry.append("5");
                break;
            case R.id.num6:
                if (keyCode == KeyEvent.KEYCODE_ENTER)
                    KnoxKeyguardViewHost.sEntry.append("6");
                break;
            case R.id.num7:
                if (keyCode == KeyEvent.KEYCODE_ENTER)
                    KnoxKeyguardViewHost.sEntry.append("7");
                break;
            case R.id.num8:
                if (keyCode == KeyEvent.KEYCODE_ENTER)
                    KnoxKeyguardViewHost.sEntry.append("8");
                break;
            case R.id.num9:
                if (keyCode == KeyEvent.KEYCODE_ENTER)
                    KnoxKeyguardViewHost.sEntry.append("9");
                break;
            case R.id.num0:
                if (keyCode == KeyEvent.KEYCODE_ENTER)
                    KnoxKeyguardViewHost.sEntry.append("0");
                break;
            case R.id.numOK:
                if (keyCode == KeyEvent.KEYCODE_ENTER) {
                    if (mOnInput) {
                        mOnInput = false;
                        VerifyPassword();
                    }
                }
                break;
            default:
                break;
        }

        // Any key down, Enter or not, reaches this update, so showAttempts is called whenever the
        // entry is non-empty.
        if (KnoxKeyguardViewHost.sEntry.getText().toString().length() > 0) {
            mOnInput = true;
            mCallback.showAttempts();
        } else {
            mOnInput = false;
        }

        // The subheading keeps Enter for its own click.
        return keyCode == KeyEvent.KEYCODE_ENTER && v != mHeading2;
    }

    /**
     * Gives pressed feedback on touch: down clears all highlights and marks the touched key, and
     * up unmarks it.
     */
    public boolean onTouch(View v, MotionEvent e) {
        switch (e.getAction()) {
            case MotionEvent.ACTION_DOWN:
                for (int i = 0; i < 10; i++)
                    mNumKey[i].setBackground(null);

                mNumOK.setBackground(null);
                mLayoutDelete.setBackground(null);
                mHeading2.setBackground(null);

                if (v.getId() == R.id.btn_pin_delete)
                    mLayoutDelete.setBackgroundColor(0x50509DAE);
                else
                    v.setBackgroundColor(0x50509DAE);
                break;
            case MotionEvent.ACTION_UP:
                if (v.getId() == R.id.btn_pin_delete)
                    mLayoutDelete.setBackground(null);
                else
                    v.setBackground(null);
                break;
        }
        // Returning false lets the view go on to its normal click or long-click handling, where
        // the digit is actually applied.
        return false;
    }

    /**
     * Checks the entry against the stored password. On a match the entered text is passed on as
     * the old password and the callback dismisses as verified. Otherwise a failed attempt is
     * reported and it dismisses as not verified. Both calls pass 2 as the lock type.
     */
    private void VerifyPassword() {
        if (mLockPatternUtils.checkPassword(KnoxKeyguardViewHost.sEntry.getText().toString())) {
            mCallback.setOldPassword(KnoxKeyguardViewHost.sEntry.getText().toString());
            mCallback.dismiss(true, 2);
        } else {
            mCallback.reportFailedUnlockAttempt();
            mCallback.dismiss(false, 2);
        }
        // The entry is cleared in both outcomes, so the PIN does not remain in the field after a
        // check.
        KnoxKeyguardViewHost.sEntry.setText("");
    }
}
