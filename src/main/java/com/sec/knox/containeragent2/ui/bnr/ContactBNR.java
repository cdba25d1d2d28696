/*
 * Backs up the device's phone-account contacts to one vCard file and restores them by handing that
 * file to the contacts app's importer. Backup queries the lookup keys of contacts linked to the
 * "vnd.sec.contact.phone" account and, for each one, get appends that contact's vCard to the
 * single output file in BackupOtherDir while progress is reported. Restore only starts the import
 * activity and reports 100% at once, because the import itself runs in the contacts app.
 * WaitRestoreComplete is the separate check that polls the provider until contacts appear.
 */
package com.sec.knox.containeragent2.ui.bnr;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Reads and writes contactbackup.vcf under BackupOtherDir; both Backup and Restore return false at
 * once when the inherited context is null.
 */
public class ContactBNR extends BNRObject {
    private final String ContactUri = "content://com.android.contacts/contacts";
    private final String ContactApk = "com.android.contacts";
    /**
     * Static, so the flag is shared by every instance and changed only through resetBackupFinish.
     */
    private static boolean BackupFinish = false;

    public ContactBNR(Context _context) {
        super(_context);
    }
    
    public static void resetBackupFinish(boolean _bool) {
        BackupFinish = _bool;
    }
    
    public boolean Restore() {
        Log.d("ContactBNR ", "RestoreVcard() start");
        if (m_Context == null) {
            Log.d("ContactBNR ", "RestoreVcard() _context == null");
            return false;
        }
        try {
            File vcf;
            // FLAG_ACTIVITY_NEW_TASK is needed because m_Context need not be an Activity, and
            // starting an activity from a non-Activity context without it throws.
            Intent newIntent = new Intent("android.intent.action.VIEW");
            newIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            newIntent.addFlags(Intent.FLAG_FROM_BACKGROUND);
            vcf = new File(BackupAndRestoreConstant.BackupOtherDir + "contactbackup.vcf");
            if (vcf.exists() == false) {
                Log.d("ContactBNR ", "RestoreVcard() !vcf.exists()");
                return false;
            }
            newIntent.setDataAndType(Uri.fromFile(vcf), "text/x-vcard");
            newIntent.putExtra("noPreview", true); // boolean for indicate preview vcard

            // The common.vcard importer is tried first and the plain vcard importer is tried only
            // when the first does not resolve; if neither resolves, nothing is launched but the
            // method still returns true.
            newIntent.setComponent(new ComponentName(ContactApk,"com.android.contacts.common.vcard.ImportVCardActivity"));
            if (m_Context.getPackageManager().resolveActivity(newIntent, PackageManager.MATCH_DEFAULT_ONLY) != null) {
                m_Context.startActivity(newIntent);
            }
            else {
                // for supporting k model
                newIntent.setComponent(new ComponentName(ContactApk,"com.android.contacts.vcard.ImportVCardActivity"));
                if (m_Context.getPackageManager().resolveActivity(newIntent, PackageManager.MATCH_DEFAULT_ONLY) != null) {
                    m_Context.startActivity(newIntent);
                    Log.d("ContactBNR ", "this model is not k");
                }
            }
            Log.d("ContactBNR ", "RestoreVcard() end");
            // Progress jumps to 100 of 100 here because the import continues asynchronously in the
            // contacts app after startActivity returns.
            UpdatePecent(null, 100, 100);
            return true;
        } catch (Exception e) {
            Log.e("ContactBNR ", "onReceive() - startActivity error " + e.getMessage());
            return false;
        }
    }
    
    public boolean Backup() {
        Log.d("ContactBNR ", "BackupVcard() start");
        if (m_Context == null) {
            Log.d("ContactBNR ", "BackupVcard() _context == null");
            return false;
        }
        Cursor cursor = null;
        FileOutputStream mFileOutputStream = null;
        File dir;
        dir = new File(BackupAndRestoreConstant.BackupOtherDir);
        if (dir.exists() == false) {
            dir.mkdirs();
        }
        try {
            // The selection keeps only contacts whose link_accounts equals the _id of the account
            // named "vnd.sec.contact.phone", and only the lookup column is fetched, since get
            // needs nothing else.
            cursor=m_Context.getContentResolver().query(Uri.parse(ContactUri),
                    new String[]{"lookup"},
                    "link_accounts" + "=(select _id from accounts" + " where account_name=\"" + "vnd.sec.contact.phone" + "\")",
                    null,
                    null);
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                // Opened with append set to false, so any earlier backup is truncated; the file is
                // created only when at least one contact matched, and an empty result still
                // returns true with no file written.
                mFileOutputStream = new FileOutputStream(BackupAndRestoreConstant.BackupOtherDir + "contactbackup.vcf", false);
                for (int i = 0; i < cursor.getCount(); i++) {
                    get(cursor, mFileOutputStream, m_Context);
                    cursor.moveToNext();
                    // update %
                    if (BNRWizardService.isSecureFolderBackup == false && i * 100/cursor.getCount() % 10 == 0)
                    {
                        Log.d("ContactBNR ", "cursor.getCount() = " + cursor.getCount() + " i=" +i);
                        UpdatePecent(null, cursor.getCount(), i);
                    }
                }
                cursor.close();

                cursor = null;
                mFileOutputStream.close();
                mFileOutputStream = null;
            } else {
                if (cursor != null) {
                    cursor.close();
                    cursor = null;
                }
                
                Log.d("ContactBNR ", "BackupVcard() No Contacts in Your Phone");
            }
            Log.d("ContactBNR ", "BackupVcard() end");
        } catch (Exception e) {
            if (cursor != null) {
                cursor.close();
            }

            if (mFileOutputStream != null) {
                try {
                    mFileOutputStream.close();
                } catch (IOException e1) {
                    Log.e("ContactBNR ", "BackupVcard() - mFileOutputStream.close()" + e1.getMessage());
                }
            }
            BNRWizardService.setBackupFailed();
            Log.e("ContactBNR ", "BackupVcard() " + e.getMessage());
            return false;
        }
        return true;        
    }

    /**
     * Turns the current row's lookup key into the provider's as_vcard URI and appends that
     * contact's vCard text to the shared stream, so the finished file is all the vCards one after
     * another. An IOException is logged and flags the backup as failed without being rethrown, so
     * the loop in Backup goes on to the next contact.
     */
    private void get(Cursor cursor, FileOutputStream mFileOutputStream,Context _context)throws Exception {

        final String lookupKey = cursor.getString(cursor.getColumnIndex("lookup"));
        AssetFileDescriptor fd = null;
        FileInputStream fis = null;
        try {

            Uri uri = Uri.withAppendedPath(
                    Uri.parse(ContactUri + "/as_vcard"), lookupKey );
            fd = _context.getContentResolver().openAssetFileDescriptor(uri, "r");      
            fis = fd.createInputStream();
            // The buffer is sized from the descriptor's declared length, truncated to int.
            byte[] buf = new byte[(int) fd.getDeclaredLength()];
            // A read may return fewer bytes than asked for, so it is repeated until the buffer is
            // full or the stream ends.
            int count = 0;
            for (int n; count < buf.length && (n = fis.read(buf, count, buf.length - count)) > 0;) {
                count += n;
            }
            String vcardstring=new String(buf, 0, count);
            mFileOutputStream.write(vcardstring.toString().getBytes());
        }
        catch (IOException e) {
            Log.e("ContactBNR ", e.getMessage());
            BNRWizardService.setBackupFailed();
        }
        finally {
            if (fis != null) {
                fis.close();
            }
            if (fd != null) {
                fd.close();
            }
        }
    }
    
    /**
     * Polls the same account filter as Backup up to 5 times, sleeping 500 ms only after a count of
     * zero, so the longest wait is 2.5 s. It returns true as soon as any matching contact exists
     * and false after a zero on the last try or on any exception.
     */
    public boolean WaitRestoreComplete() {
        Cursor cursor;
        int CurrentVContactCount = 0;
        try {
            for (int i = 0 ; i < 5 ; i++) { // wait max 2.5s
                cursor=m_Context.getContentResolver().query(Uri.parse(ContactUri),
                        new String[]{"lookup"},
                        "link_accounts" + "=(select _id from accounts where account_name=?)",
                        new String[]{"vnd.sec.contact.phone"}, 
                        null);
       
                // check CurrentVContactCount is exists
                if (cursor != null) {
                    CurrentVContactCount = cursor.getCount();
                    cursor.close();
                }
                if (CurrentVContactCount != 0) {
                    Log.d("ContactBNR ", "WaitRestoreComplete() => CurrentVContactCount =" + CurrentVContactCount);
                    break;
                }
                else {
                    Log.d("ContactBNR ", "WaitRestoreComplete() => CurrentVContactCount =" + CurrentVContactCount);
                }
                Thread.sleep(500);
            }
            if (CurrentVContactCount == 0)
                return false;
        } catch (Exception e) {
            Log.e("ContactBNR ", "WaitRestoreComplete()" + e.toString());
            return false;
        }
        return true;
    }
}
