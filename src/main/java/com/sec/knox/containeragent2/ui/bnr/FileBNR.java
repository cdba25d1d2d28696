/*
 * Backs up the files under BackupSourcePath and restores them to the same location, with progress
 * measured in bytes. Backup first totals the source size with CalculateDirectorySize into static
 * counters that the copy loops read for UpdatePecent. It then either writes an uncompressed zip
 * or, inside a Secure Folder, copies the tree file by file. Afterwards it removes BackupOtherDir,
 * where the contact vCard is kept. Restore unzips the archive back under BackupSourcePath, skips
 * entries that would land outside it, and deletes the archive.
 */
package com.sec.knox.containeragent2.ui.bnr;

import android.content.Context;
import android.os.PersonaManager;
import android.os.UserHandle;
import android.util.secutil.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

public class FileBNR extends BNRObject {
    /**
     * These byte counters are static and are reset at the start of Backup and Restore, so they are
     * shared by all instances and by the static size walk.
     */
    static long RestoreSourceZipSize = 0;
    static long RestoredSize = 0;
    /**
     * Denominator for backup progress, filled by CalculateDirectorySize; it must be zeroed before
     * that call because the walk only adds to it.
     */
    public static long BackupSourcePathSize = 0;
    static long BackupedSize = 0;
    private boolean mIsSecureFolder = false;

    public FileBNR(Context _context) {
        super(_context);
    }
    
    public boolean Backup() {
        try {
            Log.d("FileBNR ", "BackupAllfileToZip() start");
            BackupSourcePathSize = 0;
            BackupedSize = 0;
            File file = null;

            file = new File(BackupAndRestoreConstant.BackupZipFileDir);
            if (file != null && file.exists() == false) {
                file.mkdirs();
            }
            File fileSource = new File(BackupAndRestoreConstant.BackupSourcePath);
            // The total is computed before any copying so that each progress update has a fixed
            // denominator.
            CalculateDirectorySize(fileSource);
            mIsSecureFolder = PersonaManager.isSecureFolderId(UserHandle.myUserId());
            if (mIsSecureFolder) {
                addDirectoryForSecureFolder(fileSource);
            } else {
                String path = BNRWizardService.getBackupFilePath();
                FileOutputStream fout = new FileOutputStream(path);
                ZipOutputStream zout = new ZipOutputStream(fout);
                // Deflater.NO_COMPRESSION stores entries uncompressed, which keeps the zip's size
                // close to the source size that Restore later uses as its progress denominator.
                zout.setLevel(Deflater.NO_COMPRESSION);
                addDirectory( zout, fileSource, "");
                zout.close();
            }
            // BackupOtherDir is cleared only after the archive or copy has finished; only its
            // direct children are deleted before the directory itself.
            File file1 = new File(BackupAndRestoreConstant.BackupOtherDir);
            if (file1 != null && file1.exists()) {
                File[] subfile = file1.listFiles(); 
    
                for (int i = 0; i < subfile.length; i++) { 
                    subfile[i].delete();
                }
                file1.delete();
            }
            
            Log.d("FileBNR ", "BackupAllfileToZip() end");
        } catch (Exception e) {
            Log.e("FileBNR ", "CreateZipWithOutputStreams()" + e.toString());
            BNRWizardService.setBackupFailed();
            return false;
        }
        return true;
    }

    /**
     * Recursively writes every file below fileSource into the zip, naming each entry by its
     * canonical path with the first SourceDirLength characters removed. Any path containing
     * "knox_backup_file_dir" is skipped, so the backup's own output directory is not archived. A
     * failure on one entry marks the backup as failed but does not stop the walk. The fdName
     * argument is not read.
     */
    private void addDirectory(ZipOutputStream zout, File fileSource, String fdName) {
        File[] files = fileSource.listFiles();
        byte[] buffer = new byte[64 * 1024];
        for (int i = 0; i < files.length; i++) {
            try {
                if (files[i].getCanonicalPath().contains("knox_backup_file_dir")) {
                    continue;
                }
            } catch (Exception e) {
                Log.e("FileBNR ", "addDirectory()" + e.toString());
                BNRWizardService.setBackupFailed();
            }
            if (files[i].isDirectory()) {
                try {
                    String path =files[i].getCanonicalPath().substring(BackupAndRestoreConstant.SourceDirLength, files[i].getCanonicalPath().length());
                    // An explicit directory entry is written before recursing, so empty
                    // directories are also kept in the archive.
                    zout.putNextEntry(new ZipEntry("/" + path + "/"));
                    zout.closeEntry();
                    addDirectory(zout, files[i], path);
                    continue;
                } catch (Exception e) {
                    Log.e("FileBNR ", "addDirectory()" + e.toString());
                    BNRWizardService.setBackupFailed();
                }
            }
            FileInputStream fin = null;
            try {
                // The skip check is repeated here because a failure in the first check falls
                // through instead of continuing.
                if (true == files[i].getCanonicalPath().contains("knox_backup_file_dir"))
                    continue;
                fin = new FileInputStream(files[i]);
                String filePath = files[i].getCanonicalPath().substring(BackupAndRestoreConstant.SourceDirLength, 
                        files[i].getCanonicalPath().lastIndexOf("/") + 1);
                zout.putNextEntry(new ZipEntry(filePath + files[i].getName()));
                int length;

                // Reading stops early once the wizard reports cancellation; the entry is still
                // closed, so the archive stays readable but that file is cut short. Progress is
                // pushed after every 64 KiB chunk.
                while (BNRWizardService.isBackupCancelled() == false && (length = fin.read(buffer)) > 0) {
                    zout.write(buffer, 0, length);
                    BackupedSize += length;
                    UpdatePecent(null, BackupSourcePathSize, BackupedSize);                    
                }
                zout.closeEntry();
                fin.close();
            } catch (IOException e){
                if (fin != null) {
                    try {
                        fin.close();
                    } catch (Exception e1) {
                        Log.e("FileBNR ", "addDirectory() e1 =" + e1.toString());
                    }
                }
                Log.e("FileBNR ", "addDirectory()" + e.toString());
                BNRWizardService.setBackupFailed();
            }
            
        }
    }

    /**
     * Copies the tree as plain files under the backup path instead of a zip, rebuilding each
     * file's relative directory there before writing it. Subdirectories are handled only by
     * recursion, with the same exclusion of "knox_backup_file_dir", the same cancellation check
     * and per-file error handling as addDirectory, but a 1 KiB buffer.
     */
    private void addDirectoryForSecureFolder(File fileSource) {
        File[] files = fileSource.listFiles();
        byte[] buffer = new byte[1024];
        String path = BNRWizardService.getBackupFilePath();
        for (int i = 0; i < files.length; i++) {
            try {
                if (files[i].getCanonicalPath().contains("knox_backup_file_dir")) {
                    continue;
                }
            } catch (Exception e) {
                Log.e("FileBNR ", "addDirectoryForSecureFolder()" + e.toString());
                BNRWizardService.setBackupFailed();
            }
            if (files[i].isDirectory()) {
                try {
                    addDirectoryForSecureFolder(files[i]);
                    continue;
                } catch (Exception e) {
                    Log.e("FileBNR ", "addDirectoryForSecureFolder()" + e.toString());
                    BNRWizardService.setBackupFailed();
                }
            }
            FileInputStream fin = null;
            FileOutputStream fout = null;
            try {
                if (true == files[i].getCanonicalPath().contains("knox_backup_file_dir"))
                    continue;
                fin = new FileInputStream(files[i]);
                String filePath = files[i].getCanonicalPath().substring(BackupAndRestoreConstant.SourceDirLength, 
                        files[i].getCanonicalPath().lastIndexOf("/") + 1);
                File file = new File(path + "/" + filePath);
                if (!file.exists()) {
                    file.mkdirs();
                }
                fout = new FileOutputStream(path + "/" + filePath + files[i].getName());
                int length;
                while (BNRWizardService.isBackupCancelled() == false && (length = fin.read(buffer)) > 0) {
                    fout.write(buffer, 0, length);
                    BackupedSize += length;
                    UpdatePecent(null, BackupSourcePathSize, BackupedSize);                    
                }
                                
                fin.close();
                fout.close();
            } catch (IOException e) {
                try {
                    if (fin != null) {
                        fin.close();
                    }
                    if (fout != null) {
                        fout.close();
                    }               
                } catch (Exception e1) {
                    Log.e("FileBNR ", "addDirectoryForSecureFolder() e1 =" + e1.toString());
                }
                Log.e("FileBNR ", "addDirectoryForSecureFolder()" + e.toString());
                BNRWizardService.setBackupFailed();
            }
        }
    }
    
    /**
     * Extracts every file entry of the backup zip under BackupSourcePath, creating parent
     * directories from the entry name, and deletes the zip once all entries are written. An
     * IOException closes the open streams and returns false.
     */
    public boolean Restore() {
        Log.d("FileBNR ", "RestoreAllfileFromZip() start");
        byte[] buffer = new byte[64 * 1024];
        RestoreSourceZipSize = 0;
        RestoredSize = 0;
        ZipEntry entry;
        ZipFile zipfile = null;
        Enumeration<?> e;
        BufferedOutputStream dest = null;
        BufferedInputStream is = null;

        File Root = new File(BackupAndRestoreConstant.BackupSourcePath);
        if (!Root.exists()) {
            Root.mkdirs();
        }
        try {
            File file = new File(BNRWizardService.getBackupFilePath());
            // The zip's own length is only an estimate of the extracted bytes.
            RestoreSourceZipSize = file.length();
            zipfile = new ZipFile(BNRWizardService.getBackupFilePath());
            e = zipfile.entries();
            while (e.hasMoreElements()) {
                entry = (ZipEntry) e.nextElement();
                // Directory entries are skipped because each file's parent directories are created
                // from its own name.
                if(entry.isDirectory()) {
                    continue;
                }
                File outFile = new File(BackupAndRestoreConstant.BackupSourcePath + entry.getName());
                // An entry whose resolved path is not inside the root, for example one whose name
                // contains "..", is logged and not written.
                if (!isWithinDirectory(Root, outFile)) {
                    Log.e("FileBNR ", "RestoreAllfileFromZip() skip entry " + entry.getName());
                    continue;
                }
                is = new BufferedInputStream  (zipfile.getInputStream(entry));
                int length;
                String filePath = BackupAndRestoreConstant.BackupSourcePath + 
                        entry.getName().substring(0, entry.getName().lastIndexOf("/") + 1);
                File parentDir = new File(filePath);
                if (parentDir != null && parentDir.exists() == false) {
                    parentDir.mkdirs();
                }
                FileOutputStream fout= new FileOutputStream(
                        BackupAndRestoreConstant.BackupSourcePath + entry.getName());
                dest = new BufferedOutputStream(fout, buffer.length);
                
                while ((length = is.read(buffer)) != -1) { 
                    dest.write(buffer, 0, length);
                    RestoredSize += length;
                    // When more bytes have been restored than the estimate allows, the denominator
                    // is moved ahead so the bar stays below 100% until the final update: with a
                    // 1000-byte zip and 1050 bytes restored, it becomes 1150.
                    if (RestoreSourceZipSize < RestoredSize) {
                        RestoreSourceZipSize = (RestoredSize + 100);
                    }
                    UpdatePecent(null, RestoreSourceZipSize, RestoredSize);                    
                }
                dest.flush();
                fout.close();
                dest.close();
                is.close();
            } 
            zipfile.close();
            System.gc();
            file.delete();
            
            Log.d("FileBNR ", "RestoreAllfileFromZip() end");
            // Reports completion as total over total, however far the estimate was moved during
            // extraction.
            UpdatePecent(null, RestoreSourceZipSize, RestoreSourceZipSize);
        } catch (IOException e1) {
            try {
                if (is != null) {
                    is.close();
                }
                if (dest != null) {
                    dest.close();
                }
                if (zipfile != null) {
                    zipfile.close();
                }
            } catch (IOException e2) {
                Log.e("FileBNR ", "ExtractAllFiles() e2 = " + e2.toString());
            }
            
            Log.e("FileBNR ", "ExtractAllFiles()" + e1.toString());
            return false;
        }            
        return true;
    }
    
    /**
     * Compares canonical paths, so "..", "." and symbolic links are resolved before the check. A
     * separator is appended to the directory path so that a sibling with the same prefix does not
     * match: "/data/src2/x" does not start with "/data/src/".
     */
    private static boolean isWithinDirectory(File dir, File target) throws IOException {
        String dirPath = dir.getCanonicalPath();
        String targetPath = target.getCanonicalPath();
        if (!dirPath.endsWith(File.separator)) {
            dirPath += File.separator;
        }
        return targetPath.startsWith(dirPath);
    }

    /**
     * Walks the tree recursively, adding each file's length to the static BackupSourcePathSize
     * with the same "knox_backup_file_dir" exclusion as the copy methods, so the total matches
     * what they will copy. Errors are only logged, and the total is never reset here.
     */
    public static void CalculateDirectorySize(File fileSource) {
        File[] files = fileSource.listFiles();
        for (int i = 0; i < files.length; i++) {
            try {
                if (files[i].getCanonicalPath().contains("knox_backup_file_dir")) {
                    continue;
                }
            } catch (Exception e) {
                Log.e("FileBNR ", "addDirectory()" + e.toString());
            }
            if (files[i].isDirectory()) {
                try {
                    CalculateDirectorySize(files[i]);
                    continue;
                } catch (Exception e) {
                    Log.e("FileBNR ", "CalDirectorySize()" + e.toString());
                }
            }
            try {
                BackupSourcePathSize += files[i].length();
            } catch (Exception e) {
                Log.e("FileBNR ", "CalDirectorySize()" + e.toString());
            }
        }
    }
}
