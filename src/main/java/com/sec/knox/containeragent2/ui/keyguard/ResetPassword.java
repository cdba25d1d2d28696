/*
 * Shows a keyguard page where the user re-enters the password of the account named on screen, and
 * checks that password through a remote bridge service. The OK button or an editor action first
 * checks the network, then shows a progress dialog and binds the service. Once connected, it sends
 * the typed text together with mIsAccountCallback and then unbinds. The callback posts 1 (match)
 * or 2 (no match) to messagehandler, which closes the dialog. On a match it sets saconfirm and
 * dismisses the keyguard through mkeyCallback; otherwise it shows an error toast.
 * setKeyguardCallback must run before a check can succeed.
 */
package com.sec.knox.containeragent2.ui.keyguard;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.ISAccountCallback;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PersonaManager;
import android.os.RemoteException;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.text.method.SingleLineTransformationMethod;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.sec.knox.bridge.IBridgeService;
import com.sec.knox.containeragent2.R;

public class ResetPassword extends KnoxKeyguardSecurityView 
{
    private EditText et_password	 									= null;
    private CheckBox cb_showPassword 			 						= null;   
    private TextView tv_account 	 									= null;   
    private KnoxKeyguardSecurityCallback mkeyCallback 	 				= null;
    private LinearLayout mCheckboxLayout								= null;
	/**
	 * Static, so it is shared by every instance: onFinishInflate resets it to false, and only a
	 * successful password check sets it to true.
	 */
	public static boolean saconfirm = false;
	private Context mContext 			= null;
	private PersonaManager mPm = null;
	private IBridgeService bridgeService = null;
	private ProgressDialog progressDialog = null;
    /**
     * Binder calls arrive on a binder thread, so the result is only turned into a message here,
     * and the UI work happens in messagehandler.
     */
    ISAccountCallback mIsAccountCallback = new ISAccountCallback.Stub() {
		@Override
		public void sAccountCallback(boolean pass) throws RemoteException {
			if(pass){
				messagehandler.sendEmptyMessage(1);
			}else{
				messagehandler.sendEmptyMessage(2);
			}
		}
    };
    private final Handler messagehandler = new Handler() {
        @Override
        public void handleMessage(Message msg) 
        {
        	// Every reply closes the progress dialog first, whatever its what value, so no path
        	// leaves the dialog hanging.
        	inprogress.sendEmptyMessage(2);
	        switch(msg.what){
				case 1 :
					saconfirm=true;
					// Case 1 uses mkeyCallback without a null check, so setKeyguardCallback must
					// already have been called.
					mkeyCallback.dismiss(true,7);
				break;
				case 2 :
					Toast.makeText(mContext, R.string.sa_password_error, Toast.LENGTH_SHORT).show();
				break;
				default : break;
			}
        }
    };
    /**
     * Each connection makes one check and then unbinds, so every new OK press needs a fresh
     * bindService.
     */
    private ServiceConnection bridgeServiceConnection = new ServiceConnection(){
        public void onServiceDisconnected(ComponentName arg0) {
        	bridgeService=null;
        }
        public void onServiceConnected(ComponentName arg0, IBinder service) {
        	bridgeService=IBridgeService.Stub.asInterface(service);
        	try {
				// The password is read when the connection comes up, not when OK was pressed, so
				// text typed in between is what gets sent.
				bridgeService.checkSAccountPassword(et_password.getText().toString(), mIsAccountCallback);
			} catch (RemoteException e) {
				 // This path does not go through messagehandler, so the dialog is closed here
				 // directly.
				 inprogress.sendEmptyMessage(2);
				 Toast.makeText(mContext, R.string.sa_password_error, Toast.LENGTH_SHORT).show();
			}
            // Runs after both the call and the RemoteException branch; the answer still arrives
            // later through mIsAccountCallback.
            mContext.unbindService(bridgeServiceConnection);
        }
    };
    /**
     * Message 1 builds and shows a new progress dialog; message 2 dismisses the newest one.
     * Message 2 relies on an earlier message 1 having created progressDialog.
     */
    private final Handler inprogress = new Handler() {
        @Override
        public void handleMessage(Message msg){
	        switch(msg.what){
				case 1 : 
		        	progressDialog = new ProgressDialog(mContext,android.R.style.Theme_DeviceDefault_Light_Dialog);
		        	progressDialog.setTitle(null);
		        	progressDialog.setMessage(mContext.getString(R.string.In_progress));
		        	progressDialog.setCancelable(false);
		        	// Without an Activity there is no window token, so the dialog window is given
		        	// the keyguard dialog type instead.
		        	if(!(mContext instanceof Activity)){
		        		progressDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_KEYGUARD_DIALOG);
		        	}
		        	progressDialog.show();
				break;
				case 2 :
					progressDialog.dismiss();
				break;
				default : break;
			}
        }
    };
    
    public ResetPassword(Context context) 
    {
        super(context);
    }

    public ResetPassword(Context context, AttributeSet attrs) 
    {
        super(context, attrs);
    }

	@Override
	protected void onFinishInflate()
	{
		super.onFinishInflate();
		mContext = this.getContext();
		saconfirm=false;
		et_password			= (EditText) findViewById(R.id.textFieldVerifyAcountPassword);
		cb_showPassword		= (CheckBox) findViewById(R.id.checkboxShowPassword);
		tv_account 			= (TextView) findViewById(R.id.txt_account);
		mCheckboxLayout 	= (LinearLayout) findViewById(R.id.checkboxLayout);
		mPm = (PersonaManager)mContext.getSystemService("persona");
		// Fills the account line with the account tied to the current user id, as returned by the
		// persona service.
		tv_account.setText(mPm.getPersonaSamsungAccount(mContext.getUserId()));
	    // Override checkbox's toggle function.
	    mCheckboxLayout.setOnClickListener(new View.OnClickListener() {
	        @Override
	        public void onClick(View arg0) {
	            cb_showPassword.setChecked(!cb_showPassword.isChecked());
	        }
	    });
	    // Null this checkbox's onCheck function. 
	    cb_showPassword.setOnClickListener(new View.OnClickListener() {
	        @Override
	        public void onClick(View arg0) {
					    	
	        }
	    });

		cb_showPassword.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() 
		{		
	        @Override
	        public void onCheckedChanged(CompoundButton view, boolean value) 
			{		
	    		// The caret position is saved before the transformation method is swapped and put
	    		// back afterwards, so the cursor stays where it was.
	    		int posContainerPassword = et_password.getSelectionEnd();
	        	
        		// Checked shows the password as plain single-line text; unchecked masks it again.
        		if (value) 
        		{				
	    			et_password.setTransformationMethod(
	    					SingleLineTransformationMethod.getInstance());
        		} 
        		else 
        		{				
	    			et_password.setTransformationMethod(
	    					PasswordTransformationMethod.getInstance());
        		}
        		
    			et_password.setSelection(posContainerPassword);
	    		
	        } 
		});
		
		// Unlike the editor action below, this path sends the request even when the field is
		// empty.
		LinearLayout btnNext = (LinearLayout) findViewById(R.id.btn_ok);
		btnNext.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (isNetworkAvailable()) {
					inprogress.sendEmptyMessage(1);
					Intent i = new Intent();
	                i.setAction("com.samsung.knox.bridgeservice");
	                i.setPackage("com.sec.knox.bridge");
	                // If bindService returns false, no connection will ever arrive, so the
	                // progress dialog is closed at once.
	                if (!mContext.bindService(i, bridgeServiceConnection, Context.BIND_AUTO_CREATE)) {
	                	inprogress.sendEmptyMessage(2);
	                }
	            } else {
	                // The app's own "network unavailable" string resource
	                Toast.makeText(mContext,mContext.getResources().getText(R.string.network_unavailable).toString(), Toast.LENGTH_SHORT).show();
	            }
			}
		});
		
		
		et_password.requestFocus();
		et_password.setOnEditorActionListener(new TextView.OnEditorActionListener() 
		{
	        @Override
	        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) 
			{
	            // IME_NULL covers a hardware Enter key. Any of these three actions is consumed
	            // (returns true), even when the field is empty and nothing is sent.
	            if (actionId == EditorInfo.IME_NULL || actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_NEXT) 
				{				
					if (TextUtils.isEmpty(et_password.getText().toString()) != true)
					{					
						if (isNetworkAvailable()) 
						{
							inprogress.sendEmptyMessage(1);
							Intent i = new Intent();
			                i.setAction("com.samsung.knox.bridgeservice");
			                i.setPackage("com.sec.knox.bridge");
			                if (!mContext.bindService(i, bridgeServiceConnection, Context.BIND_AUTO_CREATE)) {
			                	inprogress.sendEmptyMessage(2);
			                }
			            } else {
			                Toast.makeText(mContext,mContext.getResources().getText(R.string.network_unavailable).toString(), Toast.LENGTH_SHORT).show();
			            }					
					}
	                return true;
	            }
	            return false;
	        }
		});   

		// Each edit reports user activity to the keyguard callback, but only once one has been
		// set.
		et_password.addTextChangedListener(new TextWatcher() 
		{
	        public void onTextChanged(CharSequence s, int start, int before, int count) 
			{
	        	if (mkeyCallback != null) 
				{
					mkeyCallback.userActivity(0);
				}
	        }
	
	        public void beforeTextChanged(CharSequence s, int start, int count, int after){ }
	
	        public void afterTextChanged(Editable s){ }
		});	

		// Together with the long-click listener below, which consumes every long press, this keeps
		// the text selection and action menu from opening on the password field.
		disableActionPopup(et_password);
		et_password.setOnLongClickListener(new View.OnLongClickListener() 
		{
			public boolean onLongClick(View arg0) 
			{
				return true;
			}
		});	

		// Set last, so the field keeps the password input variation after the listeners above are
		// wired.
		et_password.setInputType( InputType.TYPE_CLASS_TEXT
								| InputType.TYPE_TEXT_VARIATION_PASSWORD
								| InputType.TYPE_TEXT_FLAG_AUTO_COMPLETE
								); 

	}
	/**
	 * Returns true only when there is an active network that is connected or connecting; a null
	 * NetworkInfo gives false.
	 */
	private boolean isNetworkAvailable() {
        ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        return ((networkInfo != null) && networkInfo.isConnectedOrConnecting());
    }

    public void setKeyguardCallback(KnoxKeyguardSecurityCallback callback) 
    {
        mkeyCallback = callback;
    }
}
