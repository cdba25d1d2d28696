/*
 * Shows the container's lock-screen password entry and checks what the user types against the
 * stored password. onFinishInflate wires up the heading, the show-password checkbox and the entry
 * field, and the entry and checkbox live in static fields of KnoxKeyguardViewHost. When sRotate is
 * set, the typed text, cursor and checkbox state in that host survive the view being rebuilt.
 * Typing sets mOnInput, and a done, next or enter action then calls VerifyPassword once.
 * VerifyPassword either hands off to backup security, reports success with the typed text, or
 * reports a failure, and then empties the field. setStage switches between the normal prompt and
 * the backup-PIN prompt.
 */
package com.sec.knox.containeragent2.ui.keyguard;

import android.app.enterprise.EnterpriseDeviceManager;
import android.app.enterprise.PasswordPolicy;
import android.content.Context;
import android.content.pm.PersonaInfo;
import android.os.PersonaManager;
import android.os.UserHandle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.internal.widget.vendor.LockPatternUtils;
import com.sec.knox.containeragent2.KnoxLog;
import com.sec.knox.containeragent2.R;

public class KnoxKeyguardPasswordView extends KnoxKeyguardSecurityView implements View.OnKeyListener {

  private Context mContext;
  private LinearLayout mBtnShow;
  private TextView mShowPwdText;
  private int mActiveQuality;
  private InputMethodManager imm;
  /**
   * True only in stage 1, as set by setStage. It makes VerifyPassword skip the password check, and
   * it makes typing show the backup-PIN heading instead of the attempts display.
   */
  private boolean isPasswordHint;
  private PersonaManager mPm = null;
  private PersonaInfo personaInfo = null;
  /**
   * Picks the fingerprint heading message in onFinishInflate: 1, 2 and 3 each choose a string, and
   * any other value leaves the heading untouched. It starts at 0, and no method in this class
   * assigns it.
   */
  private int mShowPrimaryReason = 0;
  /**
   * Set when a change leaves text in the entry and cleared when verification starts, so an enter
   * or done action on an untouched or emptied field does not submit again.
   */
  private boolean mOnInput = false;
  public KnoxKeyguardPasswordView(Context context) {
      this(context, null);
  }

  public KnoxKeyguardPasswordView(Context context, AttributeSet attrs) {
      super(context, attrs);
      isPasswordHint = false;
  }

  @Override
  protected void onFinishInflate() {
      super.onFinishInflate();
      mContext = getContext();


      KnoxLog.d("KnoxKeyguardPasswordView", "password inflated");

      mHeading1 = (TextView) findViewById(R.id.pwd_heading1);
      mPm = (PersonaManager) mContext.getSystemService("persona");
      personaInfo = mPm.getPersonaInfo(UserHandle.myUserId());

      // Built here only if the base view has not already supplied one. It is bound to the current
      // user, so the stored quality and checkPassword read that user's lock data.
      if (mLockPatternUtils == null) {
          mLockPatternUtils = new LockPatternUtils(mContext);
          mLockPatternUtils.setCurrentUser(UserHandle.myUserId());
      }

      mActiveQuality = mLockPatternUtils.getKeyguardStoredPasswordQuality(UserHandle.myUserId());

      if(isFromFingerQuality()){
          mHeading1.setGravity(Gravity.LEFT);
          switch(mShowPrimaryReason){
              case 1:
                  mHeading1.setText(mContext.getString(R.string.finger_first_access_after_boot));
                  break;
              case 2:
                  mHeading1.setText(mContext.getString(R.string.finger_locked_more_than_24_hour,24));
                  break;
              case 3:
                  mHeading1.setText(mContext.getString(R.string.finger_enroll_new_finger));
                  break;
              default:
                  break;
          }
      }
      else{
          mHeading1.setGravity(Gravity.CENTER);
      }

      mHeading2 = (TextView) findViewById(R.id.pwd_heading2);
      mHeading2.setFocusable(true);
      mHeading2.setOnKeyListener(this);
      mHeading2.setOnTouchListener(new OnTouchListener() {

          public boolean onTouch(View v, MotionEvent event) {

              switch (event.getAction()) {
                  case MotionEvent.ACTION_DOWN:
                      clearfocus();
                      if(v.getId() == R.id.pwd_heading2){
                          mHeading2.setBackgroundColor(0x507D7D7D);
                      }else{
                          v.setBackgroundColor(0x507D7D7D);
                      }
                      break;
                  case MotionEvent.ACTION_UP:
                      if(v.getId() == R.id.pwd_heading2){
                          mHeading2.setBackground(null);
                      }else{
                          v.setBackground(null);

                      }
                      break;
              }
              return false;
          }
      });

      mShowPwdText = (TextView) findViewById(R.id.show_pwd_text);
      // The checkbox is not clickable itself. Taps reach it through mBtnShow, and the centre key
      // reaches it through onKey; both toggle its checked state.
      KnoxKeyguardViewHost.sCbShow = (CheckBox) findViewById(R.id.show_pwd);
      KnoxKeyguardViewHost.sCbShow.setClickable(false);
      KnoxKeyguardViewHost.sCbShow.setFocusable(true);
      KnoxKeyguardViewHost.sCbShow.setOnKeyListener(this);

      EnterpriseDeviceManager edm = (EnterpriseDeviceManager) mContext.getSystemService("enterprise_policy");
      PasswordPolicy passPolicy = edm.getPasswordPolicy();


      // When policy does not allow revealing the password, no listeners are attached and the
      // checkbox and its label are hidden, so the entry stays masked.
      if(passPolicy.isPasswordVisibilityEnabled()){
          mBtnShow = (LinearLayout) findViewById(R.id.show_pwd_layout);
          mBtnShow.setOnClickListener(new OnClickListener() {

              @Override
              public void onClick(View view) {

                  clearfocus();
                  KnoxKeyguardViewHost.sCbShow.setChecked(!KnoxKeyguardViewHost.sCbShow.isChecked());
              }
          });

          KnoxKeyguardViewHost.sCbShow.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
              @Override
              public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                  // The caret position is read before the transformation method is swapped and
                  // restored afterwards, so revealing or hiding the text keeps the caret where it
                  // was; for example, a caret at 4 in "abcdef" stays at 4.
                  int posContainerPassword = KnoxKeyguardViewHost.sEntry.getSelectionStart();
                  if (!isChecked) {
                      KnoxKeyguardViewHost.sEntry.setTransformationMethod(PasswordTransformationMethod.getInstance());
                  } else {
                      KnoxKeyguardViewHost.sEntry.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                  }
                  KnoxKeyguardViewHost.sEntry.setSelection(posContainerPassword);
              }
          });
      }
      else{
          KnoxKeyguardViewHost.sCbShow.setVisibility(INVISIBLE);
          mShowPwdText.setVisibility(INVISIBLE);
      }

      KnoxKeyguardViewHost.sEntry = (EditText) findViewById(R.id.pwd_entry);

      // Unless this inflate follows a rotation, the text, cursor and show-state held in the host
      // are reset, so a fresh lock screen starts empty and masked.
      if(!KnoxKeyguardViewHost.sRotate){
          KnoxKeyguardViewHost.sPassword = "";
          KnoxKeyguardViewHost.sCursor = 0;
          KnoxKeyguardViewHost.sIsSwitchOn = false;
      }

      KnoxKeyguardViewHost.sEntry.setText(KnoxKeyguardViewHost.sPassword);
      KnoxKeyguardViewHost.sEntry.requestFocus();
      imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
      imm.showSoftInput(KnoxKeyguardViewHost.sEntry, InputMethodManager.SHOW_IMPLICIT);

      KnoxKeyguardViewHost.sEntry.setOnTouchListener(new OnTouchListener() {

          public boolean onTouch(View v, MotionEvent event) {
              switch (event.getAction()) {
                  case MotionEvent.ACTION_DOWN:
                      clearfocus();
                      imm.showSoftInput(KnoxKeyguardViewHost.sEntry, InputMethodManager.SHOW_IMPLICIT);
                      break;
              }
              return false;
          }
      });

      KnoxKeyguardViewHost.sEntry.setOnEditorActionListener(new TextView.OnEditorActionListener() {

          public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

              clearfocus();
              boolean result = true;

              // Check if this was the result of hitting the enter key
              if (actionId == EditorInfo.IME_NULL || actionId == EditorInfo.IME_ACTION_DONE
                      || actionId == EditorInfo.IME_ACTION_NEXT) {
                  // Only verify once some text has been typed since the last attempt
                  if (mOnInput) {
                      // Cleared before verifying. The setText("") in VerifyPassword then fires
                      // afterTextChanged with empty text, which leaves this flag false.
                      mOnInput = false;
                      VerifyPassword();
                  }
              } else {
                  // Other editor actions are not consumed, so their default handling still runs.
                  result = false;
              }
              return result;
          }
      });

      KnoxKeyguardViewHost.sEntry.addTextChangedListener(new TextWatcher() {
          @Override
          public void onTextChanged(CharSequence s, int start, int before, int count) {
          }

          @Override
          public void beforeTextChanged(CharSequence s, int start, int count, int after) {
          }

          @Override
          public void afterTextChanged(Editable s) {

              clearfocus();

              // Every edit counts as user activity, including the clearing after a verification.
              if (mCallback != null) {
                  mCallback.userActivity(0);
              }

              String enter = KnoxKeyguardViewHost.sEntry.getText().toString();

              if (enter.length() > 0) {
                  mOnInput = true;
                  // The else below belongs to this check: in backup-PIN mode, typing resets the
                  // heading to the backup-PIN prompt instead of showing attempts.
                  if(!isPasswordHint) {
                      if (mCallback != null) {
                          mCallback.showAttempts();
                  }
              }else{
                  mHeading1.setText(R.string.enter_backup_pin);
              }
          }
      }
      });

      disableActionPopup(KnoxKeyguardViewHost.sEntry);

      // Long presses are consumed, so no text-selection actions appear on the password entry.
      KnoxKeyguardViewHost.sEntry.setOnLongClickListener(new View.OnLongClickListener(){
         public boolean onLongClick(View view){
             return true;
         }
      });

      // Marks the field as a password for the keyboard. The IME options keep the keyboard from
      // taking over the screen with its own extracted text view.
      KnoxKeyguardViewHost.sEntry.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD
              | InputType.TYPE_TEXT_FLAG_AUTO_COMPLETE);

        KnoxKeyguardViewHost.sEntry.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI
                | EditorInfo.IME_FLAG_NO_FULLSCREEN);

      // Restores the saved caret first and then the checkbox state. setChecked runs after sEntry
      // has been assigned, so the change listener, if one is attached, applies the matching mask
      // to the new entry.
      setEntrySelection();
      KnoxKeyguardViewHost.sCbShow.setChecked(KnoxKeyguardViewHost.sIsSwitchOn);
  }

  private boolean isFromFingerQuality() {
      return false;
  }
  /**
   * In backup-PIN stage, the typed text is not checked; control passes to backup security.
   * Otherwise a matching password is handed to the callback and dismisses the view as unlocked
   * with code 1, and a mismatch is reported as a failed attempt and dismissed with false and 1. In
   * every case the entry is emptied afterwards.
   */
  private void VerifyPassword() {
      if (isPasswordHint) {
          mCallback.showBackupSecurity();
      } else if (mLockPatternUtils.checkPassword(KnoxKeyguardViewHost.sEntry.getText().toString())) {
              mCallback.setOldPassword(KnoxKeyguardViewHost.sEntry.getText().toString());
              mCallback.dismiss(true,1);

      } else {
          mCallback.reportFailedUnlockAttempt();
          mCallback.dismiss(false,1);
      }
      KnoxKeyguardViewHost.sEntry.setText("");
  }

  @Override
  public boolean onKey(View v, int keyCode, KeyEvent event) {

      // Key down clears the view's background and key up sets it, so the view that last received a
      // key stays highlighted until clearfocus runs.
      switch (event.getAction()) {
          case KeyEvent.ACTION_DOWN:
              v.setBackground(null);
              break;
          case KeyEvent.ACTION_UP:
              v.setBackgroundColor(0x507D7D7D);
              break;
      }

      if(v.getId() == R.id.show_pwd) {
          // Because the checkbox is not clickable, the centre key on release is how keyboard users
          // toggle show-password.
          if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER && event.getAction() == KeyEvent.ACTION_UP) {
              KnoxKeyguardViewHost.sCbShow.setChecked(!KnoxKeyguardViewHost.sCbShow.isChecked());
          }
      }
      // Keys on the password entry bring up the soft keyboard, and keys on any other view hide it.
      if(v.getId() == R.id.pwd_entry) {
          imm.showSoftInput(KnoxKeyguardViewHost.sEntry, InputMethodManager.SHOW_IMPLICIT);
      }
      else {
          imm.hideSoftInputFromWindow(KnoxKeyguardViewHost.sEntry.getWindowToken(), 0);
      }
      // Returning false lets the views still handle the key normally.
      return false;
  }

  @Override
  public void setStage(int stage) {
      // Stage 1 selects backup-PIN mode; every other value selects normal password mode.
      if (stage == 1) {
          isPasswordHint = true;
          mHeading1.setText(R.string.enter_backup_pin);
      }
      else{
          isPasswordHint = false;
          mHeading1.setText(R.string.enter_pwd);
      }

  }

  /**
   * Removes the highlight that the touch and key handlers put on the heading and checkbox.
   * Touches, edits and editor actions call this before doing anything else.
   */
  public void clearfocus(){
      mHeading2.setBackground(null);
      KnoxKeyguardViewHost.sCbShow.setBackground(null);
  }


  public void setEntrySelection(){
      setEntrySelection(KnoxKeyguardViewHost.sCursor);
  }

  public void setEntrySelection(int position){
      // Skipped when the entry is missing or empty, because a nonzero position on empty text would
      // be out of range.
      if(KnoxKeyguardViewHost.sEntry != null && !"".equals(KnoxKeyguardViewHost.sEntry.getText().toString())) {
          KnoxKeyguardViewHost.sEntry.setSelection(position);
      }
  }

}
