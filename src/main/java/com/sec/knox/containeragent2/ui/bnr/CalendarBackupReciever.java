/*
 * Handles the calendar app's backup response. It logs whether the backup failed or which URIs it
 * produced, then releases CalendarBNR's semaphore so the backup can go on. The static receiving
 * flag behind needToWaitCalendarBackup and setWaitCalendarBackup is set on every broadcast
 * received.
 */
package com.sec.knox.containeragent2.ui.bnr;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.secutil.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

public class CalendarBackupReciever extends BroadcastReceiver {

	private static File VCSfile = null;
	private static FileOutputStream VCSfos = null;
	private static File VTSfile = null;
	private static FileOutputStream VTSfos = null;
	private static ArrayList<String> TotalVCSResults = new ArrayList<String>();
	private static ArrayList<String> TotalVTSResults = new ArrayList<String>();
	
	private static boolean receiving = false;
	private static long NumofReceived = 0;
	
	public static boolean needToWaitCalendarBackup() {
		return receiving;
	}
	
	public static void setWaitCalendarBackup(boolean receiving) {
		CalendarBackupReciever.receiving = receiving;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		
		// Set for every intent, before its action is checked. Nothing in this receiver clears it.
		setWaitCalendarBackup( true );
		
		String InstentAction;
		
		InstentAction = intent.getAction();
		Log.d("CalendarBackupReciever : ", "onReceive : " + InstentAction);
		
		if (InstentAction.equals("com.samsung.android.calendar.ACTION_RESPONSE_FOR_BACKUP_CALENDAR_ITEMS")) {
			
			// result code 2 marks a failed backup
			if (intent.getIntExtra("result_code", 2) == 2) {
				Log.e("CalendarBackupReciever : ", "backup of calendar items has been failed.");
			} else {
				ArrayList<Uri> result = intent.getParcelableArrayListExtra("response");
				if (result != null) {
					// succeed
					Log.i("CalendarBackupReciever : ", "backup of calendar items has been success.");
					for (Uri uri : result) {
						Log.i("CalendarBackupReciever : ", uri.toString());
					}
				} else {
					Log.d("CalendarBackupReciever : ", "result is null");
				}
			}

			// Released for both failed and successful responses, so a failure response also lets
			// the waiting backup continue.
			CalendarBNR.semaphore.release();
		}
	}
}
