/*
 * Builds the password unlock screen and stores its widgets on the LockActivity host, whose shared
 * fields (headings, entry, checkbox, attempt counters) all listeners here read and write.
 * onCreateView shows the step image matching isFingerPlus, raises the soft keyboard and sends the
 * Done action to the host's verifyPasswordAndUnlock. The first typed character swaps the first
 * heading to a remaining-attempts message, and a checkbox toggles masking while keeping the
 * cursor. The second heading either binds a bridge service or opens a confirmation dialog,
 * depending on the container's configuration type.
 */
package com.sec.knox.containeragent2.ui.keyguard;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.PersonaManager;
import android.os.UserHandle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sec.enterprise.knox.container.KnoxContainerManager;
import com.sec.knox.containeragent2.R;

public class KeyguardPasswordFragment extends Fragment {

	private View myView;
	private ImageView knoxStep1;
	private ImageView knoxStep2;
	private LockActivity mLockActivity = null;

	public KeyguardPasswordFragment() {
	}

	
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
			
		// The host is cast to LockActivity, so any other host activity throws ClassCastException;
		// the step images come from the activity's layout, not the inflated view.
		mLockActivity = (LockActivity) getActivity();
		myView = inflater.inflate(R.layout.keyguard_password_view, container, false);
		
		knoxStep1 = (ImageView) this.getActivity().findViewById(R.id.knoxStep1);
		knoxStep2 = (ImageView) this.getActivity().findViewById(R.id.knoxStep2);
		// With isFingerPlus, step 1 is hidden and step 2 shown; otherwise only step 2 is hidden
		// and step 1 keeps its layout visibility.
		if(mLockActivity.isFingerPlus){
			knoxStep1.setVisibility(View.GONE);
			knoxStep2.setVisibility(View.VISIBLE);
		}else{
			knoxStep2.setVisibility(View.GONE);
		}
		
		// initialize the fields with password set view
		mLockActivity.heading1 = (TextView) myView.findViewById(R.id.pwd_heading1);
		mLockActivity.heading2 = (TextView) myView.findViewById(R.id.pwd_heading2);
		mLockActivity.showPwdText = (TextView) myView.findViewById(R.id.show_pwd_text);
		mLockActivity.cbShow = (CheckBox) myView.findViewById(R.id.show_pwd);
		// The checkbox takes no clicks or focus itself; when visibility is allowed, taps on the
		// surrounding layout flip it, which fires the change listener set below.
		mLockActivity.cbShow.setClickable(false);
		mLockActivity.cbShow.setFocusable(false);
		if (mLockActivity.bIsPasswordVisibility) {
			mLockActivity.btnShow = (LinearLayout) myView.findViewById(R.id.show_pwd_layout);
			mLockActivity.btnShow.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					mLockActivity.cbShow.setChecked(!mLockActivity.cbShow.isChecked());
				}
			});
		}
		
		mLockActivity.entry = (EditText) myView.findViewById(R.id.pwd_entry);
		mLockActivity.entry.requestFocus();
		
		WindowManager.LayoutParams wmLp = mLockActivity.getWindow().getAttributes();
		wmLp.softInputMode = WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE;
				
		mLockActivity.BringupSoftKeyboard();
		
		mLockActivity.entry.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Only the Done action verifies; isFingerPlus is cleared first, so the host reads
				// it as false inside verifyPasswordAndUnlock(1). Returning false keeps the
				// editor's default handling.
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					if(mLockActivity.isFingerPlus)
						mLockActivity.isFingerPlus = false;
					((LockActivity)getActivity()).verifyPasswordAndUnlock(1);
				}
				return false;
			}
		});
		
		mLockActivity.entry.addTextChangedListener( new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before, int count) { }
			public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
			public void afterTextChanged(Editable s) {
				// onInput makes this run once, on the first non-empty text, until the host clears
				// it. Example: MaxAttempts 5 and totalAttempts 4 leave 1, using the singular
				// string; totalAttempts 2 formats 3 into the plural string.
				if (!mLockActivity.onInput && mLockActivity.entry.getText().toString().length() > 0 ) {
					mLockActivity.onInput = true;
					if (mLockActivity.MaxAttempts - mLockActivity.totalAttempts == 1) {
						mLockActivity.heading1.setText(getResources().getString(R.string.attempt_left));
					} else {
						mLockActivity.heading1.setText(String.format(getResources().getString(R.string.attempts_left), mLockActivity.MaxAttempts - mLockActivity.totalAttempts));
					}
				}
			}
		});
		
		// Long presses are consumed by returning true, alongside the disabled action popup.
		KnoxKeyguardSecurityView.disableActionPopup(mLockActivity.entry);
		mLockActivity.entry.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				return true;
			}
		});
	
		// password input type
		mLockActivity.entry.setInputType(InputType.TYPE_TEXT_FLAG_AUTO_COMPLETE | InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
		// confirmEntry is only set elsewhere; when present it gets the password type without
		// auto-complete.
		if (mLockActivity.confirmEntry != null) {
			mLockActivity.confirmEntry.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
		}
		
		// add show password check box listener
		if (mLockActivity.cbShow != null) { 
			mLockActivity.cbShow.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					int posContainerPassword, posReContainerPassword = 0;
					
					// Cursor positions are saved before the transformation changes and restored
					// after, with the confirm field's position staying 0 when that field is
					// absent.
					posContainerPassword = mLockActivity.entry.getSelectionStart();
					if (mLockActivity.confirmEntry != null) {
						posReContainerPassword = mLockActivity.confirmEntry.getSelectionStart();
					}
					
					// Unchecked masks the characters; checked uses
					// HideReturnsTransformationMethod, which shows the plain text.
					if (!isChecked) {
						mLockActivity.entry.setTransformationMethod(PasswordTransformationMethod.getInstance());
						if (mLockActivity.confirmEntry != null) {
							mLockActivity.confirmEntry.setTransformationMethod(PasswordTransformationMethod.getInstance());	
						}
					} else {
						mLockActivity.entry.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
						if (mLockActivity.confirmEntry != null) {
							mLockActivity.confirmEntry.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
						}
					}
					
					mLockActivity.entry.setSelection(posContainerPassword);
					if (mLockActivity.confirmEntry != null) {
						mLockActivity.confirmEntry.setSelection(posReContainerPassword);
					}
				}
			});
		}

		// remember the current heading text
		if ( mLockActivity.heading1 != null && mLockActivity.heading1.getText() != null) {
			mLockActivity.head = mLockActivity.heading1.getText().toString();
		}
		
		// hide the "show password" option when password visibility is disabled
		if (mLockActivity.bIsPasswordVisibility != true && mLockActivity.cbShow != null) {
			mLockActivity.cbShow.setVisibility(View.INVISIBLE);
			mLockActivity.showPwdText.setVisibility(View.INVISIBLE);
		}
		// In a managed configuration, a non-empty persona account makes the second heading bind
		// the bridge service through the host's connection, and an empty one blanks it; otherwise
		// it opens the host's dialog with 101.
		mLockActivity.mPm =(PersonaManager)getActivity().getSystemService("persona");
		if(KnoxContainerManager.getConfigurationType(UserHandle.myUserId()).isUserManaged()){
			mLockActivity.saccount = mLockActivity.mPm.getPersonaSamsungAccount(getActivity().getUserId());

			if (mLockActivity.heading2 != null ) {
				if(!mLockActivity.saccount.equals("")) {
					mLockActivity.heading2.setOnClickListener(new OnClickListener() {public void onClick(View view) {
						Intent i = new Intent();
						i.setAction("com.samsung.knox.bridgeservice");
						i.setPackage("com.sec.knox.bridge");
						getActivity().bindService(i, mLockActivity.bridgeServiceConnection,Context.BIND_AUTO_CREATE);
					}});
				} else
					mLockActivity.heading2.setText("");
			}
		} else {
			if (mLockActivity.heading2 != null ) {
				mLockActivity.heading2.setOnClickListener(new OnClickListener(){
					public void onClick(View view){
						mLockActivity.showConfirmUnuseDialog(101);
					}});
			}
		}			
		return myView;
	}
}
