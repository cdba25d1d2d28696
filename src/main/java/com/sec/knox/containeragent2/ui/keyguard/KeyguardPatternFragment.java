/*
 * Shows the pattern unlock screen inside the LockActivity host and reacts to the pattern view
 * through a KeyguardSecurityCallback. onCreateView casts the inflated root to
 * KeyguardSecurityView, gives it the callback and the host's pattern utilities, resumes it, and
 * stores the headings on the host. The view then reports failures, results and stage changes back
 * through the callback, which reloads the attempt count from the device policy manager, unlocks or
 * starts a password change, and rewrites headings. patternStage keeps the last stage so a failed
 * result can be shown differently during confirmation.
 */
package com.sec.knox.containeragent2.ui.keyguard;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.PersonaManager;
import android.os.UserHandle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.sec.enterprise.knox.container.KnoxContainerManager;
import com.sec.knox.containeragent2.R;

public class KeyguardPatternFragment extends Fragment {

	private View myView;
	private KeyguardSecurityView keyguardPatternView;
	private ImageView knoxStep1;
	private ImageView knoxStep2;
	/**
	 * Changes only in updateUi, when stage 5 arrives; dismiss compares it to 5 to pick a toast or
	 * a heading message.
	 */
	private int patternStage = 3;
	private LockActivity mLockActivity = null;

	public KeyguardPatternFragment() {
	}	
	
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		myView = inflater.inflate(R.layout.keyguard_pattern_fragment_view, container, false);
		mLockActivity = (LockActivity) getActivity();		
		
		knoxStep1 = (ImageView) this.getActivity().findViewById(R.id.knoxStep1);
		knoxStep2 = (ImageView) this.getActivity().findViewById(R.id.knoxStep2);
		if(mLockActivity.isFingerPlus){
			knoxStep1.setVisibility(View.GONE);
			knoxStep2.setVisibility(View.VISIBLE);
		}else{
			knoxStep2.setVisibility(View.GONE);
		}
		// The layout's root must implement KeyguardSecurityView, since it is cast and returned as
		// the fragment's view.
		keyguardPatternView =  (KeyguardSecurityView)myView;
		keyguardPatternView.setKeyguardCallback(mKsCallback);
		keyguardPatternView.setLockPatternUtils(mLockActivity.mLockPatternUtils);
		keyguardPatternView.onResume(2);
		
		mLockActivity.heading1 = (TextView) myView.findViewById(R.id.pattern_heading1);
		mLockActivity.heading2 = (TextView) myView.findViewById(R.id.pattern_heading2);
		
		
		mLockActivity.mPm =(PersonaManager)getActivity().getSystemService("persona");
		// Same second-heading rule as the password screen: bridge binding for a non-empty managed
		// account, blank text for an empty one, dialog 101 otherwise.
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
	
		return (View)keyguardPatternView;
	}
	
	private KeyguardSecurityCallback mKsCallback = new KeyguardSecurityCallback() {
		// These callbacks do nothing, and isVerifyUnlockOnly always answers false.
		public void userActivity(long timeout) { }
		public void showBackupSecurity() { } 
		public void reportSuccessfulUnlockAttempt() {} 
		public boolean isVerifyUnlockOnly() { return false; }
		
		@Override
		public void setHeading() {
			// Example: MaxAttempts 5 and totalAttempts 3 format 2 into the plural string; a
			// difference of exactly 1 uses the singular string.
			if (mLockActivity.MaxAttempts - mLockActivity.totalAttempts== 1) {
				mLockActivity.heading1.setText(getResources().getString(R.string.attempt_left));
			} else {
				mLockActivity.heading1.setText(String.format(getResources().getString(R.string.attempts_left), mLockActivity.MaxAttempts - mLockActivity.totalAttempts));
			}
		}

		public void dismiss(boolean authenticated) {
			Log.d("KnoxKeygaurdUi", "Pattern validation result is  "+authenticated);
			// At or past the maximum, only the locked dialog appears, whatever authenticated is. A
			// success with a pending password change sets resetPattern and opens the password
			// chooser instead of unlocking; a plain success is reported to the policy manager
			// before the launcher is enabled.
			if (mLockActivity.totalAttempts >= mLockActivity.MaxAttempts) {
				ShowDialog(null, getString(R.string.knox_locked));
			} else {
				Log.d("KnoxKeygaurdUi", "testingflow Pattern validation result is  "+authenticated + " isPasswordChangeRequested "+ mLockActivity.isPasswordChangeRequested);
				if(authenticated && mLockActivity.isPasswordChangeRequested){
					mLockActivity.resetPattern = true;
					mLockActivity.callChooseLockPassword();
				}
				else if(authenticated){
					mLockActivity.mDpm.reportSuccessfulPasswordAttempt(UserHandle.myUserId());
					mLockActivity.enableLauncher();
				} else {
					// A failure during the confirm stage shows a toast; any other stage rewrites
					// the first heading.
					if (patternStage == 5) {
						showMessage(getResources().getString(R.string.wrong_confirm_pattern));	
					} else
						mLockActivity.heading1.setText(R.string.incorrect_pattern);	
				}
			}
		}
		
		@Override
		public void reportFailedUnlockAttempt() {
			// totalAttempts is reloaded from the policy manager's count after reporting, not
			// incremented locally, so checkAttempts sees the recorded total.
			mLockActivity.mDpm.reportFailedPasswordAttempt(UserHandle.myUserId());
			mLockActivity.totalAttempts = mLockActivity.mDpm.getCurrentFailedPasswordAttempts();
			mLockActivity.checkAttempts();
		}
		
		@Override
		public void updateUi(int stage) {
			Log.d("KnoxKeygaurdUi", "Pattern updateUi stage is  "+stage);
			// Only stage 5 is acted on: the heading asks for confirmation, the view moves to that
			// stage and patternStage is updated; other stages are only logged.
			if (stage == 5) {
				if (mLockActivity.heading1 != null) {
					mLockActivity.heading1.setText(R.string.draw_confirm_pattern);		
				}
				keyguardPatternView.setStage(stage);
				patternStage = stage;
			}
		}
	};
	
	private void ShowDialog(String title, String msg) {
		// The neutral button has no listener, so it only closes the dialog.
		AlertDialog dialog = new AlertDialog.Builder(getActivity(), AlertDialog.THEME_DEVICE_DEFAULT_DARK)
            .setTitle(title)
            .setMessage(msg)
            .setNeutralButton("OK", null)
            .create();
		if (!(getActivity() instanceof Activity)) {
			dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_KEYGUARD_DIALOG);
		}
		dialog.show();
    }
	
	private void showMessage(String msg) {
		Log.i("KnoxKeygaurdUi", msg + " :  User Handle is " + UserHandle.myUserId());
		Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();			
	}
}
