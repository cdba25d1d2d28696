/*
 * Builds fixed backup paths under the external storage root: a zip folder, the calendar calfiles
 * folder that restore scans, and the folder holding the event and task files. SourceDirLength is
 * the root's length including the separator.
 */
package com.sec.knox.containeragent2.ui.bnr;

import android.os.Environment;

import java.io.File;

public class BackupAndRestoreConstant {

	// General
	public static final String BackupSourcePath = Environment
			.getExternalStorageDirectory().getAbsolutePath() + File.separator;

	public static final String BackupZipFileDir = BackupSourcePath
			+ "knox_backup_file_dir" + "/";
	// For Calendar BNR
	public static final String BackupCalendarPath = BackupSourcePath
			+ "Android/data/com.android.calendar/files/calfiles"
			+ File.separator;

	public static final String BackupOtherDir = BackupSourcePath
			+ "knoxbackupfile" + "/";
	
	public static final int SourceDirLength = BackupSourcePath.length();
	
	
}
