/*
 * Shows the progress and then the result of a container backup or restore that BNRWizardService
 * carries out. onCreate reads the service's BNR state. States 1 and 2 set up the progress view and
 * start the service if it is not already running; states 3 and 4 go straight to the finished view.
 * Static methods (updateInstallProgress, fininshBackup, fininshRestore, finishOnFailure) drive the
 * screen through the static view fields and mActivity, so they depend on onCreate having set those
 * fields. The last percent is kept in a static field so that onResume can show it again.
 */
package com.sec.knox.containeragent2.ui.bnr;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PersonaInfo;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.PersonaManager;
import android.os.UserHandle;
import android.text.format.DateFormat;
import android.util.secutil.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.sec.knox.containeragent2.R;
import com.sec.knox.containeragent2.ui.settings.Utils;

import java.util.Calendar;
import java.util.Date;

public class BNRWizardActivity  extends KnoxBackupTitleWindow {
	
	/**
	 * The live instance. It is set at the start of onCreate and cleared in onDestroy, and the
	 * finish methods check it for null before they touch instance members.
	 */
	private static BNRWizardActivity mActivity;
	private static ProgressBar progressBar;
	private static TextView textViewProgress = null;
	private static TextView textViewInfotext = null;
	private static TextView textViewBackup = null;
	
	
	private static LinearLayout mLLProgress = null;
	/**
	 * Holds five result lines: 0 is the end message, 1 and 3 are composed hints, 2 is the backup
	 * date and 4 is the file path. All of them stay hidden until a finish method changes them.
	 */
	private static TextView[] textViewBackupinfo = new TextView[5]; 
	/**
	 * Set to true on the state 1 path and to false on the state 2 path, and cleared by
	 * finishOnFailure. Because it is static, states 3 and 4 leave its earlier value in place, and
	 * onDestroy reads it to decide on the toast.
	 */
	private static boolean isBackupActivity = false;
	private static String mBackupfileName = null;
	/**
	 * Taken from the caller-settings extra. When it is true, fininshRestore skips the help screen
	 * launch.
	 */
	private static boolean bCallerisSetting = false;
	/**
	 * The last percent shown. onResume passes it back to updateInstallProgress so a resumed or
	 * recreated screen does not drop back to zero.
	 */
	private static int mPercent = 0;
	private static PersonaManager mPersona = null;
	private static Context mContext;
	
	private LinearLayout mBtOK;
	private BackupBottomBar bnt;
	/**
	 * Taken from the global_settings extra. It chooses the uninstall wording for the info line,
	 * the first result line and the closing toast.
	 */
	private boolean isUninstallDialogRoute = false;
	private final String GLOBAL_SETTINGS = "global_settings";
	private final String FILE_NAME = "filename";
	
    /**
     * The empty body makes Back do nothing, so the screen closes only through the OK button or its
     * own finish calls.
     */
    public void onBackPressed(){
    	
    	
    }
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d("BNRWizardActivity: ", "onCreate()");
		// Published first so the static methods can reach this instance. The view fields they use
		// are assigned further down in this same call.
		mActivity = this;
        // Used by the static methods for strings, date formats, preferences, toasts and the help
        // screen launch.
        mContext = getBaseContext();
		mPersona = (PersonaManager) getSystemService("persona");
		int containerId = UserHandle.myUserId();

		// Outside a secure folder id, FLAG_SECURE keeps the window's contents out of screenshots
		// and insecure displays.
		if ( !PersonaManager.isSecureFolderId() ) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
		}
		
		setContentView(R.layout.bnrwizard_progress_activity);
		
		ImageView iv= (ImageView)findViewById(R.id.knox_img_main );
		// For this container type the layout's image is replaced by the container's icon bytes,
		// decoded to a bitmap. A null icon keeps the layout image.
		if (mPersona != null && mPersona.isECContainer(containerId)) {
			Log.e("BNRWizardActivity: ", "isECContainer is true ");
			byte[] icon = mPersona.getECIcon(containerId);
			if (icon != null) {
				Drawable iconImage = new BitmapDrawable(getResources(), BitmapFactory.decodeByteArray(icon, 0, icon.length));
				iv.setImageDrawable(iconImage);
			}
		}
		
		getActionBar().setDisplayHomeAsUpEnabled(false);
		getActionBar().setHomeButtonEnabled(false);
		
		isUninstallDialogRoute = getIntent().getBooleanExtra(GLOBAL_SETTINGS, false);
		mBackupfileName = getIntent().getStringExtra(FILE_NAME);
		bCallerisSetting = getIntent().getBooleanExtra("FromKnoxSettings",false);
		
		mLLProgress = (LinearLayout) findViewById(R.id.llProgress);
		progressBar = (ProgressBar) findViewById(R.id.bnrprogressBarInstall);
        textViewProgress = (TextView) findViewById(R.id.bnrtextViewProgress);
		textViewInfotext = (TextView) findViewById(R.id.bnrInfotextView);
		textViewBackup = (TextView) findViewById(R.id.backup_text);
		bnt=(BackupBottomBar)findViewById(R.id.button_layout);
		bnt.setVisibility(View.GONE);
		
		textViewBackupinfo[0] = (TextView) findViewById(R.id.bnrbackupFinishText1);
		textViewBackupinfo[1] = (TextView) findViewById(R.id.bnrbackupFinishText2);
		textViewBackupinfo[2] = (TextView) findViewById(R.id.bnrbackupFinishText3);
		textViewBackupinfo[3] = (TextView) findViewById(R.id.bnrbackupFinishText4);
		textViewBackupinfo[4] = (TextView) findViewById(R.id.bnrbackupFinishText5);
		
		if (isUninstallDialogRoute) {
			textViewBackupinfo[0].setText(R.string.bnr_BackupEndInfo1);
		} else {
			textViewBackupinfo[0].setText(R.string.bnr_BackupEndInfo1_knox_setting);
		}
		
		textViewBackupinfo[1].setText(getString(R.string.bnr_BackupEndInfo2)+" "+getString(R.string.bnr_BackupEndInfo3));
		textViewBackupinfo[3].setText(getString(R.string.bnr_BackupEndInfo4)+" "+getString(R.string.bnr_BackupEndInfo3));
		
		// Every result line starts hidden, including the two just filled. fininshBackup reveals
		// them.
		for (int i= 0; i < textViewBackupinfo.length; i++ ) {
			textViewBackupinfo[i].setVisibility(View.GONE);
		}
	
		   	
    	// With a maximum of 100, the percent given to updateInstallProgress maps straight onto the
    	// bar.
    	progressBar.setMax(100);
		
    	mBtOK = (LinearLayout) findViewById(R.id.btn_ok);
    	    			
		mBtOK.setOnClickListener(new View.OnClickListener() {
			
			@Override
            public void onClick(View v) {
            	
				// The service state is reset before the screen closes with RESULT_OK. If the reset
				// throws, the error is logged, finish is skipped and the screen stays open.
				try {
					Log.i("BNRWizardActivity: ", "removeContainer()");
					BNRWizardService.resetBNRState();
			        setResult(RESULT_OK);
			        finish();
				} catch(Exception e) {
					Log.e("BNRWizardActivity: ", "removeContainer() + Exception " + e.getMessage());
					e.printStackTrace();
				}
			}
		});
				
		// OK stays hidden and disabled until fininshBackup shows it. The restore path keeps it
		// hidden.
		mBtOK.setEnabled(false);
		mBtOK.setVisibility(View.INVISIBLE);
		
		// BNR states: 1 = backup, 2 = restore, 3 = backup finished, 4 = restore finished
		if ( BNRWizardService.getBNRState() == 3 ) {
		
			fininshBackup();
		
		} else if ( BNRWizardService.getBNRState() == 4) {
			
			fininshRestore();
			
		} else if ( BNRWizardService.getBNRState() == 1) {
						
			Log.d("BNRWizardActivity: ", "intent.getAction() = INTENT_ACTION_TO_BACKUP_PROGRESS");
			isBackupActivity = true;
			
			setActionBarTitle(getString(R.string.bnr_knox_backup_actionbar));
			
			if (isUninstallDialogRoute) {
				textViewInfotext.setText(getString(R.string.bnr_BackupAndUnistalling));
			} else {
				textViewInfotext.setText(getString(R.string.bnr_BackingUp));
			}
			textViewBackup.setVisibility(View.VISIBLE);
			
			// The service is started only when it is not already running, so creating this screen
			// again during a run does not start the work a second time.
			if ( !BNRWizardService.isServiceRunning() ) {
			
				Log.d("BNRWizardActivity: ", "BNRWizardInstallService is not running now...");
				
		    	Intent serviceIntent;
		    	serviceIntent = new Intent();
		    	serviceIntent.setClass(this, BNRWizardService.class);
		    	serviceIntent.setAction("com.sec.knox.containeragent2.ui.bnr.BNRWizardInstallService.BackupProgress");
		        startService(serviceIntent);
			
			} else {
				Log.e("BNRWizardActivity: ", "BNRWizardInstallService is already running...");
				
			}
			
		} else if ( BNRWizardService.getBNRState() == 2) {
			
			Log.d("BNRWizardActivity: ", "intent.getAction() = INTENT_ACTION_TO_RESTORE_PROGRESS");
			isBackupActivity = false;
			
			setActionBarTitle(getString(R.string.bnr_knox_Restore_actionbar));
			
			textViewInfotext.setText(getString(R.string.bnr_Restoring));
			textViewBackup.setVisibility(View.GONE);
			
			if ( !BNRWizardService.isServiceRunning() ) {
			
				Log.d("BNRWizardActivity: ", "BNRWizardInstallService is not running now...");
				
				Intent serviceIntent;
				serviceIntent = new Intent();
				serviceIntent.setClass(this, BNRWizardService.class);
				serviceIntent.setAction("com.sec.knox.containeragent2.ui.bnr.BNRWizardInstallService.RestoreProgress");
				startService(serviceIntent);
			
			} else {
				Log.e("BNRWizardActivity: ", "BNRWizardInstallService is already running...");
				
			}
			
		}
	}

	/**
	 * Saves nPercent for onResume and shows it on the bar and as text. For example, 42 gives "42"
	 * followed by the percent string. This expects onCreate to have set progressBar,
	 * textViewProgress and mContext.
	 */
	public static void updateInstallProgress(String _msg, int nPercent) {
		
		Log.d("BNRWizardActivity: ", "updateInstallProgress()- nPercent =" + nPercent );
		
		mPercent = nPercent;
		progressBar.setProgress(nPercent);
		String msgText = nPercent + mContext.getString(R.string.persent);
		textViewProgress.setText(msgText);
		
	}
	
	public static String getBackupFileName() {
		return mBackupfileName;
	}

	/**
	 * Turns the screen into the backup result: the progress views are hidden, the date and path
	 * lines are filled, and all five lines, the bottom bar and OK are shown. With no live instance
	 * it only logs.
	 */
	public static void fininshBackup() {
		
		Log.d("BNRWizardActivity: ", "fininshBackup()");
		
		if ( mActivity != null) {
			
			mActivity.mBtOK.setEnabled(true);
			
			if (mLLProgress != null) {
		    	mLLProgress.setVisibility(View.GONE);
		    }
			progressBar.setVisibility(View.INVISIBLE);
			textViewProgress.setVisibility(View.INVISIBLE);
			textViewInfotext.setVisibility(View.INVISIBLE);
			
			mActivity.setActionBarTitle(mActivity.getString(R.string.bnr_knox_backup_actionbar));
			
			try {
				Calendar cal = Calendar.getInstance();
				// The service's backup time is read as epoch milliseconds and formatted with the
				// device's date format, a space, then its time format. The same text is saved as
				// the last backup date.
				long LastModifiedTime = BNRWizardService.getBackupTime();
				if (cal != null) {
					cal.setTime(new Date(LastModifiedTime));
					String backupFileDate = DateFormat.getDateFormat(mContext).format(cal.getTime()).toString() + " " + DateFormat.getTimeFormat(mContext).format(cal.getTime()).toString();
					textViewBackupinfo[2].setText(backupFileDate);
					saveBackupDate(backupFileDate);
				}
				if (mBackupfileName != null) {
					textViewBackupinfo[4].setText("/SDCard0/knox_backup/"+ mBackupfileName);
				}
			} catch (Exception e) {
				// A failure here is only logged, and the loop below still shows every line with
				// whatever text it has.
				Log.e("BNRWizardActivity: ", "onCreate()" + e.getMessage());
			}
			
			
			for (int i= 0; i < textViewBackupinfo.length; i++ ) {
				textViewBackupinfo[i].setVisibility(View.VISIBLE);
			}
			
			mActivity.bnt.setVisibility(View.VISIBLE);
			mActivity.mBtOK.setVisibility(View.VISIBLE);
			Log.d("BNRWizardActivity: ", "fininshBackup()- end");
			
		} else {
			Log.e("BNRWizardActivity: ", "fininshBackup() -mActivity ==null");
		}
	}
	
	public static void fininshRestore() {
		
		Log.d("BNRWizardActivity: ", "fininshRestore()- start");
		
		if ( mActivity != null) {
			
			BNRWizardService.resetBNRState();
			
			mActivity.mBtOK.setEnabled(false);
			
			if (mLLProgress != null) {
		    	mLLProgress.setVisibility(View.GONE);
		    }	    	
			progressBar.setVisibility(View.INVISIBLE);
			textViewProgress.setVisibility(View.INVISIBLE);
			textViewInfotext.setVisibility(View.INVISIBLE);
			
			mActivity.setActionBarTitle(mActivity.getString(R.string.bnr_knox_Restore_actionbar));
			
			for (int i = 0; i < textViewBackupinfo.length; i++ ) {
				textViewBackupinfo[i].setVisibility(View.GONE);
			}
			mActivity.mBtOK.setVisibility(View.INVISIBLE);
			
			textViewBackupinfo[0].setText(mActivity.getString(R.string.done));
			textViewBackupinfo[0].setVisibility(View.VISIBLE);
			
			 //Added so that new Menus are displayed
			   Log.d("BNRWizardActivity: ", "fininshRestore() ModeChange");
			   Utils.savePreference(mContext, "SHOW_RESTORE_MENU", "key", true);
			
			
			// The task sleeps 1.2 s so "done" stays visible, then finishes the activity. If the
			// screen was not opened from settings and the persona info shows the help was not yet
			// shown, it launches the help screen in a new task. It marks the help as shown even
			// when that launch throws ActivityNotFoundException.
			new AsyncTask<Void, Integer, Void>() {
				
				@Override
				protected Void doInBackground(Void... params) {
			
					try
					{
						// An interrupt only cuts the pause short; the finish and help steps still
						// run.
						Thread.sleep(1200);
					}
					catch ( Exception e) {
					}

					mActivity.finish();
					if(!bCallerisSetting){
						PersonaInfo info = mPersona.getPersonaInfo((UserHandle.myUserId()));
				        if (info != null) {
				        	boolean isShown = info.shownLauncherHelp;
				        	if (!isShown) {
				            Intent intent = new Intent();
				            intent.setComponent(new ComponentName("com.sec.knox.containeragent2",
				                    "com.sec.knox.containeragent2.ui.help.KnoxHelpLauncher"));
				            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				            try {
				                mContext.startActivity(intent);
				            } catch (ActivityNotFoundException e) {
				                e.printStackTrace();
				            }

				            mPersona.setShownHelp((UserHandle.myUserId()), 1, true);
				        	}
				        }
				    }
					return null;
				}

			}.execute();
			
			
			Log.d("BNRWizardActivity: ", "fininshRestore()- end");
			
	    } else {
	    	Log.e("BNRWizardActivity: ", "fininshRestore() -mActivity ==null");
	    }
	}

	/**
	 * Called by the service's worker when a backup or restore fails: the screen closes with
	 * RESULT_CANCELED and without the backup-finished toast.
	 */
	public static void finishOnFailure() {
		// The instance is copied into a local so the posted Runnable acts on this activity even if
		// mActivity is cleared before it runs.
		final BNRWizardActivity activity = mActivity;
		if (activity != null) {
			activity.runOnUiThread(new Runnable() {
				public void run() {
					// This must happen before finish(), because onDestroy tests the flag when it
					// decides whether to show a toast.
					isBackupActivity = false;
					activity.setResult(RESULT_CANCELED);
					activity.finish();
				}
			});
		}
	}

	/**
     * Saves the date of the last backup in the shared preferences
     * 
     * @param date
     */
    private static void saveBackupDate(String date) {
        
        if (date != null) {
            // The date is stored under "backup_date" in the private "BackupFile_Date" file.
            // commit() writes synchronously and its result is ignored.
            SharedPreferences pref = mContext.getSharedPreferences("BackupFile_Date",
                    Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = pref.edit();
            editor.putString("backup_date", date);
            editor.commit();
			Log.d("BNRWizardActivity: ", "Success - saveBackupDate()");
        }else {
			Log.d("BNRWizardActivity: ", "Fail - saveBackupDate(): date = null");
		}

    }

	@Override
    protected void onResume() {
    	super.onResume();
    	
    	// Shows the saved percent again so a resumed screen keeps its last progress.
    	updateInstallProgress(null, mPercent);
    	setTargetContext(this);
    }


	@Override
	public void onDestroy(){
		
		// Leaving after a backup repeats the end message as a toast; a recreation is no leaving.
		// The route flag picks the same wording as the info line set in onCreate.
		if(isFinishing() && isBackupActivity && isUninstallDialogRoute){
			Toast.makeText(mContext,R.string.bnr_BackupEndInfo1,Toast.LENGTH_SHORT).show();
		}else if(isFinishing() && isBackupActivity && !isUninstallDialogRoute){
			Toast.makeText(mContext,R.string.bnr_BackupEndInfo1_knox_setting,Toast.LENGTH_SHORT).show();
		}

        // Cleared so that later static calls take their null branch. The static view fields keep
        // their references.
        mActivity = null;
		super.onDestroy();
		
	}
}
