/*
 * Backs up and restores calendar events and tasks by sending broadcasts to the calendar app.
 * Backup checks the calendar provider for events or tasks, sets the receiver's waiting flag, sends
 * a backup request and then acquires the shared semaphore that CalendarBackupReciever releases
 * when the response comes. Restore collects the saved event and task files and matching .ics files
 * into one URI list and sends a single insert request. WaitRestoreComplete then polls the provider
 * until rows appear, so it must run after Restore, which sets the flags it reads.
 */
package com.sec.knox.containeragent2.ui.bnr;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.Semaphore;

public class CalendarBNR extends BNRObject {

	/**
	 * Starts with one fair permit. Each Backup run takes one permit, and each backup response
	 * given to the receiver returns one.
	 */
	public static Semaphore semaphore = new Semaphore(1, true);
	
	static int RequestedNumofVTS = 0;
	static int RequestedNumofVCS = 0;

	/**
	 * Restore sets these only for files it actually sends, so WaitRestoreComplete waits only for
	 * those kinds.
	 */
	private boolean backupedVCSExist = false;
	private boolean backupedVTSExist = false;
	
	public CalendarBNR(Context _context) {
		super(_context);
	}

	/**
	 * Returns false, without broadcasting, when there is no context or no calendar data; the
	 * no-data case also clears the wait flag. Otherwise it returns true after the acquire.
	 */
	public boolean Backup() {

		
		if ( m_Context == null ) {
			Log.d("CalendarBNR :", "BackupVcard() _context == null");
			
			return false;
			
		} 
		
		if ( this.existCalendarData() ) {

			// The flag is raised before the broadcast, so the waiting state is already set by the
			// time a response can arrive.
			CalendarBackupReciever.setWaitCalendarBackup(true);
			
			Intent sendingIntent = new Intent("com.samsung.android.calendar.ACTION_BACKUP_CALENDAR_DATA");
			m_Context.sendBroadcast(sendingIntent);
			
			//Wait
			try {
				// An interrupt is only logged, and Backup still returns true.
				semaphore.acquire();
			} catch (InterruptedException e) {
				Log.e("CalendarBNR :", e.toString());
			}
			
			return true;

		} else {
			CalendarBackupReciever.setWaitCalendarBackup(false);
			return false;
		}
		
	}

	/**
	 * Returns true once the scan completes, even when no file was found and nothing was sent. It
	 * returns false only when the context is missing or an exception occurs.
	 */
	public boolean Restore() {
		
		Log.d("CalendarBNR :", "RestoreVcalendar start()");
		
		// Reset first so flags from an earlier call cannot make WaitRestoreComplete wait for files
		// that are gone now.
		this.backupedVCSExist = false;
		this.backupedVTSExist = false;
		
		if ( m_Context == null ) {
			Log.e("CalendarBNR :", "RestoreVcalendar() _context == null");
			
			return false;
			
		} else {
			try {
								
				File testVCS = new File(BackupAndRestoreConstant.BackupOtherDir + "event.vcs");
				File testVTS = new File(BackupAndRestoreConstant.BackupOtherDir + "task.vts");
				ArrayList<String> targets = new ArrayList<String>();
				
				if (testVCS.exists()) {
					this.backupedVCSExist = true;
					targets.add(Uri.fromFile(testVCS).toString());
				} else {
					Log.e("CalendarBNR :", "no testVCS");
				}

				if (testVTS.exists()){
					this.backupedVTSExist = true;
					targets.add(Uri.fromFile(testVTS).toString());
				} else {
					Log.e("CalendarBNR :", "no testVTS");
				}

				File calendarBackupDir = new File(BackupAndRestoreConstant.BackupCalendarPath);
				if (calendarBackupDir.exists() && calendarBackupDir.isDirectory()) {
						
					File[] files = calendarBackupDir.listFiles();
					for (File file : files) {
						if (file.isFile()) { // calendarBackupDir 밑의 모든 파일을 대상으로 함
							String fileName = file.getName();
							if (!TextUtils.isEmpty(fileName)) {
								// ics 파일을 대상으로 함
								if (fileName.startsWith("Calendar_") && fileName.endsWith(".ics")) {
										
									// Both checks are case-sensitive, so "Calendar_1.ics" is added
									// while "calendar_1.ics" and "Calendar_1.ICS" are not.
									targets.add(Uri.fromFile(file).toString());
									
								}
		
							}
		
						}
					}
				} else {
					Log.e("CalendarBNR :", "no ICS file");
				}

				if (!targets.isEmpty()) {
						
					for (String uri : targets) {
						Log.d("CalendarBNR :","uri : " + uri);
					}
		
					// Every URI goes into one broadcast as the "uri" string list, with the
					// vCalendar MIME type.
					Intent intent = new Intent();
					intent.setAction("com.samsung.android.calendar.ACTION_INSERT_FILE_SCHEME_TO_DB");
					intent.putStringArrayListExtra("uri", targets);
					intent.setType("text/x-vCalendar");
					m_Context.sendBroadcast(intent);
					
				}
				
				Log.d("CalendarBNR :", "RestoreVcalendar() end");
				
				return true;
				
			} catch (Exception e) {
				Log.e("CalendarBNR :", e.toString());
				return false;
			}
		}

	}
	
	/**
	 * Returns true if the events query (calendar_id 1, not deleted) or the tasks query (accountKey
	 * 0, not deleted) has any row. A null cursor counts as no rows, and any exception gives false.
	 */
	private boolean existCalendarData() {
		
		boolean ret = false;
		
		int nCalendarDataCount = 0;
		Cursor cursor = null;
		
		Log.d("CalendarBNR :", "existCalendarData() start");
		
		try { 
			cursor = m_Context.getContentResolver().query(Uri.parse("content://com.android.calendar/events/"),
					new String[] {"_id"}, "calendar_id=1 AND deleted=0", null, null);
			if(cursor != null){
				nCalendarDataCount = cursor.getCount();
				if (nCalendarDataCount > 0) {
					ret = true;
				}
				cursor.close();
				// Nulled so that, if the second query throws, the catch block does not close this
				// already closed cursor again.
				cursor = null;
			}
			
			cursor = m_Context.getContentResolver().query(Uri.parse("content://com.android.calendar/syncTasks/"),
					null, "accountKey=0 AND deleted=0", null, null);

			if(cursor != null) {
				nCalendarDataCount = cursor.getCount();
				if (nCalendarDataCount > 0) {
					ret = true;
				}
				cursor.close();
			}
		
		} catch (Exception e) {
			if(cursor != null) {
				cursor.close();
			}
			Log.e("CalendarBNR :", e.toString());
			ret = false;
		}
		
		Log.d("CalendarBNR :", "existCalendarData() : " + ret);
		
		return ret;
	}
	
	/**
	 * Polls task and event counts up to 600 times. While a kind that was sent still has zero rows,
	 * it passes 600 and the loop index to UpdatePecent and sleeps 500 ms. Once none is still at
	 * zero, it passes 100 and 100 and stops. If neither flag is set, the first pass ends at once.
	 */
	public void WaitRestoreComplete() {
		
		final int WAIT_TIME = 600;
		
		int CurrentVTSDBCount = 0;
		int CurrentVCSDBCount = 0;

        try {
        	for ( int i = 0; i < WAIT_TIME; i++ ) {

				Cursor cursor = m_Context.getContentResolver().query(Uri.parse("content://com.android.calendar/syncTasks/"),
						null, "accountKey=0 AND deleted=0", null, null);
	            if(cursor != null){
	            	CurrentVTSDBCount = cursor.getCount();
	            	cursor.close();
	            }
				
	            cursor = m_Context.getContentResolver().query(Uri.parse("content://com.android.calendar/events/"),
	            		new String[] {"_id"}, "calendar_id=1 AND deleted=0", null, null);
	            if(cursor != null){
	            	CurrentVCSDBCount = cursor.getCount();
	            	cursor.close();
	            }
	            
	            // A kind counts as done as soon as its count is above zero, whatever the number of
	            // restored items.
	            if ( ( this.backupedVTSExist && CurrentVTSDBCount == 0) ||
	        		 ( this.backupedVCSExist && CurrentVCSDBCount == 0) ) {
	            	
	        		UpdatePecent( null, WAIT_TIME, i );
	        		Thread.sleep(500);
	        		
	            } else {
	            	Log.d("CalendarBNR :", "WaitRestoreComplete() => CurrentVTSDBCount =" + CurrentVTSDBCount + "CurrentVCSDBCount =" + CurrentVCSDBCount);
	            	UpdatePecent( null, 100, 100 );
	            	break;
	            }
	        	
			}
		} catch (Exception e) {
			// An exception, including an interrupted sleep, ends the wait early without the final
			// 100 report.
			Log.e("CalendarBNR :", "WaitRestoreComplete()" + e.toString());
		}
	}
}
