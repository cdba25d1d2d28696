/*
 * Builds the PIN keypad screen and writes its heading, entry and account fields into the hosting
 * LockActivity, which holds the shared state and does the verification. Digit buttons num0 to num9
 * append to the shared entry field. The delete button removes the last digit on a click and clears
 * the field on a long press. OK calls verifyPasswordAndUnlock(2). The second heading acts as a
 * forgot-PIN link whose action depends on whether the container is user-managed and has an
 * account. The remaining-attempts count appears when typing starts while onInput is false.
 */
package com.sec.knox.containeragent2.ui.keyguard;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.PersonaManager;
import android.os.UserHandle;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sec.enterprise.knox.container.KnoxContainerManager;
import com.sec.knox.containeragent2.R;

public class KeyguardPinFragment extends Fragment implements View.OnClickListener {
	
	private View myView;
	private ImageView knoxStep1;
	private ImageView knoxStep2;
	private RelativeLayout[] numKey;
	private RelativeLayout layoutDelete = null;
	private ImageButton btnDelete = null;
	private TextView numOK = null;

	private LockActivity mLockActivity = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// The fragment must be hosted by LockActivity, since this cast throws otherwise and every
		// later step shares state through it.
		mLockActivity = ((LockActivity)getActivity());

		Log.d("KnoxKeygaurdUi", "just PIN Keyguard start");

		myView = inflater.inflate(R.layout.keyguard_pin_view, container, false);

		// The step images come from the activity layout, not from this fragment's view, so they
		// must already exist there.
		knoxStep1 = (ImageView) getActivity().findViewById(R.id.knoxStep1);
		knoxStep2 = (ImageView) getActivity().findViewById(R.id.knoxStep2);

		if ( mLockActivity.isFingerPlus ) {
			knoxStep1.setVisibility(View.GONE);
			knoxStep2.setVisibility(View.VISIBLE);
		} else {
			knoxStep2.setVisibility(View.GONE);
		}

		layoutDelete = (RelativeLayout)myView.findViewById(R.id.btn_pin_delete_layout);
		mLockActivity.heading1 = (TextView) myView.findViewById(R.id.pin_heading1);
		mLockActivity.heading2 = (TextView) myView.findViewById(R.id.pin_heading2);
		btnDelete = (ImageButton) myView.findViewById(R.id.btn_pin_delete);
		btnDelete.setOnClickListener(this);
		mLockActivity.entry = (EditText) myView.findViewById(R.id.pin_entry);
		// The entry cannot take focus or clicks, so digits reach it only through the keypad
		// buttons.
		mLockActivity.entry.setFocusable(false);
		mLockActivity.entry.setClickable(false);
		numKey = new RelativeLayout[10];
		int id = 0;

		// Keys are found by resource name, so the layout must contain ids num0 through num9; a
		// missing one leaves a null and setOnClickListener throws.
		for (int i = 0; i < 10; i++) {
			id = getResources().getIdentifier("num" + i, "id", getActivity().getPackageName());
			numKey[i] = (RelativeLayout)myView.findViewById(id);
			numKey[i].setOnClickListener(this);
		}

		numOK = (TextView) myView.findViewById(R.id.numOK);
		numOK.setOnClickListener(this);

		btnDelete.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				// Long-pressing delete clears the whole entry and consumes the press.
				boolean ret = false;
				if (mLockActivity.entry != null) {
					mLockActivity.entry.setText("");
					ret = true;
				}
				return ret;
			}
		});

		KnoxKeyguardSecurityView.disableActionPopup(mLockActivity.entry);
		// prevent pin text,copy,selectAll popup on EditText view.
		mLockActivity.entry.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				return true;
			}
		});
		// The number-password type masks the digits as they appear.
		mLockActivity.entry.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);

		if (mLockActivity.confirmEntry != null) {
			mLockActivity.confirmEntry.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
		}

		mLockActivity.mPm = (PersonaManager) getActivity().getSystemService("persona");
		// For a user-managed container, the link binds the bridge service only when an account
		// name is present; with an empty account the link text is cleared and it gets no click
		// action. Other containers show confirm dialog 101 instead.
		if (KnoxContainerManager.getConfigurationType(UserHandle.myUserId()).isUserManaged()) {
			mLockActivity.saccount = mLockActivity.mPm.getPersonaSamsungAccount(getActivity().getUserId());
			// forgot PIN click action
			if (mLockActivity.heading2 != null) {
				// saccount must be non-null here, since equals is called on it.
				if(!mLockActivity.saccount.equals("")) {
					mLockActivity.heading2.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							Intent i = new Intent();
							i.setAction("com.samsung.knox.bridgeservice");
							i.setPackage("com.sec.knox.bridge");
							getActivity().bindService(i, mLockActivity.bridgeServiceConnection, Context.BIND_AUTO_CREATE);
						}
					});
				} else {
					mLockActivity.heading2.setText("");
				}
			}
		} else {
			if (mLockActivity.heading2 != null) {
				mLockActivity.heading2.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						mLockActivity.showConfirmUnuseDialog(101);
					}
				});
			}
		}

		return myView;
	}

	@Override
	public void onClick(View v) {

		// The listener tints the clicked view on press and clears the tint on release; for the
		// delete button the tint goes on its surrounding layout. Returning false lets normal click
		// handling continue.
		v.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					if( v.getId() == R.id.btn_pin_delete) {
						layoutDelete.setBackgroundColor(0x50509DAE);
					} else {
						v.setBackgroundColor(0x50509DAE);
					}
					break;
				case MotionEvent.ACTION_UP:
					if( v.getId() == R.id.btn_pin_delete) {
						layoutDelete.setBackground(null);
					} else {
						v.setBackground(null);
					}
					break;
				}
				return false;
			}
		});

		switch (v.getId()) {
		case R.id.btn_pin_delete:
			String temp = mLockActivity.entry.getText().toString();
			int len = temp.length();
			// On an empty entry, delete does nothing.
			if (len >= 1)
				mLockActivity.entry.setText(temp.substring(0, len - 1));
			break;

		case R.id.num1:
			mLockActivity.entry.append("1");
			break;

		case R.id.num2:
			mLockActivity.entry.append("2");
			break;

		case R.id.num3:
			mLockActivity.entry.append("3");
			break;

		case R.id.num4:
			mLockActivity.entry.append("4");
			break;

		case R.id.num5:
			mLockActivity.entry.append("5");
			break;

		case R.id.num6:
			mLockActivity.entry.append("6");
			break;

		case R.id.num7:
			mLockActivity.entry.append("7");
			break;

		case R.id.num8:
			mLockActivity.entry.append("8");
			break;

		case R.id.num9:
			mLockActivity.entry.append("9");
			break;

		case R.id.num0:
			mLockActivity.entry.append("0");
			break;

		case R.id.numOK:
			// OK drops the isFingerPlus flag before asking the activity to verify the entry.
			if (mLockActivity.isFingerPlus) {
				mLockActivity.isFingerPlus = false;
			}
			mLockActivity.verifyPasswordAndUnlock(2);
			break;
		}

		// Shown once while onInput stays true. With MaxAttempts 5 and totalAttempts 4 the singular
		// string appears; with totalAttempts 2 the count 3 is formatted in.
		if (!mLockActivity.onInput && mLockActivity.entry.getText().toString().length() > 0) {
			mLockActivity.onInput = true;
			if (mLockActivity.MaxAttempts - mLockActivity.totalAttempts == 1)
				mLockActivity.heading1.setText(getResources().getString(R.string.attempt_left));
			else
				mLockActivity.heading1.setText(String.format
						(getResources().getString(R.string.attempts_left), (mLockActivity.MaxAttempts - mLockActivity.totalAttempts)));
		}
	}
}
