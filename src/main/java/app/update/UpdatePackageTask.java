/*
 * Brings an update package onto the device and verifies it, passing the callback an error message,
 * or null on success. doInBackground decrypts an encrypted file that is already present, or else
 * downloads first. downloadPackage then either decrypts what arrived or accepts an already plain
 * package, and both paths end in verifyMd5. Each failing step deletes the package files and throws
 * a BusinessError whose message becomes the result. The loader dialog from the dialog manager,
 * when present, shows the current phase; otherwise the shared download listener is told when the
 * package is ready.
 */
package app.update;

import android.content.Context;
import android.os.AsyncTask;

import cn.drarito.update.core.api.bean.ItvPackage;

import config2.AppState;
import app.update.text.ExceptionType;
import errors.BusinessError;
import errors.DecompressException;
import errors.NetworkError;
import errors.UpdateException;
import update.dialog.LoaderDialog;
import upgrade.UpgradeLog;
import util.StringUtils;

public class UpdatePackageTask extends AsyncTask<ItvPackage, Integer, String> {

    public static final String TAG = "itvUpgrade";

    public Callback callback = null;
    public Context context = null;
    public LoaderDialog loaderDialog = null;

    public interface Callback {
        void onComplete(String msg);
    }

    public UpdatePackageTask(Context context, Callback callback) {
        this.context = context;
        this.callback = callback;
    }

    /**
     * The failure text and the "0" file name are set before reporting so the report carries them;
     * both deletions use the same name-plus-suffix key, and a match simply returns.
     */
    public void verifyMd5(ItvPackage itvPackage) throws BusinessError {

        UpgradeLog.info(TAG, "update package MD5 check start");

        boolean isMatchMD5 = AppState.upgradeChecker.isPackageMd5Matching(itvPackage);

        if (!isMatchMD5) {
            //设置升级失败
            itvPackage.setLocalPath("更新失败:MD5不匹配");
            itvPackage.setFileName("0");//是否已升级
            AppState.reporter.reportUpgradeEndAndCleanAsync(context, itvPackage);

            //清空包下载路径
            BusinessError businessError = new BusinessError(ExceptionType.ExcBis, "package_verify_fail");
            UpgradeLog.error(TAG, "Checked Fail! UpdatePackage Not Match Server MD5");

            String decryptedPath = itvPackage.getName() + itvPackage.getSuffix();
            AppState.packageManager.renameAndDeletePackage(decryptedPath);

            String encryptedPath = itvPackage.getName() + itvPackage.getSuffix();
            AppState.packageManager.deleteEncryptedFile(encryptedPath);

            if (loaderDialog != null && loaderDialog.isShowing()) {
                loaderDialog.dismiss();
            }

            throw businessError;
        } else {
            UpgradeLog.info(TAG, "checked success");
        }

    }

    @Override
    public String doInBackground(ItvPackage... itvpackageArray) {
        // Only the first package passed to execute is used.
        ItvPackage itvPackage = itvpackageArray[0];
        String msg = null;
        try {
            // The package file key is name followed by suffix; for example "ota" and ".zip" give
            // "ota.zip".
            String decryptedPath = itvPackage.getName() + itvPackage.getSuffix();
            //如果解密Cache文件已经存在
            boolean encryptFileExist = AppState.packageManager.hasEncryptedFile(decryptedPath);
            if (encryptFileExist) {
                UpgradeLog.info(TAG, "encrypt update package exist , start decrypt");
                if (loaderDialog != null) {
                    loaderDialog.startOfflineDownload();
                }
                decryptPackage(itvPackage);
            } else {
                UpgradeLog.info(TAG, "start download update package");
                if (loaderDialog != null) {
                    loaderDialog.startOnlineDownload();
                }
                downloadPackage(itvPackage);
            }
        } catch (UpdateException e) {
            e.printStackTrace();
            // A null msg reaches the callback as success; the fallback supplies text when the
            // exception has no message of its own.
            msg = e.getMessage();
            if (StringUtils.isNullOrEmpty(msg)) {
                msg = e.getErrorMessage(context);
            }
        }
        return msg;
    }

    public final void decryptPackage(ItvPackage itvPackage) throws BusinessError, DecompressException {

        String decryptedPath = itvPackage.getName() + itvPackage.getSuffix();

        if (loaderDialog != null) {
            loaderDialog.startOfflineDownload();
        }

        //解密Cache文件
        AppState.installer.decompressPackage(context, itvPackage);

        //判断解密后文件是否存在
        boolean decryptFileExist = AppState.packageManager.isUpdatePackageAvailable(decryptedPath);
        if (!decryptFileExist) {
            BusinessError businessError = new BusinessError(ExceptionType.ExcBis, "package_decompression_fail");
            UpgradeLog.error(TAG, "Decrypt Fail");
            AppState.packageManager.deleteAllPackageCache(decryptedPath);
            throw businessError;
        }

        // With a loader dialog, its download view is stopped; without one, the shared download
        // listener is told the package is ready.
        if (loaderDialog != null) {
            loaderDialog.cancelDownload();
        } else {
            if (AppState.listeners.downloadListener != null) {
                AppState.listeners.downloadListener.onDownloadComplete();
            }
        }
        UpgradeLog.info(TAG, "decrypt success");

        //检查升级包文件MD5
        verifyMd5(itvPackage);
    }

    public final void downloadPackage(ItvPackage itvPackage) throws BusinessError, NetworkError, DecompressException {

        String decryptedPath = itvPackage.getName() + itvPackage.getSuffix();

        // 111 通知开始下载
        publishProgress(111);

        //下载Cache文件
        AppState.packageDownloader.downloadEncrypted(context, itvPackage);

        // After downloading, an encrypted file means decrypting next, a plain available package
        // skips decryption, and neither means the download failed.
        boolean decryptFileExist = AppState.packageManager.hasEncryptedFile(decryptedPath);
        if (decryptFileExist) {
            UpgradeLog.info(TAG, "update package encrypted , start decrypt");
            decryptPackage(itvPackage);
        } else {
            decryptFileExist = AppState.packageManager.isUpdatePackageAvailable(decryptedPath);
            if(decryptFileExist){
                if (loaderDialog != null) {
                    loaderDialog.cancelDownload();
                } else {
                    if (AppState.listeners.downloadListener != null) {
                        AppState.listeners.downloadListener.onDownloadComplete();
                    }
                }
                UpgradeLog.info(TAG, "download success");
                verifyMd5(itvPackage);
            }else{
                BusinessError businessError = new BusinessError(ExceptionType.ExcBis, "package_download_fail");
                UpgradeLog.error(TAG, "Download Fail");
                AppState.packageManager.deleteAllPackageCache(decryptedPath);
                throw businessError;
            }
        }
    }

    @Override
    public void onPostExecute(String msg) {
        super.onPostExecute(msg);
        if (loaderDialog != null) {
            loaderDialog.dismiss();
        }

        callback.onComplete(msg);
    }

    @Override
    public void onProgressUpdate(Integer... values) {
        super.onProgressUpdate(values);
        // 111 is the only progress code this task sends; other values are ignored.
        if (values[0] == 111) {
            if (AppState.listeners.downloadListener != null) {
                AppState.listeners.downloadListener.start();
            }
        }
    }

    @Override
    public void onPreExecute() {
        super.onPreExecute();
        // Fetched on the UI thread before doInBackground; it may be null, and every use checks for
        // that.
        loaderDialog = AppState.dialogManager.getLoaderDialog();
    }

}
