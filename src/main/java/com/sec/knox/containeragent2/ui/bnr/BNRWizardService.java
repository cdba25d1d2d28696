/*
 * Runs a backup or restore on a background thread and reports its progress either to the wizard
 * activity or, for a Secure Folder backup, to a dialog handler or an ongoing notification.
 * onStartCommand picks a worker Runnable from the intent action and from whether the current user
 * is a secure folder. The worker drives CalendarBNR, ContactBNR and FileBNR in a fixed order, and
 * each helper gets a slice of the 0–100 percent range through SetPercentBase. Progress travels
 * through static fields that CallUIUpdate or CallUISecureFolerUpdate set before posting or sending
 * a message, and reaching 100 moves mBNRState from 1 or 2 to 3 or 4. Cancel and failure flags,
 * guarded by one lock, decide the cleanup, the notifications and whether the container is removed.
 */
package com.sec.knox.containeragent2.ui.bnr;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Icon;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PersonaManager;
import android.os.UserHandle;
import android.util.secutil.Log;
import android.widget.RemoteViews;

import com.sec.enterprise.knox.container.KnoxContainerManager;
import com.sec.knox.containeragent2.KnoxLog;
import com.sec.knox.containeragent2.R;
import com.sec.knox.containeragent2.ui.settings.Utils;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class BNRWizardService extends Service {

	/**
	 * Last percent reported. UpdateUI and CallUISecureFolerUpdate compare it with 100 to detect
	 * completion.
	 */
	public static int mCurrentCount = 100;
	/**
	 * Byte counts stored by CallUISecureFolerUpdate. updateProgress reads them to build the
	 * percentage and the MB text.
	 */
	public static long mCurrentBytes = 0;
	public static long mTotalBytes = 0;
	/**
	 * Counts progress updates that were swallowed while no dialog handler exists;
	 * sendUpdateToProgressHandler resets it to 0 whenever it forwards one.
	 */
	private static int mCount = 0;
	private static String mToastMsg = null;
	/**
	 * Application context set in onCreate. Static code such as CallUISecureFolerUpdate and
	 * DoRestore uses it.
	 */
	private static Context mContext = null;
	/**
	 * A no-argument Handler binds to the looper of the thread that first initializes this class.
	 * CallUIUpdate posts UpdateUI to it.
	 */
	private static final Handler mMainThreadHandler = new Handler();
	/**
	 * Gates onStartCommand so that at most one worker is launched until stopService or onDestroy
	 * clears it.
	 */
	private static boolean isServiceRunning = false;
	/**
	 * Modification time of the backup zip, copied by setBackupTime; it stays 0 until a backup
	 * reaches that step.
	 */
	private static long LastModifiedTime = 0;
	private static String filePath = null;
	private static String fileName = null;
	public static boolean isSecureFolderBackup = false;
	/**
	 * Created only on the Secure Folder backup path. sendUpdateToProgressHandler falls back to it
	 * when no dialog handler is registered.
	 */
	public static NotificationProgressHandler notificationProgressHandler = null;
	private static boolean isBackupCancelled = false;
	private static boolean isBackupFailed = false;
	/**
	 * Monitor shared by the four flag accessors below.
	 */
	private static Object lock = new Object();

	// 1/2: backup/restore running, 3/4: backup/restore finished
	private static int mBNRState = 0;

	public static int getBNRState() {
		Log.i("BNRWizardService: ", "getSetupWizardState() = " + mBNRState);
		return mBNRState;
	}

	/**
	 * Logs the value being replaced, not the new one.
	 */
	public static void setBNRState(int state) {
		Log.i("BNRWizardService: ", "setSetupWizardState(" + mBNRState + ")");
		mBNRState = state;
	}

	public static void resetBNRState() {
		Log.i("BNRWizardService: ", "resetBNRState()");
		setBNRState(0);
	}

	/**
	 * Built in onCreate with the application context and nulled in onDestroy after the worker
	 * threads have joined.
	 */
	CalendarBNR calendarBNR = null;
	ContactBNR contactBNR = null;
    FileBNR fileBNR = null;
	private Thread BackupThread;
	private Thread RestoreThread;
	PersonaManager mPM;
	private int personaId = -1;
	private NotificationManager notificationManager = null;
	private Notification.Builder noti_builder = null;
	private RemoteViews remoteview;
	private static void setServiceRunning(boolean isServiceRunning) {
		BNRWizardService.isServiceRunning = isServiceRunning;
		Log.d("BNRWizardService: ", "setServiceRunning(" + isServiceRunning + ")");
	}

	public static boolean isServiceRunning() {
		Log.d("BNRWizardService: ", "isServiceRunning() = " + isServiceRunning);
		return isServiceRunning;
	}

	/**
	 * Calling this is the only way to set the flag to true. onStartCommand clears it only when a
	 * new Secure Folder backup starts.
	 */
	public static void setBackupCancelled() {
		synchronized (lock) {
			isBackupCancelled = true;
		}
	}

	public static boolean isBackupCancelled() {
		synchronized (lock) {
			return isBackupCancelled;
		}
	}

	public static void setBackupFailed() {
		synchronized (lock) {
			isBackupFailed = true;
		}
	}

	public static boolean isBackupFailed() {
		synchronized (lock) {
			return isBackupFailed;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		Log.d("BNRWizardService: ", "onCreate()");
		mContext = getApplicationContext();
		calendarBNR = new CalendarBNR(mContext);
		contactBNR = new ContactBNR(mContext);
		fileBNR = new FileBNR(mContext);
		fileName = BNRWizardActivity.getBackupFileName();
		filePath = BackupAndRestoreConstant.BackupZipFileDir + fileName;
	}

	@Override
	public void onDestroy() {
		Log.d("BNRWizardService: ", "onDestroy()");
		setServiceRunning(false);
		try {
			if (BackupThread != null) {
				BackupThread.join();
			}
			if (RestoreThread != null) {
				RestoreThread.join();
			}
		} catch (InterruptedException e) {
			Log.e("BNRWizardService: ", "onDestroy() "+e.getMessage());
		}
		setServiceRunning(false);
		BackupThread = null;
		RestoreThread = null;
		calendarBNR = null;
		contactBNR = null;
		fileBNR = null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.d("BNRWizardService: ", "onStartCommand() START");

        // Only the first start command while not running launches a worker. The flag is set before
        // the null-intent check.
        if (!isServiceRunning) {
			setServiceRunning(true);
			if (intent == null) {
				Log.e("BNRWizardService: ", "onStart() Intent == null");
				return START_STICKY;
			}
			// The secure-folder check uses the user id of this process, so the same service
			// behaves differently depending on the user it runs in.
			isSecureFolderBackup = PersonaManager.isSecureFolderId(UserHandle.myUserId());
			Log.d("BNRWizardService: ", "isSecureFolderBackup " + isSecureFolderBackup);

			if (isSecureFolderBackup) {
				// Inside a secure folder only the backup action starts work; any other action
				// returns without a worker.
				if (intent.getAction().equals("com.sec.knox.containeragent2.ui.bnr.BNRWizardInstallService.BackupProgress")) {
					// Clears a cancel or failure left over from an earlier run so the new backup is
					// not treated as cancelled or failed.
					isBackupCancelled = false;
					isBackupFailed = false;
					fileName = SecureFolderBackupDialogActivity.getBackupFileName();
					filePath = BackupAndRestoreConstant.BackupZipFileDir + fileName;
					notificationProgressHandler = new NotificationProgressHandler();
					// The handler is created here on the thread that delivers onStartCommand, so
					// its messages are handled on that looper.
					BackupThread = new Thread(null, DoSecureFolderBackup, "backgroud");
					BackupThread.start();
				}
				return START_NOT_STICKY;
			}
			// Outside a secure folder the action picks backup or restore; any other action starts
			// no thread.
			if (intent.getAction().equals("com.sec.knox.containeragent2.ui.bnr.BNRWizardInstallService.BackupProgress")) {
				BackupThread = new Thread(null, DoBackup, "backgroud");
				BackupThread.start();
			} else if (intent.getAction().equals("com.sec.knox.containeragent2.ui.bnr.BNRWizardInstallService.RestoreProgress")) {
				RestoreThread = new Thread(null, DoRestore, "backgroud");
				RestoreThread.start();
			}
			Log.d("BNRWizardService: ", "onStartCommand() END");
		}
		return START_NOT_STICKY;
	}

	/**
	 * Clears the running flag before stopSelf, so a later start command can launch a new worker.
	 */
	private void stopService() {
		setServiceRunning(false);
		stopSelf();
    }

    /**
     * Splits the percent range as calendar 0–10, contacts 10–20 and files 20–99, and reports 10,
     * 20, 99 and then 100 through CallUIUpdate. If any step throws, the state is reset to 0 and
     * the activity is told the run failed.
     */
    private Runnable DoBackup = new Runnable() {
		public void run() {
			Log.d("BNRWizardService: ", "run()");
			try {
				calendarBNR.SetPercentBase(0, 10);
				contactBNR.SetPercentBase(10, 20);
				fileBNR.SetPercentBase(20, 99);
                ContactBNR.resetBackupFinish(false);
				calendarBNR.Backup();
				CallUIUpdate(getString(R.string.bnr_End_calendar_Backup), 10);
				Thread.sleep(100);
                Log.d("BNRWizardService: ", "CalendarBackup finish()");
                contactBNR.Backup();
				CallUIUpdate(getString(R.string.bnr_End_contact_Backup), 20);
				Thread.sleep(100); 
                ContactBNR.resetBackupFinish(true);
                Log.d("BNRWizardService: ", "ContactBackup finish()");
                Thread.sleep(500);
				// Waits up to five minutes for the calendar backup before file backup starts. On
				// timeout the exception lands in the catch below, which ends the job as failed.
				if (CalendarBackupReciever.needToWaitCalendarBackup()) {
					// Acquiring and then releasing the permit at once uses the semaphore as a
					// gate: the wait ends as soon as a permit is available, and the permit is
					// handed back.
					boolean result = CalendarBNR.semaphore.tryAcquire(5, TimeUnit.MINUTES);
					CalendarBNR.semaphore.release();
					if (!result) {
						throw new IllegalStateException("Impossible to acquire the CalendarBNR.semaphore");
					}
				}
				fileBNR.Backup();
				// Runs after fileBNR.Backup, so the recorded time is the modification time of the
				// finished zip.
				setBackupTime();
                CallUIUpdate(getString(R.string.bnr_End_file_Backup), 99);
				Thread.sleep(100);
                Log.d("BNRWizardService: ", "FileBackup finish()");
				CallUIUpdate(getString(R.string.bnr_EndBackup), 100);
                Thread.sleep(100);
                Log.d("BNRWizardService: ", "Backup finish()");
				// A failed copy is only logged. The 100 percent completion has already been
				// posted, and the service stops either way.
				if (copyBackupFile()){
					Log.d("BNRWizardService: ", "Backup copyClipboardFile finish()");
				} else {
					Log.d("BNRWizardService: ", "Fail copyBackupFile() to user");
				}
				stopService();
			}
			catch (Exception e) {
				e.printStackTrace();
				resetBNRState();
				BNRWizardActivity.finishOnFailure();
				stopService();
			}
		}
    };

	/**
	 * Restores in the reverse order of backup, with files 0–70, contacts 70–80 and calendar 80–99.
	 * An exception resets the state and reports failure, as DoBackup does.
	 */
	private Runnable DoRestore = new Runnable() {
		public void run() {
			try {
				fileBNR.SetPercentBase(0, 70);
				contactBNR.SetPercentBase(70, 80);
                calendarBNR.SetPercentBase(80, 99);
                fileBNR.Restore();
				Log.d("BNRWizardService: ", "File Restore finish()");
                // Announces the restored source path as mounted so a media scan picks up the
                // restored files before the contact and calendar restores run.
                mContext.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED,
                        Uri.parse("file://" + BackupAndRestoreConstant.BackupSourcePath)));
				Thread.sleep(100);
				Log.d("BNRWizardService: ", "Media Scanning");
				contactBNR.Restore();
				Log.d("BNRWizardService: ", "Contact Restore finish()");
				calendarBNR.Restore();
				Log.d("BNRWizardService: ", "Calendar Restore finish()");
				calendarBNR.WaitRestoreComplete();

				// wait while the vCard import preview is still in front
				for (int i = 0; i < 100 ; ++i) {
					ActivityManager am = (ActivityManager) BNRWizardService.this.getSystemService(ACTIVITY_SERVICE);
					List<ActivityManager.RunningTaskInfo> taskInfo = null;
					String className = null;
					taskInfo = am.getRunningTasks(1);
					if (taskInfo != null) {
						className = taskInfo.get(0).topActivity.getClassName();
						Log.d("TAG", "topActivity name(" + className + ")");
					}
					if (className != null && (className.equals("com.android.contacts.vcard.ImportVCardPreviewActivity") || className.equals("com.android.contacts.vcard.common.ImportVCardPreviewActivity"))) {
						// Each wait is one second, so the 100 passes bound the wait to about 100
						// seconds. The loop exits on the first pass that finds any other activity
						// on top.
						Thread.sleep(1000);
						continue;
					}
					break;
				}
				// The contact result decides the cleanup below. When it is false, the .vcf files
				// and their directory are left in place, while every other file is removed.
				boolean bContactResult = contactBNR.WaitRestoreComplete();
				CallUIUpdate(getString(R.string.bnr_End_contact_Restore), 99);
				File file = new File(BackupAndRestoreConstant.BackupOtherDir);
				if (file.exists()) {
					File subfile[] = file.listFiles();
					for (int i = 0; i < subfile.length; i++) {
						if ((bContactResult == false) && ((subfile[i].getName()).endsWith(".vcf") == true)) {
							continue;
						}
						subfile[i].delete();
					}
					// The directory is deleted only after a successful contact restore, when all
					// of its files have just been removed.
					if (bContactResult == true) {
						file.delete();
					}
				}

				// The zip staging directory is emptied and removed whatever the contact result
				// was.
				File file1 = new File(BackupAndRestoreConstant.BackupZipFileDir);
				if (file1.exists()) {
					File subfile[] = file1.listFiles();
					for (int i = 0; i < subfile.length; i++) {
						subfile[i].delete();
					}
					file1.delete();
				}
				Log.d("BNRWizardService: ", "Restore finish()");
				// Posting 100 only after cleanup means UpdateUI moves state 2 to 4 and finishes
				// the restore once the files are gone.
				CallUIUpdate(getString(R.string.bnr_EndRestore), 100);
				stopService();
			} catch (Exception e) {
				Log.e("BNRWizardService: ", "DoRestore - " + e.getMessage());
				resetBNRState();
				BNRWizardActivity.finishOnFailure();
				stopService();
			}
		}
	};

	/**
	 * Backs up only contacts and files, with no calendar step and no CallUIUpdate calls.
	 * copyBackupFile is tried only when neither flag is set, because of the short-circuit. Only
	 * InterruptedException is caught, so stopService is reached only when no exception escapes.
	 */
	private Runnable DoSecureFolderBackup = new Runnable() {
		public void run() {
			Log.d("BNRWizardService: ", "DoSecureFolderBackup run()");
			try {
				ContactBNR.resetBackupFinish(false);
				contactBNR.Backup();
				Thread.sleep(100);
				ContactBNR.resetBackupFinish(true);
				Log.d("BNRWizardService: ", "ContactBackup finish()");
				Thread.sleep(500);
				fileBNR.Backup();
				Thread.sleep(100);
				Log.d("BNRWizardService: ", "FileBackup finish()");
				if (!isBackupCancelled() && !isBackupFailed() && copyBackupFile()) {
					Log.d("BNRWizardService: ", "Backup copyClipboardFile finish()");
					// The scan request is sent both to the owner user and to the current user.
					sendBroadcastAsUser(
							new Intent("com.samsung.MEDIA_SCAN",
									Uri.parse("file:///mnt/sdcard")),
							new UserHandle(UserHandle.USER_OWNER));
					sendBroadcastAsUser(
							new Intent("com.samsung.MEDIA_SCAN",
									Uri.parse("file:///mnt/sdcard")),
							new UserHandle(UserHandle.myUserId()));
					showSuccessNotification();
				} else {
					// Every unsuccessful outcome marks the backup finished (3) and sends code 2.
					// Without a dialog, code 2 removes the progress notification.
					setBNRState(3);
		            sendUpdateToProgressHandler(2);
					if (isBackupCancelled()) {
						Log.d("BNRWizardService: ", "Backup cancelled");
			            // The staging zip directory is removed with File.delete, and the Secure
			            // Folder export directory is removed through rm.
			            mPM = (PersonaManager)getApplicationContext().getSystemService("persona");
			            deleteRecursive(new File(BackupAndRestoreConstant.BackupZipFileDir), true);
			            deleteFiles("/storage/emulated/0/Secure Folder");
					}
					else if (isBackupFailed()) {
						Log.d("BNRWizardService: ", "Backup failed");
						mPM = (PersonaManager)getApplicationContext().getSystemService("persona");
						deleteRecursive(new File(BackupAndRestoreConstant.BackupZipFileDir), true);
						deleteFiles("/storage/emulated/0/Secure Folder");
						showFailNotification();
					}
					else {
						// Neither flag is set here, so the notification handler's code 2 also
						// opens dialog case 1 alongside this failure notification.
						Log.d("BNRWizardService: ", "Fail copyBackupFile() to user");
						showFailNotification();
					}
				}
				Thread.sleep(100);
				Log.d("BNRWizardService: ", "Backup finish()");
				stopService();
			}
			catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
    };

	/**
	 * File.lastModified returns 0 for a missing file, so a missing zip records 0 rather than
	 * throwing.
	 */
	public void setBackupTime() {
		try {
			File backupedzipFile = new File(filePath);
			LastModifiedTime = backupedzipFile.lastModified();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static long getBackupTime() {
		return LastModifiedTime;
	}

	/**
	 * UpdateUI reads the static fields when it runs, not when it is posted, so a following call
	 * could overwrite them first. The sleeps space the calls: 10 ms, plus 100 ms when there is a
	 * message. Returns false only if a sleep is interrupted.
	 */
	public static boolean CallUIUpdate(String _ToastMsg, int _currentCount) {
		try {
			mToastMsg = _ToastMsg;
			mCurrentCount = _currentCount;
			mMainThreadHandler.post(UpdateUI);
			Thread.sleep(10);
			if (_ToastMsg != null) {
				Thread.sleep(100);
			}
		} catch (InterruptedException e) {
			Log.d("BNRWizardService: ", "CallUIUpdate()" + e.getMessage());
			return false;
		}
		return true;
	}

	/**
	 * Completion is decided by the state together with the percent. For example, DoBackup's final
	 * call with 100 while the state is 1 sets 3 and finishes the backup screen. Any other state
	 * only refreshes the progress.
	 */
	private static Runnable UpdateUI = new Runnable() {
		public void run() {
			BNRWizardActivity.updateInstallProgress(mToastMsg, mCurrentCount);
			if (getBNRState() == 1 && mCurrentCount == 100) {
                setBNRState(3);
                BNRWizardActivity.fininshBackup();
			} else if (getBNRState() == 2 && mCurrentCount == 100) {
                setBNRState(4);
                BNRWizardActivity.fininshRestore();
			}
		}
	};

	/**
	 * Copies the zip from the staging directory to the Secure Folder directory when running in a
	 * secure folder, or else to the knox_backup directory. Only a result of 0 empties and deletes
	 * the staging directory and returns true. Any other result or any exception leaves the staging
	 * files and returns false.
	 */
	private boolean copyBackupFile() {
		boolean ret = false;
		try {
			personaId = UserHandle.myUserId(); 
			PersonaManager mPM = (PersonaManager)getApplicationContext().getSystemService("persona");
            int result;
			if (PersonaManager.isSecureFolderId()) {
				result = mPM.copyFileBNR(personaId, "/mnt/sdcard/knox_backup_file_dir/"+fileName, 0,
						"/mnt/sdcard/Secure Folder/"+fileName); 
			}
			else {
				result = mPM.copyFileBNR(personaId, "/mnt/sdcard/knox_backup_file_dir/"+fileName, 0,
						"/mnt/sdcard/knox_backup/"+fileName); 
			}
			if(result != 0) {
				Log.e("BNRWizardService: ", "fail: copyBackupFile() " + result);
			}
			else {
				Log.e("BNRWizardService: ", "delete backupfile "+result);
				File file = new File(BackupAndRestoreConstant.BackupZipFileDir);
				if (file.exists()) {
					File subfile[] = file.listFiles();
					for (int i = 0; i < subfile.length; i++) {
						subfile[i].delete();
					}
					file.delete();
				}
				ret = true;
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return ret;
	}

	public static String getBackupFilePath() {
		return filePath;
	}

	/**
	 * Uses id 101, the same id as the success notification, so either one replaces the other.
	 * Tapping it opens the dialog with case 3.
	 */
	public void showFailNotification() {
		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		Intent i = new Intent(this, SecureFolderBackupDialogActivity.class);
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		i.putExtra("dialog_case", 3);
		PendingIntent pIntent = PendingIntent.getActivity(this, 0, i, 0);

		noti_builder = new Notification.Builder(getApplicationContext());
		noti_builder.setContentTitle(getString(R.string.bnr_secure_folder_backup_fail_noti_msg));
		noti_builder.setSmallIcon(R.drawable.secure_folder_noti_icon);
		noti_builder.setOngoing(true);
		noti_builder.setContentIntent(pIntent);
		noti_builder.setAutoCancel(true);
		notificationManager.notify(101, noti_builder.build());
	}

    /**
     * Posts to the owner user through the setup-wizard client package's context. If that package
     * is not found, nothing is shown. Tapping it launches a file browser at the Secure Folder
     * path.
     */
    private void showSuccessNotification() {
        Log.d("BNRWizardService: ", "showSuccessNotification()");
        Context kSetupWizardCtx = getKSetupWizardPkgContext();
        if (kSetupWizardCtx != null) {
			Intent i = new Intent("samsung.myfiles.intent.action.LAUNCH_MY_FILES");
			i.putExtra("samsung.myfiles.intent.extra.START_PATH", "/storage/emulated/0/Secure Folder");
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			PendingIntent pIntent = PendingIntent.getActivityAsUser(kSetupWizardCtx, 0, i, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE, null, UserHandle.OWNER);

			noti_builder = new Notification.Builder(kSetupWizardCtx);
			noti_builder.setContentTitle(getString(R.string.bnr_secure_folder_backup_success_noti_title));
			noti_builder.setContentText(getString(R.string.bnr_secure_folder_backup_success_noti_msg));
			noti_builder.setSmallIcon(Icon.createWithResource("com.sec.knox.containeragent2", R.drawable.secure_folder_noti_icon));
			noti_builder.setContentIntent(pIntent);
			noti_builder.setPriority(Notification.PRIORITY_MIN);
			noti_builder.setAutoCancel(true);

			notificationManager = (NotificationManager) kSetupWizardCtx.getSystemService(Context.NOTIFICATION_SERVICE);
			notificationManager.notifyAsUser(null, 101, noti_builder.build(), UserHandle.OWNER);
		}
    }

    /**
     * Returns null when the package does not exist for the owner user.
     */
    private Context getKSetupWizardPkgContext() {
        Context kSetupWizardCtx = null;
        try {
            kSetupWizardCtx = createPackageContextAsUser(
                "com.sec.knox.knoxsetupwizardclient", 0, UserHandle.OWNER);
        } catch (PackageManager.NameNotFoundException en) {
            Log.e("BNRWizardService: ", "getKSetupWizardPkgContext() NameNotFoundException - " + en);
        }
        return kSetupWizardCtx;
    }

	private static void sendUpdateToProgressHandler(int code) {
		// A registered dialog handler takes precedence and receives every code unfiltered.
		Handler backupProgressHandler = SecureFolderBackupDialogActivity.mBackupProgressHandler;
        if (backupProgressHandler != null) {
        	backupProgressHandler.sendEmptyMessage(code);
        } else {
        	// without the dialog, only every third progress update reaches the notification
        	if (code == 1 && mCount < 2) {
        		mCount++;
        	} else {
        		mCount = 0;

 				// Sending a progress update before code 2 applies the latest byte counts before
 				// the notification is removed.
 				if (code == 2) {
 					notificationProgressHandler.sendEmptyMessage(1);
 				}
 				notificationProgressHandler.sendEmptyMessage(code);
        	}
        }
	}

	/**
	 * Static and synchronized, so progress callers are serialized. Reaching 100 during a backup
	 * that was not cancelled and did not fail removes the container of the calling user after the
	 * notification is dismissed.
	 */
	public static synchronized boolean CallUISecureFolerUpdate(int _percent, long _currentCount, long _totalCount) {
		Log.d("BNRWizardService: ", "CallUISecureFolerUpdate " + _currentCount + " " + _totalCount + " " + _percent);
		mCurrentCount = _percent;
		mCurrentBytes = _currentCount;
		mTotalBytes = _totalCount;
		// The task is created on every call but runs only when a backup completes.
		RemoveContainerTask removalTask = new RemoveContainerTask();
		try {
			sendUpdateToProgressHandler(1);

			// Same completion rule as UpdateUI: state 1 at 100 becomes 3 (backup done), and state
			// 2 at 100 becomes 4.
			if (getBNRState() == 1 && _percent == 100) {
                setBNRState(3);
                sendUpdateToProgressHandler(2);
                // The 100 ms sleep lets the removal message go out before the container removal
                // starts.
                Thread.sleep(100);
				Log.d("BNRWizardService: ", "backup complete, remove container");
				// As in the progress handlers, removal follows only a backup neither cancelled nor failed.
				if (!isBackupCancelled() && !isBackupFailed()) {
					removalTask.execute(null,null,null);
				}
				Utils.insertLog(mContext, "com.sec.knox.containeragent2", "BNUI");
			} else if (getBNRState() == 2 && _percent == 100) {
                setBNRState(4);
                sendUpdateToProgressHandler(2);
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		return true;
	}

	/**
	 * Removes the current user's container without checking the cancel or failure flags.
	 */
	public static void removeSecureFolder() {
		Log.d("BNRWizardService: ", "removeSecureFolder()");
		RemoveContainerTask removalTask = new RemoveContainerTask();
		removalTask.execute(null,null,null);
	}

	/**
	 * The params are ignored. The container removed is the one for the user id of the process
	 * running the task.
	 */
	private static class RemoveContainerTask extends AsyncTask<String, String, String> {

		@Override
		protected String doInBackground(String... params) {
			KnoxLog.d("Do In Background...");
			KnoxContainerManager.removeContainer(UserHandle.myUserId());
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			KnoxLog.d("Do PostExecute...");
			super.onPostExecute(result);
		}
	}

	/**
	 * Runs rm and waits for it to finish. The PersonaManager-based deletion runs only if exec
	 * throws IOException or the wait is interrupted.
	 */
	private void deleteFiles(String path) {
		Log.d("BNRWizardService: ", "deleteFiles()");
		File file = new File(path);
		// A path that does not exist is skipped without any error.
		if (file.exists()) {
			// this will contain the command to be executed by the terminal
			String[] deleteCmd = {"rm", "-r", file.getPath()};

			// used to execute the command
			Runtime runtime = Runtime.getRuntime();
			try {
				synchronized (runtime) {
					// Waiting on the process makes the deletion finish before the caller goes on.
					// The exit code of rm is not checked.
					runtime.exec(deleteCmd).waitFor();
				}
			}
			catch (IOException | InterruptedException e) {
				deleteRecursive(file, false);
			}
		}
	}

	/**
	 * Deletes children before their parent so each directory is empty when it is removed. When
	 * isSecureFolder is true it uses File.delete; otherwise it uses PersonaManager.deleteFile and
	 * fetches the manager first if mPM is null.
	 */
	private void deleteRecursive(File file, boolean isSecureFolder) {	
		if (file.exists()) {	
			if (file.isDirectory()) {
				for (File subFile : file.listFiles()) {
					deleteRecursive(subFile, isSecureFolder);
				}
			}

			if (!isSecureFolder) {
				if (mPM != null) {
					mPM.deleteFile(file.getAbsolutePath(), 0);	
				}
				else {
					mPM = (PersonaManager)getApplicationContext().getSystemService("persona");
					mPM.deleteFile(file.getAbsolutePath(), 0);	
				}
			}
			else {
				file.delete();
			}
		}
	}

	/**
	 * Inner class, so it shares the service's builder, RemoteViews and NotificationManager. Code 3
	 * publishes, 1 updates and 2 removes the notification.
	 */
	class NotificationProgressHandler extends Handler {
		@Override
		synchronized public void handleMessage(Message msg) {
			switch (msg.what) {
				case 3:
					Log.i("BNRWizardService: ", "NotificationProgressHandler:NOTIFICATION_START");
					publishNotification(getApplicationContext());
					break;
				case 1:
					Log.i("BNRWizardService: ", "NotificationProgressHandler:NOTIFICATION_PROGRESS_UPDATE");
					updateProgress();
					break;
				case 2:
					Log.i("BNRWizardService: ", "NotificationProgressHandler:NOTIFICATION_REMOVE");
					// Nulling the builder makes any later update republish a fresh notification
					// through updateProgress.
					noti_builder = null;
					removeNotification(getApplicationContext());
					if (!isBackupCancelled() && !isBackupFailed()) {
						// The completion dialog opens only for a backup that was neither cancelled
						// nor failed.
						startDialogActivity(1);
					}
					break;
			}
		}
	}

	private void startDialogActivity(int dialogIntentValue) {
		Intent i = new Intent(getApplicationContext(), SecureFolderBackupDialogActivity.class);
		i.putExtra("dialog_case", dialogIntentValue);
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(i);
	}

	/**
	 * Starts with an indeterminate bar and placeholder text under id 100, stamped with the current
	 * time as HH:mm. Tapping it opens the dialog with case 2.
	 */
	public void publishNotification(Context context) {
		notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		Intent i = new Intent(this, SecureFolderBackupDialogActivity.class);
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		i.putExtra("dialog_case", 2);
		PendingIntent pIntent = PendingIntent.getActivity(this, 0, i, 0);
		Calendar c = Calendar.getInstance();
		SimpleDateFormat df = new SimpleDateFormat("HH:mm");
		String curr_time = df.format(c.getTime());

		remoteview = new RemoteViews(getPackageName(), R.layout.secure_folder_backup_layout);
		remoteview.setTextViewText(R.id.noti_time, curr_time);
		remoteview.setProgressBar(R.id.knox_update_progress, 100, 0, true);
		remoteview.setTextViewText(R.id.message, "[00.0MB/00.0MB] 0%");
		remoteview.setTextViewText(R.id.percentage, "");

		noti_builder = new Notification.Builder(this);
		noti_builder.setContent(remoteview);
		noti_builder.setContentIntent(pIntent);
		noti_builder.setSmallIcon(R.drawable.secure_folder_noti_icon);
		noti_builder.setOngoing(true);
		noti_builder.setAutoCancel(true);
		noti_builder.setPriority(Notification.PRIORITY_MIN);
		notificationManager.notify(100, noti_builder.build());
	}

	/**
	 * Publishes first if no builder exists. Nothing is redrawn until some bytes have been
	 * reported.
	 */
	private synchronized void updateProgress() {
		if (noti_builder == null) {
			publishNotification(getApplicationContext());
		}

		if (mCurrentBytes > 0) {
			// Example: 25,000,000 of 100,000,000 bytes gives 25%, shown as "[25.0MB/100.0MB]".
			long percentage = (int) ((mCurrentBytes * 100) / mTotalBytes);
			remoteview.setTextViewText(R.id.percentage, percentage + "%");
			remoteview.setTextViewText(R.id.message, "[" + convertBytesToMegaBytes(mCurrentBytes) + "MB/"+convertBytesToMegaBytes(mTotalBytes) + "MB]");
			remoteview.setProgressBar(R.id.knox_update_progress, 100, (int) percentage, false);
			noti_builder.setContent(remoteview);
			notificationManager.notify(100, noti_builder.build());
		}
	}

	/**
	 * Cancels only id 100; a success or failure notification under id 101 stays.
	 */
	public void removeNotification(Context context) {
		notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.cancel(100);
	}

	/**
	 * Uses decimal megabytes (10^6 bytes) with one decimal place, rounding half up. For example,
	 * 1,250,000 bytes gives "1.3" and 0 gives "0.0".
	 */
	public static String convertBytesToMegaBytes(long value) {
		BigDecimal bd = BigDecimal.valueOf(value);
		BigDecimal divisor = BigDecimal.valueOf(1000000L);
		String valueInMB = bd.divide(divisor, 1, RoundingMode.HALF_UP).toString();
		return valueInMB;
	}
}
