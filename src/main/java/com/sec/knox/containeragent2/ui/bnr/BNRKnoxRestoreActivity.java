/*
 * Shows the current user's single Knox backup archive and starts restoring it. onCreate builds the
 * screen, then chooses setup-wizard or settings mode from the FromSetupWizard extra, which decides
 * the bottom bar look and what Skip does. It ends with showBackupFiles, which closes the activity
 * when the persona service reports the archive missing and otherwise shows its modification time.
 * Pressing Restore copies the archive into the restore directory. DoRestore then checks free space
 * against the archive size and hands the file name to BNRWizardActivity. Static fields keep the
 * caller mode and a running flag shared by every instance.
 */
package com.sec.knox.containeragent2.ui.bnr;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.IRCPInterface;
import android.content.Intent;
import android.content.pm.PersonaInfo;
import android.content.pm.UserInfo;
import android.content.res.Configuration;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.PersonaManager;
import android.os.UserHandle;
import android.os.UserManager;
import android.text.format.DateFormat;
import android.util.secutil.Log;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.sec.knox.containeragent2.R;

import java.io.File;
import java.util.ArrayList;

public class BNRKnoxRestoreActivity extends KnoxBackupTitleWindow {
	private static BNRKnoxRestoreActivity mActivity=null;
	/**
	 * Set in onCreate and cleared in onDestroy, so it reads true while an instance is alive.
	 */
	private static boolean isrunning = false;
	/**
	 * True unless the launching intent carried FromSetupWizard=true; static, so the latest
	 * onCreate sets it for every instance.
	 */
	private static boolean bCallerisSetting = false;
	private TextView bnrKnoxRestore;
	
	final int MAX_TIMEOUT_ITEM = 6;
	final int MAX_TYPE_ITEM = 0;
	private static TextView LastbackupTextview;
	private static TextView KnoxNameTextView;
	private static TextView mSelectFileTextView;
	private String LastbackupData = "";
	private ArrayList<Object> brList = null;
	/**
	 * Intent extra key under which DoRestore passes the archive name to BNRWizardActivity.
	 */
	private final String FILE_NAME = "filename";
	/**
	 * Built by showBackupFiles as KnoxBackup_<user name>.zip and reused by the Restore button for
	 * the copy and the space check.
	 */
	private String mBackupFileName;
	private int mRestoreFileNum = -1;
	private LinearLayout mRestoreFileOne;
	private ListView mRestoreListView;
	private static boolean sIsTabletLayout; 
	private View bottomBarDivider;
	private ImageView imgPrev;
	private ImageView imgNext;
	private TextView txtPrev;
	private TextView txtNext;
	private PersonaManager mPM = null; 
	private PersonaInfo info = null;
	@Override
	public void onBackPressed() {
		Log.d("BNRKnoxrestoreActivity :", "onKeyDown KEYCODE_BACK");
		finish();
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		
		// Restart this activity on tablet layouts.
		if(sIsTabletLayout)
		{
			finish();
			try {
				startActivity(getIntent());
			} catch (ActivityNotFoundException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Called by DoRestore with both sizes in whole mebibytes, which fill the two placeholders of
	 * the message; pressing OK closes the activity.
	 */
	protected void createNoFreeSpaceDialog(int Freespace, int neededspace) {
			
			AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this,
					android.R.style.Theme_DeviceDefault_Light));
			builder.setTitle(this.getText(R.string.bnr_knox_Restore_actionbar))
					.setMessage(String.format(this.getString(R.string.bnr_Notenough_Memory), Freespace, neededspace))
				.setCancelable(true).setNeutralButton(this.getText(R.string.ok), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface arg0, int arg1) {
						finish();
					}
				});
			AlertDialog alert = builder.create();
			alert.show();
			
		}
	
	@Override
	protected void onDestroy() {
		Log.d("BNRKnoxrestoreActivity :",
				"onDestroy()");		
		isrunning = false;
		super.onDestroy();

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d("BNRKnoxrestoreActivity :", "onCreate()");
		isrunning = true;
		mActivity = this;
		mPM = (PersonaManager) getApplicationContext().getSystemService("persona");
			
		if (mPM != null) {
			info = mPM.getPersonaInfo(UserHandle.myUserId());
		}
    				
		// A persona that is not user managed may not use this screen. finish() does not return, so
		// the setup below still runs.
		if (info != null && info.isUserManaged == false) {
			Log.d("BNRKnoxrestoreActivity :", "BNRKnoxrestoreActivity is called in B2B mode");
	           	finish();
		}
		if(!getIntent().getBooleanExtra("FromSetupWizard", false))
		{
			Log.d("BNRKnoxrestoreActivity :", "bCallerisSetting = true");
			bCallerisSetting= true;
		}
		else
		{
			Log.d("BNRKnoxrestoreActivity :", "bCallerisSetting = false");
			bCallerisSetting= false;
		}
		setContentView(R.layout.bnr_knoxrestore_activity);
 
		//Load ME button image
		ImageView iv = (ImageView) findViewById(R.id.knox_img_main);
		bnrKnoxRestore = (TextView) findViewById(R.id.bnr_knox_Restore_text);
		int containerId = UserHandle.myUserId();
		// Only these containers get a custom icon, decoded from the bytes the persona service
		// returns. Without it, the layout's image stays.
		if(mPM != null && mPM.isECContainer(containerId)) {
			Log.e("BNRKnoxrestoreActivity :","isECContainer is true ");
			byte[] icon = mPM.getECIcon(containerId);
			if(icon != null){
				Drawable iconImage = new BitmapDrawable(getResources(), BitmapFactory.decodeByteArray(icon, 0, icon.length));
				iv.setImageDrawable(iconImage);
			}						
			
		}
		// FLAG_SECURE blocks screenshots and display on non-secure screens while backup details
		// are visible.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
		getActionBar().setHomeButtonEnabled(false);
		mRestoreFileOne = (LinearLayout) findViewById(R.id.backupfile1);
        mRestoreListView = (ListView) findViewById(R.id.restore_file_list);

        LastbackupTextview = (TextView) findViewById(R.id.knox_date);
        KnoxNameTextView = (TextView) findViewById(R.id.knox_name);
        mSelectFileTextView = (TextView) findViewById(R.id.select_file_info);

        bottomBarDivider = findViewById(R.id.bottom_bar_divider);
        imgPrev = (ImageView) findViewById(R.id.img_prev);
        imgNext = (ImageView) findViewById(R.id.img_next);
        txtPrev = (TextView) findViewById(R.id.text_prev);
        txtNext = (TextView) findViewById(R.id.text_next);

        
        brList = new ArrayList<Object>();
		LinearLayout btnSkip = (LinearLayout) findViewById(R.id.btn_skip);
		btnSkip.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Log.d("BNRKnoxrestoreActivity :", "onClick()" + " - "
						+ "btn_restore_previous");
               
				// In wizard mode, Skip first opens the launcher help once, then records it as
				// shown so it does not open again. Both modes then close the screen.
				if (!bCallerisSetting) {
	                // show ME Launcher help dialog if not run yet
	        		if ( info != null && info.shownLauncherHelp == false) {
	        			Intent intent = new Intent();
	        			intent.setComponent(new ComponentName(
	        					"com.sec.knox.containeragent2",
	        					"com.sec.knox.containeragent2.ui.help.KnoxHelpLauncher"));
	        			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	        			try {
	        				startActivity(intent);
	        			} catch (ActivityNotFoundException e) {
	        				e.printStackTrace();
	        			}
	        			if (mPM != null)
	        				mPM.setShownHelp(UserHandle.myUserId(),1,true);
	        		}
	        		
	            	finish();
	            }
	 
	            else {
	            	finish();
	            }
			}
		});
        
        LinearLayout btnRestore = (LinearLayout) findViewById(R.id.btn_restore);
        
        btnRestore.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {	
				
				// The copy must come first: DoRestore looks for the copied file and returns
				// quietly when it is absent.
				copyRestoreFile(mBackupFileName);
				Log.d("BNRKnoxrestoreActivity :", "btnRestore onClick mBackupFileName "+mBackupFileName);
				DoRestore();
			}
		});
        
        // Wizard mode hides the previous/next arrows and divider; settings mode instead enables
        // the action bar's up arrow.
        if (!bCallerisSetting) {
           bottomBarDivider.setVisibility(View.GONE);
           imgPrev.setVisibility(View.GONE);
           imgNext.setVisibility(View.GONE);
           btnSkip.setBackgroundResource(R.drawable.tw_btn_ripple);
           btnRestore.setBackgroundResource(R.drawable.tw_btn_ripple); 
        }
        else
        {
    		getActionBar().setDisplayHomeAsUpEnabled(true);
        }
        // Must run after the views above are found, since it writes into them or finishes when no
        // archive exists.
        showBackupFiles();
	}
	
	/**
	 * Asks the persona service to copy the archive from the knox_backup folder into
	 * knox_backup_file_dir for this persona. Any exception is only printed, so a failed copy shows
	 * up later as a missing file in DoRestore.
	 */
	private void copyRestoreFile(String fileName) {
		try{
			int personaId=UserHandle.myUserId();
        PersonaManager mPM = (PersonaManager)getApplicationContext().getSystemService("persona");
       
        if(mPM != null){
        	mPM.copyFileBNR(0, "/mnt/sdcard/knox_backup/" + fileName, personaId,"/mnt/sdcard/knox_backup_file_dir/"+fileName);
        	
        }
        	
    }catch(Exception e){
    	e.printStackTrace();
    }
		
	}

	private void DoRestore()
	{
		// The copy made by copyRestoreFile, where the service's restore reads it.
		File file = new File(BackupAndRestoreConstant.BackupZipFileDir + mBackupFileName);
		
        if(!file.exists())
        {
        	Log.e("BNRKnoxrestoreActivity :", "onClick()"+ " - " +"!file.exists()");
        	return;
        }

        // getFreeSpace reports unallocated bytes on the partition holding the file, not the file's
        // own size.
        Long Freespace = file.getFreeSpace();
		Long ZipFileLength = file.length();

		int FreespaceMbyte = (int) (Freespace / (1024 * 1024));
		// Requires 30% headroom over the archive. The size is truncated to whole MiB before
		// scaling: a 10.9 MiB zip counts as 10, so 13 MiB is needed, and 12 MiB free opens the
		// dialog.
		int BackupedFileMbyte = (int) ((ZipFileLength / (1024 * 1024)) * 1.3);
		if (FreespaceMbyte < BackupedFileMbyte) {
			createNoFreeSpaceDialog(FreespaceMbyte, BackupedFileMbyte);
		} else {
			// The BNR state must be set before the wizard starts, so that BNRWizardActivity opens
			// in that state.
			BNRWizardService.setBNRState(2);
			
			// CLEAR_TOP with SINGLE_TOP reuses an existing wizard instance rather than stacking a
			// new one. The caller flag tells it whether settings launched this flow.
			Intent newIntent = new Intent(BNRKnoxRestoreActivity.this, BNRWizardActivity.class);
			newIntent.putExtra(FILE_NAME, mBackupFileName);
			newIntent.putExtra("FromKnoxSettings", bCallerisSetting);
			newIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
				| Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(newIntent);
			finish();
			
			
		}

	}
	@Override
	protected void onResume() {
		super.onResume();
        Log.d("BNRKnoxrestoreActivity :", " onResume()");

		setTargetContext(this);

	}
	
	@Override
	public void onActivityResult(final int reqCode, final int resultCode,
			final Intent data) {
		super.onActivityResult(reqCode, resultCode, data);
		
		Log.d("BNRKnoxrestoreActivity :",
				"onActivityResult()" + " resultCode = " + resultCode);

		// On success, the OK result is passed on to this activity's caller, and the activity
		// closes from a background task after a 20-second wait.
		if (resultCode == RESULT_OK) {
			setResult(RESULT_OK);

			new AsyncTask<Void, Integer, Void>() {
				@Override
				protected Void doInBackground(Void... params) {
					try {
						Thread.sleep(20000);

					} catch (Exception e) {
					}
					finish();
					return null;
				}

			}.execute();

		}
	}
	private void showBackupFiles() {
		// Stays -1 when the service returns no file info, so the shown date is then formatted from
		// -1 ms.
		long lastModified = -1;
		try {		
			PersonaManager mPM = (PersonaManager)getApplicationContext().getSystemService("persona");
			UserManager um = (UserManager)getApplicationContext().getSystemService("user");	
			UserInfo ui = um.getUserInfo(UserHandle.myUserId());
			// The archive name depends only on the current user's display name, so exactly one
			// backup file is looked up.
			mBackupFileName = "KnoxBackup_"+ui.name+".zip";
			
	        String filePath = "/mnt/sdcard/knox_backup/" + mBackupFileName;
	        Log.d("BNRKnoxrestoreActivity :", "filePath ="+filePath);
	        if(mPM != null){   		
	        	IRCPInterface mRcpProxy = mPM.getRCPInterface();
	        	// The existence check goes through the persona service's RCP interface, not
	        	// java.io, and a missing archive closes the screen at once.
	        	if(!mRcpProxy.isFileExist(filePath,0))
	        	{
	        		Log.d("BNRKnoxrestoreActivity :", "showBackupFiles doesn't exist + filePath ="+filePath);
	        		finish();
	        		return;
	        	}
	        	Bundle fileInfo = mRcpProxy.getFileInfo(filePath,0);
	        	if(fileInfo != null) {
	        		lastModified = fileInfo.getLong("last_modified_date");
	        	}
	        }   		
			// Date and time use the device's locale-specific short formats, joined with a space.
			LastbackupData = (DateFormat.getDateFormat(getBaseContext()).format(lastModified)) + " "
					+ (DateFormat.getTimeFormat(getBaseContext()).format(lastModified));
	
			// The single-file panel is shown, while the file list and its hint are hidden.
			mRestoreFileOne.setVisibility(View.VISIBLE);
            mSelectFileTextView.setVisibility(View.GONE);
            mRestoreListView.setVisibility(View.GONE);
            LastbackupTextview.setText(getString(R.string.bnr_knox_Restore_info2)+" "+LastbackupData);
            KnoxNameTextView.setText(mBackupFileName);
                        
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

}
