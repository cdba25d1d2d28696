/*
 * Static helpers for backing up and restoring container settings, plus checks on persona and
 * container policy services that decide whether certain settings options are allowed. For backup,
 * zipFiles copies a shared-preferences XML into a tmp folder under appDir, zips that folder to
 * knoxsettings.zip and then deletes the tmp folder and the source XML. encryptZip must then run
 * with the same appDir: it turns the zip into knoxsettings.az, an AES-CBC stream whose clear IV
 * comes first, and deletes the zip. extractTargetFile reverses this into the app's shared_prefs
 * folder. The file helpers report 0 for success, -1 for failure and -4 when the failure message
 * contains ENOSPC.
 */
package com.sec.knox.containeragent2.kies;

import android.content.Context;
import android.content.pm.PersonaInfo;
import android.os.PersonaManager;
import android.os.PersonaPolicyManager;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.os.UserHandle;
import android.util.Log;

import com.sec.enterprise.knox.container.IKnoxContainerManager;
import com.sec.enterprise.knox.container.IRCPPolicy;
import com.sec.enterprise.knox.container.KnoxConfigurationType;
import com.sec.enterprise.knox.container.KnoxContainerManager;
import com.sec.enterprise.knox.container.LightweightConfigurationType;
import com.sec.knox.containeragent2.KnoxLog;
import com.sec.knox.containeragent2.ui.settings.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Holds only static members; the private constructor keeps it from being instantiated.
 */
public final class BNRUtils {

    /**
     * Log tag used by copyFileItem; the archive and crypto methods log under "ContainerAgent2" or
     * through KnoxLog instead.
     */
    private static final String TAG = BNRUtils.class.getSimpleName();

    private BNRUtils() {

    }

    /**
     * Deletes depth-first, children before their parent, because File.delete does not remove a
     * non-empty directory. A null item is ignored, and failed deletes are not reported.
     */
    public static void deleteFileItem(File item) {
        if (item == null) {
            return;
        }

        if (item.isDirectory()) {
            File[] fileArray = item.listFiles();
            if (fileArray != null) {
                for (File eachChild : fileArray) {
                    deleteFileItem(eachChild);
                }
            }
        }

        item.delete();
    }

    /**
     * Copies a file or a whole tree and returns 0 on success, -1 when a folder cannot be created
     * or an IOException occurs, and -4 when that exception's message contains ENOSPC. A missing
     * source also returns 0. The directory branch returns 0 whatever the recursive child copies
     * return.
     */
    public static int copyFileItem(File sourceLocation, File targetLocation) {

        if (!sourceLocation.exists()) {
            return 0;
        }

        if (sourceLocation.isDirectory()) {
            boolean ret = true;
            // An existing target folder leaves ret true, so only a failed mkdirs on a new folder
            // aborts the copy.
            if (!targetLocation.exists()) {
                ret = targetLocation.mkdirs();
            }

            if (!ret) {
                Log.e(TAG, "Error occurred during creating folders in " + targetLocation.getAbsolutePath());
                return -1;
            }

            // Copy children
            String[] files = sourceLocation.list();
            if (files != null) {
                for (int i = 0; i < files.length; i++) {
                    copyFileItem(new File(sourceLocation, files[i]), new File(targetLocation, files[i]));
                }
            }
        } else {
            // Parent folders are created first so that FileOutputStream can open a target in a
            // folder that does not yet exist.
            File targetParent = targetLocation.getParentFile();
            if (targetParent != null && !targetParent.exists()) {
                boolean ret = targetParent.mkdirs();
                if (!ret) {
                    Log.e(TAG, "Error occurred during creating folders in " + targetParent.getAbsolutePath());
                    return -1;
                }
            }

            // Copy file
            InputStream in = null;
            OutputStream out = null;
            try {
                in = new FileInputStream(sourceLocation);
                out = new FileOutputStream(targetLocation);

                byte[] buf = new byte[1024];
                int len;
                // read returns -1 at end of file, which ends the loop; only the bytes actually
                // read are written.
                while ((len = in.read(buf)) > 0) {
                    out.write(buf, 0, len);
                }
            } catch (IOException e) {
                Log.e(TAG, "Error occurred during copying the file.", e);
                // The -4 status uses the same ENOSPC check as extractTargetFile, so callers can
                // tell a full disk from other errors. The finally block still closes both streams
                // after these returns.
                if (e.getMessage() != null && e.getMessage().contains("ENOSPC"))
                    return -4;
                return -1;
            } finally {
                // Close errors are only logged and do not change the returned status.
                try {
                    if (in != null) {
                        in.close();
                    }

                    if (out != null) {
                        out.close();
                    }
                } catch (IOException e) {
                    Log.e(TAG, "Error occurred during closing the streams.", e);
                }
            }
        }
        return 0;
    }

    /**
     * Adds a separator only when one is missing. For example, "/data/x" with "a.zip" gives
     * "/data/x/a.zip", and "/data/x/" with "a.zip" gives the same. A null folderPath throws
     * NullPointerException.
     */
    public static String concat(String folderPath, String fileName) {

        String fullFilePath = new String(folderPath);
        if (fullFilePath.endsWith("/")) {
            fullFilePath += fileName;
        } else {
            fullFilePath += "/" + fileName;
        }
        return fullFilePath;
    }

    /**
     * appDir is joined without a separator, so it must end with "/" for these paths to fall inside
     * it.
     */
    public static void zipFiles(String appDir) throws IOException {
        String sharePreferenceFile = appDir + "shared_prefs/knox.settings.backup.data.xml";
        File tmp = new File(appDir + "tmp/");
        tmp.mkdirs();

        File tmpSharePreferenceFileTmp = new File(appDir + "tmp/knox.settings.backup.data.xml");
        // The copy's status is not checked here; the zip holds whatever ends up in tmp.
        BNRUtils.copyFileItem(new File(sharePreferenceFile), tmpSharePreferenceFileTmp);

        File outputFile = new File(appDir + "knoxsettings.zip");
        ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(outputFile));

        File sourceFolder = new File(appDir + "tmp/");
        // The same folder is passed as directory and base, so entry names are relative to tmp.
        zipFolder(sourceFolder, sourceFolder, zos);

        zos.close();
        // These deletes run only when zipping succeeded; an exception above skips them.
        deleteFileItem(new File(appDir + "tmp/"));
        new File(sharePreferenceFile).delete();
    }

    /**
     * Walks directory recursively while base stays fixed, so a nested file becomes an entry such
     * as "sub/file.xml". A directory that cannot be listed throws IOException.
     */
    private static void zipFolder(File directory, File base, ZipOutputStream zos) throws IOException {
        File[] files = directory.listFiles();
        if (null == files) {
            throw new IOException("'directory' param is not a real folder in BackupTask.zipFolder().");
        }
        byte[] buffer = new byte[8192];
        int read = 0;
        for (File file : files) {
            if (file.isDirectory()) {
                zipFolder(file, base, zos);
            } else {
                FileInputStream in = null;
                try {
                    in = new FileInputStream(file);
                    // File drops the trailing "/", so base.getPath() ends at "tmp" and the +1 also
                    // skips the separator. For example, "/d/tmp/knox.settings.backup.data.xml"
                    // becomes the entry "knox.settings.backup.data.xml".
                    ZipEntry entry = new ZipEntry(file.getPath().substring(base.getPath().length() + 1));
                    zos.putNextEntry(entry);
                    while (-1 != (read = in.read(buffer))) {
                        zos.write(buffer, 0, read);
                    }
                } catch (Exception e) {
                    // A file that fails is logged and fails the archive, so the source prefs
                    // file is not deleted.
                    Log.e("ContainerAgent2", "Exception occurred in zipFolder.", e);
                    throw e;
                } finally {
                    if (null != in) {
                        in.close();
                    }
                }
            }
        }
    }

    /**
     * Reads appDir + "knoxsettings.zip" and writes appDir + "knoxsettings.az", so it needs the zip
     * that zipFiles made. The same sessionKey must later be given to extractTargetFile.
     */
    public static void encryptZip(String appDir, final String sessionKey) throws Exception {

        FileInputStream fis = null;
        FileOutputStream fos = null;

        OutputStream encryptyStream = null;

        try {
            fis = new FileInputStream(appDir + "knoxsettings.zip");
            fos = new FileOutputStream(appDir + "knoxsettings.az");
            encryptyStream = encryptStream(fos, sessionKey);

            byte[] d = new byte[1024];
            int readcount;

            while ((readcount = fis.read(d, 0, d.length)) != -1) {
                encryptyStream.write(d, 0, readcount);
            }
            // The zip is deleted before the cipher stream is closed; the .az file gets its last
            // padded block only at the close in finally.
            new File(appDir + "knoxsettings.zip").delete();
        } catch (Exception e) {
            // Failures during encryption are logged and rethrown, so the caller reports them.
            Log.e("ContainerAgent2", "Exception occurred in encryptZip.", e);
            throw e;
        } finally {

            // The cipher stream is closed first so that the final block and its PKCS5 padding are
            // written. CipherOutputStream.close also closes fos, so the later fos.close acts on a
            // closed stream.
            if (encryptyStream != null) {
                encryptyStream.close();
            }

            if (fis != null) {
                fis.close();
            }

            if (fos != null) {
                fos.close();
            }
        }
    }

    /**
     * Derives an AES-128 key from the first 16 of the 32 SHA-256 bytes of the UTF-8 key. A random
     * IV of one block, 16 bytes for AES, is written in clear ahead of the ciphertext.
     * decryptStream depends on this exact layout and derivation.
     */
    private static OutputStream encryptStream(final OutputStream outputStream,
            String kek) throws Exception {

        final MessageDigest digest = MessageDigest.getInstance("SHA-256");

        digest.update(kek.getBytes("UTF-8"));

        byte[] key = new byte[16];
        System.arraycopy(digest.digest(), 0, key, 0, key.length);

        Cipher ecipher = Cipher.getInstance("AES/CBC/PKCS5Padding");

        SecretKeySpec skeySpec = new SecretKeySpec(key, "AES");
        byte[] iv = new byte[ecipher.getBlockSize()];
        SecureRandom random = new SecureRandom();
        random.nextBytes(iv);

        AlgorithmParameterSpec paramSpec = new IvParameterSpec(iv);

        // The IV goes to the raw stream before the cipher wraps it, so it stays unencrypted.
        outputStream.write(iv);

        ecipher.init(Cipher.ENCRYPT_MODE, skeySpec, paramSpec);
        return new CipherOutputStream(outputStream, ecipher);
    }

    /**
     * Decrypts targetDir/knoxsettings.az into the app's shared_prefs folder as knoxsettings.zip,
     * extracts it there and deletes the zip. Returns 0 on success, -1 on any exception, and -4
     * when the message contains ENOSPC.
     */
    public static int extractTargetFile(String targetDir, String sessionKey, Context mContext) {

        KnoxLog.d("restoreMemoDB: targetDir = " + targetDir);
        int restoreStatus = 0;

        FileOutputStream fos = null;
        FileInputStream fis = null;
        InputStream decryptyStream = null;

        // fileDir ends with "/", so concat adds nothing to it; targetDir works with or without a
        // trailing separator.
        String fileDir = mContext.getApplicationInfo().dataDir + "/shared_prefs/";

        try {

            fis = new FileInputStream(BNRUtils.concat(targetDir, "knoxsettings.az"));
            decryptyStream = decryptStream(fis, sessionKey);

            File file = new File(fileDir);
            file.mkdirs();
            fos = new FileOutputStream(BNRUtils.concat(fileDir, "knoxsettings.zip"));

            byte[] d = new byte[16384];
            int readcount;
            while ((readcount = decryptyStream.read(d, 0, d.length)) != -1) {
                fos.write(d, 0, readcount);
            }

            // FileOutputStream writes straight to the file without buffering, so the whole
            // decrypted zip is on disk before unZip reads it, even though fos is still open.
            File zipFile = new File(BNRUtils.concat(fileDir, "knoxsettings.zip"));
            unZip(zipFile, fileDir);
            new File(BNRUtils.concat(fileDir, "knoxsettings.zip")).delete();
        } catch (Exception e) {
            KnoxLog.d("Exception occurred when restoring knox settings." + e.getMessage());
            e.printStackTrace();
            restoreStatus = -1;
            if (e.getMessage() != null && e.getMessage().contains("ENOSPC"))
                restoreStatus = -4;
        } finally {
            try {
                if (null != fos) {
                    fos.close();
                }

                if (null != decryptyStream) {
                    decryptyStream.close();
                }

                if (null != fis) {
                    fis.close();
                }

            } catch (IOException e) {
                KnoxLog.e("IOException occurred when closing streams in restoreMemoDB.", "" + e);
            }
        }
        return restoreStatus;
    }

    /**
     * Mirrors encryptStream: it uses the same SHA-256 key derivation and takes the first block of
     * the stream as the IV. Everything after that block is then the ciphertext.
     */
    private static InputStream decryptStream(final InputStream inputStream,
            String kek) throws Exception {

        final MessageDigest digest = MessageDigest.getInstance("SHA-256");

        digest.update(kek.getBytes("UTF-8"));

        byte[] key = new byte[16];
        System.arraycopy(digest.digest(), 0, key, 0, key.length);

        Cipher dcipher = Cipher.getInstance("AES/CBC/PKCS5Padding");

        SecretKeySpec skeySpec = new SecretKeySpec(key, "AES");
        byte[] iv = new byte[dcipher.getBlockSize()];
        // Consumes the clear IV block that encryptStream wrote, leaving the stream positioned at
        // the first ciphertext byte.
        inputStream.read(iv);

        AlgorithmParameterSpec paramSpec = new IvParameterSpec(iv);

        dcipher.init(Cipher.DECRYPT_MODE, skeySpec, paramSpec);
        return new CipherInputStream(inputStream, dcipher);
    }

    /**
     * Writes each entry to extractFolder plus its name, replaces existing files and creates
     * missing parent folders. IOExceptions propagate.
     */
    private static void unZip(File zipFile, String extractFolder) throws IOException {

        int BUFFER = 1024;
        byte data[] = new byte[BUFFER];

        ZipInputStream zipInput = null;

        try {
            File folder = new File(extractFolder);
            if (!folder.exists()) {
                // mkdir creates only the last level, so the parent of extractFolder must already
                // exist.
                folder.mkdir();
            }
            zipInput = new ZipInputStream(new FileInputStream(zipFile));
            ZipEntry entry = null;

            while ((entry = zipInput.getNextEntry()) != null) {
                String filePath = entry.getName();
                FileOutputStream fileOutput = null;
                try {
                    // For example, with the folder "/d/shared_prefs", the entry
                    // "../databases/a.db" resolves to "/d/databases/a.db" and is skipped. The
                    // appended separator also stops a sibling such as "/d/shared_prefs2" from
                    // matching the prefix.
                    File restoreFilePath = new File(extractFolder + File.separator + filePath);
                    // Skip entries that would land outside the extract folder
                    if (!restoreFilePath.getCanonicalPath().startsWith(folder.getCanonicalPath() + File.separator)) {
                        KnoxLog.d("Skip zip entry outside of restore folder");
                        zipInput.closeEntry();
                        continue;
                    }
                    // An existing file is deleted first, so the entry replaces it rather than
                    // mixing with old content.
                    if (restoreFilePath.exists()) {
                        KnoxLog.d("Restore file exists..delete");
                        restoreFilePath.delete();
                    }
                    // Creates the folders for nested entries such as "sub/file.xml" before the
                    // file is opened.
                    File destFile = new File(restoreFilePath.getParent());
                    KnoxLog.d("file unzip : " + restoreFilePath.getAbsoluteFile());
                    destFile.mkdirs();
                    fileOutput = new FileOutputStream(restoreFilePath);

                    int count;
                    while ((count = zipInput.read(data)) > 0) {
                        fileOutput.write(data, 0, count);
                    }

                    zipInput.closeEntry();

                } finally {
                    if (null != fileOutput) {
                        fileOutput.close();
                    }
                }
            }
            KnoxLog.d("Done");
        } catch (IOException e) {
            // IOExceptions are printed and rethrown, so a partly extracted archive is reported to
            // the caller.
            e.printStackTrace();
            throw e;
        } finally {
            if (null != zipInput) {
                zipInput.close();
            }
        }
    }

     /**
      * Returns true only when the container supports version 2.2.0, kiosk mode is off and
      * isEnablePolicy ends false. isEnablePolicy starts true and is cleared only for a lightweight
      * configuration whose FolderDisabledChangeLayout is not exactly "true". So a non-lightweight
      * or null configuration always yields false, and a lightweight one with null or "false"
      * yields true when the other two checks pass.
      */
     public static boolean isTypeChangedAllowed(Context context) {
         boolean containerVersion;
         boolean result;
         PersonaManager pmInstance;
         KnoxConfigurationType containerConfig;

         pmInstance = (PersonaManager) context.getSystemService("persona");
         containerVersion = pmInstance.isKnoxVersionSupported(PersonaManager.KnoxContainerVersion.KNOX_CONTAINER_VERSION_2_2_0);
         final boolean isKioskMode = PersonaManager.isKioskModeEnabled(context);
         boolean isEnablePolicy = true;

         containerConfig = KnoxContainerManager.getConfigurationType(UserHandle.myUserId());

         if (containerConfig instanceof LightweightConfigurationType) {
             String isFolderDisabledChangeLayout = ((LightweightConfigurationType)containerConfig).getFolderDisabledChangeLayout();
             KnoxLog.d("isFolderDisabledChangeLayout : " +isFolderDisabledChangeLayout);
             // compareTo returning 0 is an exact, case-sensitive match, so "TRUE" counts as false
             // here.
             if ((isFolderDisabledChangeLayout != null) && 0 == "true".compareTo(isFolderDisabledChangeLayout)) {
                 isEnablePolicy = true;
             } else {
                 isEnablePolicy = false;
             }
         }

         KnoxLog.d("containerVersion : " +containerVersion + ", isKioskMode : " + isKioskMode + ", isEnablePolicy : " +isEnablePolicy);

         result = (!containerVersion || (isKioskMode == true) || isEnablePolicy) ? false : true;

         return result;
    }

    /**
     * Returns true only for a container that is not lightweight, and only while kiosk mode is off.
     */
    public static boolean isQuickModeChangeAllowed(Context context) {
        PersonaManager pmInstance = (PersonaManager) context.getSystemService("persona");
        PersonaInfo pinfo = pmInstance.getPersonaInfo(UserHandle.myUserId());
        boolean isLightWeightContainer = pinfo.isLightWeightContainer;
        final boolean isKioskMode = PersonaManager.isKioskModeEnabled(context);

        KnoxLog.d("isLightWeightContainer : " + isLightWeightContainer + ", isKioskMode : " +isKioskMode);
        boolean result = (isLightWeightContainer || (isKioskMode == true)) ? false : true;

        return result;
    }

    /**
     * Returns true only when kiosk mode is off, the device is voice capable and
     * isCallerToShowEnabled ends true. That flag is set only when the "option_callerinfo" setting
     * is enabled, with true as the default passed, and the Contacts "knox-export-data" policy is
     * exactly the string "false".
     */
    public static boolean isCallerIdshowAllowed(Context context) {
        PersonaManager pmInstance = (PersonaManager) context.getSystemService("persona");
        PersonaPolicyManager rcpPolicyService = (PersonaPolicyManager) pmInstance.getPersonaService("persona_policy");
        final boolean isKioskMode = PersonaManager.isKioskModeEnabled(context);
        final boolean isVoiceCapable = Utils.isVoiceCapable(context);
        boolean isCallerToShowEnabled = false;

        try {
            IKnoxContainerManager IKMService = IKnoxContainerManager.Stub.asInterface(ServiceManager.getService("mum_container_policy"));

            // A missing container service returns false at once, before the kiosk and voice checks
            // are logged.
            if (IKMService != null) {
                boolean allowed = IKMService.isSettingsOptionEnabledInternal(UserHandle.myUserId(),
                        "option_callerinfo", true);
                if (allowed && "false".equals(rcpPolicyService.getRCPDataPolicy("Contacts", "knox-export-data"))) {
                    isCallerToShowEnabled = true;
                } else {
                    isCallerToShowEnabled = false;
                }
            } else {
                KnoxLog.v("isCallerToShow(): IKnoxContainerManager is null");
                return false;
            }
        } catch (Exception e) {
            KnoxLog.v("checkCallerPermission(): Exception " + e.getMessage());
        }

        KnoxLog.d("isKioskMode : " + isKioskMode + ", isVoiceCapable : " + isVoiceCapable +", isCallerToShowEnabled : " + isCallerToShowEnabled);
        boolean result = (isKioskMode || !isVoiceCapable || !isCallerToShowEnabled) ? false : true;

        return result;
    }

    /**
     * Asks the RCP policy service with a null first argument and returns its answer; a
     * RemoteException is printed and yields false.
     */
    public static boolean getAllowChangeDataSyncPolicy(String providerName, String property) {
        boolean result = false;
        IRCPPolicy mRCPPolicy = IRCPPolicy.Stub.asInterface(ServiceManager.getService("mum_container_rcp_policy"));
        try {
            result = mRCPPolicy.getAllowChangeDataSyncPolicy(null, providerName, property);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return result;
    }

}
