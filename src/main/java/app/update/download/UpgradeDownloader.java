/*
 * Decrypts a stored encrypted package through a DES CipherInputStream into a temp file, then
 * renames the temp file onto the update or recovery package path once the stream ends. The copy
 * loop runs in the calling method. run() is posted to the Handler made in the constructor about
 * once a second; it builds progress strings from the inherited counters and passes them to this
 * loader's listener and to the global one in AppState. Setting cancelled, through cancelTask or
 * stop, ends the loop, after which the method calls resetPackage and throws BusinessError.
 */
package app.update.download;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import cn.drarito.update.core.api.bean.ItvPackage;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;

import callback.DownloadListener;
import app.update.text.ExceptionType;
import config2.AppState;
import errors.BusinessError;
import errors.DecompressException;
import upgrade.UpgradeLog;
import app.upgrade2.UpgradePackageManager;
import app.proxy.CryptoUtils;
import util.NumberUtils;
import util.StreamUtils;
import util.StringUtils;

/**
 * 更新包解压缩
 */
public class UpgradeDownloader extends AbsLoader implements Runnable {
    public static final String TAG = "itvUpgrade";
    /**
     * 标记下载器是否正在下载
     */
    public boolean running = false;
    public Handler handler = null;

    public UpgradeDownloader() {
        // The Handler binds to the Looper of the constructing thread, so run() executes there, and
        // constructing on a thread without a Looper throws.
        handler = new Handler();
    }


    /**
     * 重置更新包相关文件
     */
    public final void resetPackage(ItvPackage itvPackage) {
        UpgradePackageManager manager = AppState.packageManager;
        String packageName = itvPackage.getName() + itvPackage.getSuffix();
        //删除加密文件，并且更改解密文件名为可识别的版本文件名
        manager.renameAndDeletePackage(packageName);
        //删除临时文件
        manager.deleteUpdateTempPackage(packageName);
        //删除恢复包
        manager.deleteRecoveryPackage();
        //删除临时恢复包
        manager.deleteRecoveryTempPackage();
    }

    /**
     * 解压缩更新包
     *
     * @param context      上下文
     * @param itvPackage   更新包对象
     * @throws BusinessError         停止了解压缩
     * @throws DecompressException   解压缩失败
     */
    public void decompressPackage(Context context, ItvPackage itvPackage)
            throws BusinessError, DecompressException {
        cancelled = false;
        running = true;
        downloadedBytes = 0;
        // An initial progress post goes out before any bytes are read, and later ones come from
        // the loop.
        handler.post(this);
        UpgradePackageManager packageManager = AppState.packageManager;
        String packageFullName = itvPackage.getName() + itvPackage.getSuffix();
        byte[] buffer = new byte[128 * 1024];
        File tempPackage = null;
        //下载前清空空间
        if (AppState.Settings2.recoveryMode) {
            packageManager.deleteRecoveryPackage();
            tempPackage = packageManager.prepareRecoveryTempFile();
        } else {
            tempPackage = packageManager
                    .prepareUpdateTempFile(packageFullName);
        }
        // A missing source or temp file fails before any stream opens, with running cleared so
        // isRunning reports idle.
        if (!packageManager.hasEncryptedFile(packageFullName)
                || tempPackage == null) {
            running = false;
            throw new DecompressException(ExceptionType.ExcFile, "package_decompression_fail");
        }
        //开始解密
        CipherInputStream is = null;
        FileOutputStream os = null;
        FileInputStream fis = null;
        try {
            File packageEncryptFile = packageManager
                    .getEncryptedFile(packageFullName);
            totalBytes = (int) packageEncryptFile.length();
            if (progressBar != null) {
                progressBar.setMax(totalBytes);
            }
            // Bytes divided by 1,048,576 (1024 × 1024) give the megabyte string that getSizeText
            // shows.
            totalSizeMb = NumberUtils.divideToString(totalBytes, 1048576, 2, 6);
            Cipher decipher = CryptoUtils.createDesCipher(Cipher.DECRYPT_MODE,
                    CryptoUtils.DES_KEY);
            fis = new FileInputStream(packageEncryptFile);
            is = new CipherInputStream(fis, decipher);
            os = new FileOutputStream(tempPackage);
            int bytesRead = 0;
            //初始化时间
            long curTime = System.currentTimeMillis();
            //每秒更新UI组件
            while (!cancelled) {
                // Once more than a second has passed, this pass only posts a progress update and
                // restarts the clock. The read is skipped and happens on the next pass.
                if (System.currentTimeMillis() - curTime > 1000) {
                    handler.post(this);
                    curTime = System.currentTimeMillis();
                    continue;
                }
                // Reads through the cipher stream return decrypted bytes, and -1 marks the end of
                // the encrypted file.
                bytesRead = is.read(buffer);
                if (bytesRead == -1) {
                    break;
                }
                // When a speed limit is active this sleeps before the chunk is counted, which
                // spaces out each 128 KB read.
                throttle(0, bytesRead);
                bytesInWindow += bytesRead;
                downloadedBytes += bytesRead;
                if (progressBar != null) {
                    progressBar.setProgress(downloadedBytes);
                }
                os.write(buffer, 0, bytesRead);
            }
        } catch (Exception e) {
            // Any failure, whether I/O or cipher, deletes the package cache and is reported as one
            // decompression failure. The original cause is not kept.
            packageManager.deleteAllPackageCache(packageFullName);
            throw new DecompressException(ExceptionType.ExcFile, "package_decompression_fail");
        } finally {
            // running is cleared on every path, so progress posts that execute after this point
            // send nothing to either listener.
            running = false;
            StreamUtils.closeAllWithTag(TAG, fis, is, os);
        }
        handler.removeCallbacks(this);
        // A cancelled copy leaves a partial temp file. resetPackage runs its deletes before the
        // stop is reported as a BusinessError with a localized message.
        if (cancelled) {
            running = false;
            resetPackage(itvPackage);
            // 抛出异常
            String errorMsg = StringUtils.translateByLocale(context, "package_decompression_stop");
            throw new BusinessError(errorMsg);
        }
        //偷梁换柱，替换加密文件
        boolean renameSuccess = tempPackage.renameTo(AppState.Settings2.recoveryMode ? packageManager.getRecoveryPackageFile()
                : packageManager.getUpdatePackageFile(packageFullName));
        if (!renameSuccess) {
            running = false;
            UpgradeLog.error(TAG, "Update Package Rename Fail!");
            resetPackage(itvPackage);
            throw new DecompressException(ExceptionType.ExcFile, "package_decompression_fail");
        }
    }

    /**
     * 解压缩第三方更新包
     *
     * @param context      上下文
     * @param itvPackage   更新包对象
     * @throws BusinessError         停止了解压缩
     * @throws DecompressException   解压缩失败
     */
    public void decryptThirdPartyPackage(Context context, ItvPackage itvPackage)
            throws BusinessError, DecompressException {
        Log.i(TAG, "start decryptThirdPartyPackage.............");
        cancelled = false;
        running = true;
        downloadedBytes = 0;
        UpgradePackageManager packageManager = AppState.packageManager;
        // Third-party packages are keyed by the bare name with no suffix, and the output is
        // renamed to name plus ".zip".
        String packageName = itvPackage.getName();
        byte[] buffer = new byte[128 * 1024];
        File tempPackage = null;
        Log.i(TAG, "start createUpdateTempPackage.............");
        tempPackage = packageManager
                .prepareUpdateTempFile(packageName);
        if (!packageManager.hasEncryptedFile(packageName)
                || tempPackage == null) {
            running = false;
            Log.i(TAG, "start encryptPackage Exist.............");
            throw new DecompressException(ExceptionType.ExcFile, "package_decompression_fail");
        }
        CipherInputStream is = null;
        FileOutputStream os = null;
        FileInputStream fis = null;
        try {
            File packageEncryptFile = packageManager
                    .getEncryptedFile(packageName);
            Cipher decipher = CryptoUtils.createDesCipher(Cipher.DECRYPT_MODE,
                    CryptoUtils.DES_KEY);
            fis = new FileInputStream(packageEncryptFile);
            is = new CipherInputStream(fis, decipher);
            os = new FileOutputStream(tempPackage);
            int bytesRead = 0;
            // This loop has no progress posts, counters or throttling, so listeners receive
            // nothing while it runs.
            while (!cancelled) {
                bytesRead = is.read(buffer);
                if (bytesRead == -1) {
                    Log.i(TAG, "end decryptThirdPartyPackage.............");
                    break;
                }
                os.write(buffer, 0, bytesRead);
            }
        } catch (Exception e) {
            packageManager.deletePackageFiles(packageName);
            throw new DecompressException(ExceptionType.ExcFile, "package_decompression_fail");
        } finally {
            running = false;
            StreamUtils.closeAllWithTag(TAG, fis, is, os);
        }
        if (cancelled) {
            running = false;
            resetPackage(itvPackage);
            // 抛出异常
            String errorMsg = StringUtils.translateByLocale(context, "package_decompression_stop");
            throw new BusinessError(errorMsg);
        }
        boolean renameSuccess = tempPackage.renameTo(packageManager.getUpdatePackageFile(packageName + ".zip"));
        if (!renameSuccess) {
            running = false;
            resetPackage(itvPackage);
            throw new DecompressException(ExceptionType.ExcFile, "package_decompression_fail");
        }
    }

    /**
     * Drops queued progress posts and raises the stop flag. The read loop sees the flag at its
     * next check, and the decrypt method then throws BusinessError.
     */
    public void cancelTask() {
        if (handler != null) {
            handler.removeCallbacks(this);
        }
        cancelled = true;
        running = false;
    }

    /**
     * 限速时每次读取后休眠 (512 - 限速值) 毫秒
     */
    public final void throttle(int offset, int b) {
        try {
            // Only limits from 1 to 512 KB/s cause a sleep. For example, a limit of 128 sleeps 384
            // ms per read and 512 sleeps 0 ms, while -1 or any value above 512 does not sleep.
            if (speedLimit > 0 && speedLimit <= 512) {
                int total = (offset + b) / 1024;
                int sleep = Math.abs(512 - speedLimit);
                UpgradeLog.debug(TAG, String.valueOf(total) + "sleep : " + String.valueOf(sleep));
                Thread.sleep(sleep);
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void run() {
        try {
            // The speed must be computed before the remaining time, because getSpeedText sets
            // speedKb in KB/s and the remaining-time step converts it to B/s.
            String speedText = getSpeedText();
            String sizeText = getSizeText();
            int totalSize = getTotalSize();
            String percentText = getPercentText();
            String remainingTime = getRemainingTimeText();
            //本下载器的监听器
            if (listener != null && running) {
                listener.onProgress(totalSize, sizeText, speedText, percentText, remainingTime);
            }
            //全局中转监听器
            DownloadListener localListener = AppState.listeners.downloadListener;
            if (localListener != null && running) {
                localListener.onProgress(totalSize, sizeText, speedText, percentText, remainingTime);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 查看下载器是否正在下载
     *
     * @return true:正在下载 false:非下载状态
     */
    public boolean isRunning() {
        return running;
    }

}
