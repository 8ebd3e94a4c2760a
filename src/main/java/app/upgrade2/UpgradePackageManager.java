/*
 * Finds, creates, checks and deletes the files of an update on device storage. Package metadata
 * and the last-version record sit under the app cache dir. Downloaded packages and their .temp
 * partials sit under AppState.Settings2.downloadDir, encrypted copies in its "encrypt"
 * subdirectory, and the recovery image update.img and update.img.temp under recoveryDir. Path
 * getters only build File objects, except the encrypted ones, which also create the encrypt dir;
 * prepare* methods create missing files, and the delete* methods remove them. Reads, writes,
 * copies and validity checks go through the one FileIoHelper in fileStore, and paths use the
 * AppState.Settings2 values current at call time.
 */
package app.upgrade2;

import android.content.Context;
import android.util.Log;

import cn.drarito.update.core.api.bean.ItvPackage;

import java.io.File;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

import config2.AppState;
import upgrade.UpgradeLog;
import util.StringUtils;

public class UpgradePackageManager {

    public static final String TAG = "itvUpgrade";

    public static final String ENCRYPT_DIR = "encrypt";

    /**
     * The constructor sets this, and nothing in this class reassigns it; isFileValid, copyFile and
     * all text reads and writes delegate to it.
     */
    public FileIoHelper fileStore = null;

    public UpgradePackageManager() {
        this.fileStore = new FileIoHelper();
    }

    /**
     * Parses the text savePackageInfo stored with ItvPackage.fromJson. Returns null when
     * isFileValid rejects the cache file, in which case no read is attempted, and also when
     * reading or parsing throws.
     */
    public ItvPackage getPackageInfoCache(Context context) {
        ItvPackage updatePackage = null;

        try {
            File cacheInfoFile = getPackageCacheFile(context);
            if (isFileValid(cacheInfoFile)) {
                String packageInfoText = fileStore.readText(cacheInfoFile);

                // Malformed text throws JSONException, caught below, so the caller gets null
                // rather than a half-built package.
                JSONObject packageJson = new JSONObject(packageInfoText);
                updatePackage = ItvPackage.fromJson(packageJson);
            }

        } catch (Exception exp) {
            exp.printStackTrace();
            UpgradeLog.error(TAG, exp.getMessage());
            return null;
        }

        UpgradeLog.debug(TAG,"update package info cache get success");
        return updatePackage;
    }

    /**
     * Resolves to <cacheDir>/upgrade/package, or null when the context has no cache dir; the
     * upgrade directory is not created here, and savePackageInfo does that before writing.
     */
    public File getPackageCacheFile(Context context) {
        File cacheDir = context.getCacheDir();
        if (null == cacheDir) {
            UpgradeLog.error(TAG, "Context Get FilesDir Is null! Reason : System Unknown");
            return null;
        }

        String cacheInfoPath = cacheDir.getAbsolutePath() + "/upgrade/package";
        return new File(cacheInfoPath);
    }

    public File getRecoveryPackageFile() {
        String filePath = AppState.Settings2.recoveryDir + File.separator + "update.img";
        return new File(filePath);
    }

    public File getRecoveryTempPackageFile() {
        String filePath = AppState.Settings2.recoveryDir + File.separator + "update.img.temp";
        return new File(filePath);
    }


    //第三方zip包
    public File getThirdPartyZipFile(String zipName) {
        String filePath;
        filePath = AppState.Settings2.downloadDir + File.separator + zipName;
        // This tests contains, not endsWith: "a" becomes "a.zip", while "a.zip" and any name with
        // ".zip" inside it are left as given.
        if (!(filePath.contains(".zip"))) {
            filePath += ".zip";
        }
        Log.i(TAG, "getThirdZipPkg filePath = " + filePath);
        return new File(filePath);
    }


    public File getUpdatePackageFile(String updateFileName) {
        String filePath = AppState.Settings2.downloadDir + File.separator + updateFileName;
        Log.i(TAG, "getUpdatePackage filePath = " + filePath);
        return new File(filePath);
    }

    /**
     * The temp path is the final path plus ".temp", so app.apk maps to <downloadDir>/app.apk.temp;
     * prepareUpdateTempFile creates this file and deleteUpdateTempPackage removes it.
     */
    public File getUpdateTempPackageFile(String updateFileName) {
        String filePath = AppState.Settings2.downloadDir + File.separator + updateFileName + ".temp";
        return new File(filePath);
    }

    public void destroy() {
        UpgradeLog.info(TAG, "destroy nothing");
    }

    public boolean isRecoveryPackageAvailable() {
        return isFileValid(getRecoveryPackageFile());
    }

    public boolean isRecoveryTempPackageAvailable() {
        return isFileValid(getRecoveryTempPackageFile());
    }

    /**
     * Records, in the last-version file, whether this is an upgrade,
     * AppState.Settings2.currentVersion, the current time in milliseconds, the package signature
     * as u_type and the package size. A null package writes nothing, and so does a failure in
     * prepareFile.
     */
    public void saveLastVersionInfo(Context context, ItvPackage lastPackage, boolean isUpgrade) {
        if (null == lastPackage) {
            return;
        }
        File targetFile = getLastVersionFile(context);
        JSONObject lastVersionJson = new JSONObject();

        try {
            lastVersionJson.put("upgrade", isUpgrade);
            lastVersionJson.put("lastVersion", AppState.Settings2.currentVersion);
            lastVersionJson.put("startTime", System.currentTimeMillis());

            String signature = lastPackage.getSignature();
            // A null or empty signature is stored as an empty string, so u_type is always present
            // in the JSON.
            if (!StringUtils.isNullOrEmpty(signature))
                lastVersionJson.put("u_type", signature);
            else
                lastVersionJson.put("u_type", "");
            lastVersionJson.put("file_size", lastPackage.getSize());

            // The old file is removed first so prepareFile creates a fresh one; a failed delete is
            // only logged, and prepareFile then keeps the existing file if isFileValid accepts it.
            if (targetFile != null && targetFile.exists()) {
                if (!targetFile.delete()) {
                    UpgradeLog.warn(TAG, "TargetFile Delete Fail : " + targetFile.getAbsolutePath());
                }
            }
            targetFile = prepareFile(targetFile);
            if (null == targetFile) {
                return;
            }
            //忽略create fail

            File dir = targetFile.getParentFile();
            if (!dir.exists()) {
                if (!dir.mkdirs()) {
                    UpgradeLog.warn(TAG, "Create LastAppInfo Parent File Fail Before Upgrade!");
                }
            }
            // saveText receives the whole JSON text built above for this file.
            fileStore.saveText(targetFile, lastVersionJson.toString());
        } catch (JSONException exp) {
            UpgradeLog.error(TAG, exp.getMessage());
            exp.printStackTrace();
        }
    }

    /**
     * Stores the raw package info text at <cacheDir>/upgrade/package. It passes the text through
     * fileStore.replaceFileWithText with a temp file that createTempPackageInfoFile makes in the
     * same directory. That temp may be null if it could not be made, and it is passed on as is; a
     * null cache path returns before anything is written.
     */
    public void savePackageInfo(Context context, String packageInfo) {
        File cacheFile = getPackageCacheFile(context);
        if (null == cacheFile) {
            return;
        }

        File dir = cacheFile.getParentFile();
        //忽略create fail
        if (!dir.exists()) {
            if (!dir.mkdirs()) {
                UpgradeLog.error(TAG, "Mkdirs Fail! " + dir.getAbsolutePath());
            }
        }
        File tempFile = createTempPackageInfoFile(cacheFile);
        fileStore.replaceFileWithText(cacheFile, tempFile, packageInfo);
    }

    /**
     * A null or empty name returns false without touching the disk; otherwise the answer is
     * isFileValid on <downloadDir>/<name>.
     */
    public boolean isUpdatePackageAvailable(String updateFileName) {
        if (StringUtils.isNullOrEmpty(updateFileName)) {
            return false;
        }

        File targetFile = getUpdatePackageFile(updateFileName);
        Log.i(TAG, "updatePackageAvailableAndExist targetFile =" + targetFile.getAbsolutePath());
        return isFileValid(targetFile);
    }


    public boolean isUpdateTempPackageAvailable(String updateFileName) {
        if (StringUtils.isNullOrEmpty(updateFileName)) {
            return false;
        }
        return isFileValid(getUpdateTempPackageFile(updateFileName));
    }

    /**
     * Returns the encrypted package path after making sure the file exists, creating it empty if
     * needed, or null when creating it fails or isFileValid rejects it.
     */
    public File getPreparedPackageFile(String updateFileName) {
        return prepareFile(getEncryptedPackageFile(updateFileName));
    }

    /**
     * Makes sure the file exists, creating parent directories and an empty file when it is
     * missing, then returns it only if isFileValid accepts it, otherwise null. An existing file is
     * kept as it is and is not emptied. A null argument skips the creation step and goes straight
     * to isFileValid.
     */
    public final File prepareFile(File targetFile) {
        if (targetFile != null && !targetFile.exists()) {
            try {
                File dir = targetFile.getParentFile();
                //忽略create fail
                if (!dir.exists()) {
                    // The mkdirs result is ignored here; if the directory is still missing,
                    // createNewFile below throws IOException and the method returns null.
                    dir.mkdirs();
                }
                // createNewFile returns false when the file appeared after the exists check above;
                // that case also counts as failure and yields null.
                if (!targetFile.createNewFile()) {
                    UpgradeLog.warn(TAG, "Target Package File Cant Not Create! : " + targetFile
                            .getAbsolutePath());
                    return null;
                }
            } catch (IOException e) {
                UpgradeLog.error(TAG, e.getMessage() + " : " + targetFile.getAbsolutePath());
                e.printStackTrace();
                return null;
            }
        }

        if (!isFileValid(targetFile)) {
            return null;
        }
        return targetFile;
    }

    /**
     * File.createTempFile gives a fresh, uniquely named file "temp_package…tmp" in the cache
     * file's directory. Returns null when that directory cannot be made or isFileValid rejects the
     * new file. An IOException from createTempFile leaves tempFile null, so null comes back then
     * too.
     */
    public final File createTempPackageInfoFile(File cacheFile) {
        File tempFile = null;
        try {
            File dir = cacheFile.getParentFile();
            if (!dir.exists()) {
                if (!dir.mkdirs()) {
                    UpgradeLog.warn(TAG, "Create Parent Package Info File Fail ! " + dir.getAbsolutePath());
                    return tempFile;
                }
            }

            tempFile = File.createTempFile("temp_package", ".tmp", dir);
            if (!isFileValid(tempFile)) {
                UpgradeLog.warn(TAG, "Package Info File Not Ready ! " + dir.getAbsolutePath());
                return null;
            }
        } catch (IOException e) {
            UpgradeLog.warn(TAG, e.getMessage());
            e.printStackTrace();
        }
        return tempFile;
    }

    public File prepareRecoveryTempFile() {
        return prepareFile(getRecoveryTempPackageFile());
    }

    public File prepareUpdateTempFile(String updateFileName) {
        return prepareFile(getUpdateTempPackageFile(updateFileName));
    }


    /**
     * Removes every artifact for this name: the final package by rename then delete, its .temp,
     * the encrypted file and the encrypted package, then the recovery image and its temp. The two
     * recovery files do not depend on the name. Each step logs and carries on, and missing files
     * are not errors.
     */
    public void deleteAllPackageCache(String updateFileName) {
        UpgradeLog.debug(TAG, "delete all package cache start");
        renameAndDeletePackage(updateFileName);
        deleteUpdateTempPackage(updateFileName);
        deleteEncryptedFile(updateFileName);
        deleteEncryptedPackageFile(updateFileName);
        deleteRecoveryPackage();
        deleteRecoveryTempPackage();
    }

    /**
     * Removes <name>.zip and <name>.temp from downloadDir, then the encrypted copy in the encrypt
     * subdirectory.
     */
    public void deletePackageFiles(String updateFileName) {
        deleteZipAndTempFiles(updateFileName);
        deleteEncryptedFile(updateFileName);
    }

    /**
     * File.delete removes a directory only when it is empty, so this reports success only after
     * the files inside have been deleted.
     */
    public void deleteEncryptDir() {
        String filePath = AppState.Settings2.downloadDir + File.separator + ENCRYPT_DIR + File.separator;
        File targetFile = new File(filePath);
        if (targetFile.isDirectory()) {
            if (targetFile.delete()) {
                UpgradeLog.debug(TAG, "delete encrypt dir : success");
            } else {
                UpgradeLog.debug(TAG, "delete encrypt dir : fail");
            }
        }
    }


    public void deleteEncryptedFile(String updateFileName) {
        deleteFileWithLog(getEncryptedFile(updateFileName));
    }

    public void deleteEncryptedPackageFile(String updateFileName) {
        deleteFileWithLog(getEncryptedPackageFile(updateFileName));
    }

    /**
     * A missing file is only logged; the delete is still attempted and is then logged as a
     * failure.
     */
    public void deleteLastVersionInfo(Context context) {
        File cacheFile = getLastVersionFile(context);
        if (null == cacheFile) {
            return;
        }

        if (!cacheFile.exists()) {
            UpgradeLog.debug(TAG, "version cache file not exist");
        }

        boolean result = cacheFile.delete();
        if (result) {
            UpgradeLog.debug(TAG, "delete last app info cache success : " + cacheFile.getAbsolutePath());
        } else {
            UpgradeLog.debug(TAG, "delete last app info cache fail : " + cacheFile.getAbsolutePath());
        }
    }


    /**
     * A name that already contains the encrypt suffix is looked up in the encrypt subdirectory,
     * any other name directly in downloadDir; no extension is added, and the delete result is only
     * logged.
     */
    public void deleteOldThirdPartyPackage(String updateFileName) {
        boolean result;
        File targetFile;
        if (updateFileName.contains(AppState.Settings2.encryptSuffix)) {
            targetFile = getEncryptedFile(updateFileName);
        } else {
            targetFile = getUpdatePackageFile(updateFileName);
        }
        result = targetFile.delete();
        Log.i(TAG, "deleteOldThirdPartyPkg =" + result);
    }

    /**
     * Deletes each entry in downloadDir whose name ends in .apk and differs from updateFileName,
     * so the current package is kept; delete results are ignored.
     */
    public void deleteOtherApks(String updateFileName) {
        Log.i(TAG, "deleteOtherApk fileName = " + updateFileName);
        File targetDir = new File(AppState.Settings2.downloadDir);
        if (targetDir.isDirectory()) {
            File[] files = targetDir.listFiles();
            for (int i = 0; i < files.length; i++) {
                if (!files[i].getName().equals(updateFileName) && files[i].getName().endsWith(".apk")) {
                    files[i].delete();
                }
            }
        }
    }



    /**
     * Logs one of three outcomes, missing, deleted or delete failed, and never throws for a
     * missing file.
     */
    public final void deleteFileWithLog(File targetFile) {
        if (targetFile.exists()) {
            if (targetFile.delete()) {
                UpgradeLog.debug(TAG, "delete exist : " + targetFile.getPath() + " success");
            } else {
                UpgradeLog.debug(TAG, "delete exist : " + targetFile.getPath() + " fail");
            }
        } else {
            UpgradeLog.debug(TAG, "delete not exist : " + targetFile.getPath());
        }
    }


    public void deleteRecoveryPackage() {
        File targetFile = getRecoveryPackageFile();
        UpgradeLog.debug(TAG, "deleteRecoveryPackageOnExist " + targetFile.getAbsolutePath());
        deleteFileWithLog(targetFile);
    }

    public void deleteRecoveryTempPackage() {
        File targetFile = getRecoveryTempPackageFile();
        UpgradeLog.debug(TAG, "deleteRecoveryTempPackageOnExist " + targetFile.getAbsolutePath());
        deleteFileWithLog(targetFile);
    }


    /**
     * For name "a", this targets <downloadDir>/a.zip and <downloadDir>/a.temp, deleting each one
     * only if it exists.
     */
    public final void deleteZipAndTempFiles(String updateFileName) {
        File targetFile;
        targetFile = new File(AppState.Settings2.downloadDir + File.separator + updateFileName + ".zip");
        if (targetFile.exists()) {
            targetFile.delete();
        }
        targetFile = new File(AppState.Settings2.downloadDir + File.separator + updateFileName + ".temp");
        if (targetFile.exists()) {
            targetFile.delete();
        }
    }

    /**
     * Renames the package to its path followed by the current millisecond count, then deletes both
     * names. When the rename worked, the original name is already gone and the renamed file is
     * removed. When it failed, for example because the file was absent, the original is deleted
     * directly.
     */
    public void renameAndDeletePackage(String updateFileName) { //改名后删除
        boolean renameTo;
        File targetFile = getUpdatePackageFile(updateFileName);
        File toFile = new File(targetFile.getAbsolutePath() + System.currentTimeMillis());
        renameTo = targetFile.renameTo(toFile);
        Log.i(TAG, "renameTo=" + renameTo);
        Log.i(TAG, "op=" + targetFile.getAbsolutePath());
        Log.i(TAG, "to=" + toFile.getAbsolutePath());
        if (renameTo) {
            Log.i(TAG, "rename del file");
        }
        deleteFileWithLog(targetFile);
        deleteFileWithLog(toFile);
    }



    public void deleteUpdateTempPackage(String updateFileName) {
        File targetFile = getUpdateTempPackageFile(updateFileName);
        UpgradeLog.debug(TAG, "deleteUpdateTempPackageOnExist " + targetFile.getAbsolutePath());
        deleteFileWithLog(targetFile);
    }

    public boolean hasEncryptedFile(String updateFileName) {
        return isFileValid(getEncryptedFile(updateFileName));
    }

    public boolean hasEncryptedPackage(String updateFileName) {
        return isFileValid(getEncryptedPackageFile(updateFileName));
    }

    /**
     * Resolves to <downloadDir>/encrypt/<name>, adding encryptSuffix only when the name does not
     * already contain it, so both forms of the name give the same file. It also creates the
     * encrypt directory, so even hasEncryptedFile creates it as a side effect.
     */
    public File getEncryptedFile(String updateFileName) {
        String filePath = AppState.Settings2.downloadDir + File.separator + ENCRYPT_DIR;
        String encryptFileName;
        if (updateFileName.contains(AppState.Settings2.encryptSuffix)) {
            encryptFileName = updateFileName;
        } else {
            encryptFileName = (updateFileName + AppState.Settings2.encryptSuffix);
        }
        filePath += File.separator + encryptFileName;
        File targetFile = new File(filePath);
        File dir = targetFile.getParentFile();
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return targetFile;
    }

    /**
     * Builds the same path by the same rule as getEncryptedFile, and likewise creates the encrypt
     * directory if it is missing.
     */
    public File getEncryptedPackageFile(String updateFileName) {
        String filePath = AppState.Settings2.downloadDir + File.separator + ENCRYPT_DIR;
        String encryptFileName;
        if (updateFileName.contains(AppState.Settings2.encryptSuffix)) {
            encryptFileName = updateFileName;
        } else {
            encryptFileName = (updateFileName + AppState.Settings2.encryptSuffix);
        }
        filePath += File.separator + encryptFileName;
        File targetFile = new File(filePath);
        File dir = targetFile.getParentFile();
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return targetFile;
    }

    /**
     * Returns the text saveLastVersionInfo wrote; the path from getLastVersionFile is passed to
     * readText unchecked, even when it is null.
     */
    public String readLastVersionInfo(Context context) {
        File cacheFile = getLastVersionFile(context);
        return fileStore.readText(cacheFile);
    }

    /**
     * Resolves to <cacheDir>/upgrade/last_version, next to the package cache file, or null when
     * the context has no cache dir.
     */
    public File getLastVersionFile(Context context) {
        File cacheDir = context.getCacheDir();
        if (null == cacheDir) {
            UpgradeLog.error(TAG, "Context Get FilesDir Is null! Reason : System Unknown");
            return null;
        }

        String cacheFilePath = cacheDir.getAbsolutePath() + "/upgrade/last_version";
        return new File(cacheFilePath);
    }

    /**
     * Every has*, is*Available and prepare* check, and the cache read, depends on this single
     * delegation to fileStore.checkWritable.
     */
    public boolean isFileValid(File targetFile) {
        return fileStore.checkWritable(targetFile);
    }

    public boolean copyFile(File source, File to) {
        return fileStore.copyFile(source, to);
    }
}
