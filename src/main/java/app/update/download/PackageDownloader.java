/*
 * Downloads an update package over HTTP into a local file, resuming a partial file with a Range
 * request when enabled and retrying after failures until the transfer ends or stopDownload sets
 * cancelled. downloadThirdParty writes to the retail path and may decrypt the result.
 * downloadEncrypted also drives a progress bar, reports progress through run and hands the file to
 * finishDownload to rename it into place. Both loops pass failures to checkResponseCode, which
 * either pauses a second in waitForStop so the loop retries, or reports through notifyError and
 * throws.
 */
package app.update.download;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import cn.drarito.update.core.api.bean.ItvPackage;

import config2.AppState;
import upgrade.UpgradeLog;
import callback.DownloadListener;
import app.update.text.ExceptionType;
import errors.BusinessError;
import errors.DecompressException;
import errors.NetworkError;
import util.NumberUtils;
import util.StreamUtils;
import util.StringUtils;

import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 下载管理类
 */
public class PackageDownloader extends AbsLoader implements Runnable {
    public static final String TAG = "itvUpgrade";

    /**
     * True only while downloadEncrypted is reading a stream; run reports progress only while it is
     * true, and finishDownload and notifyError clear it.
     */
    public boolean downloading   = false;
    /**
     * When true, run stops rescheduling itself; waitForStop sets it for a retry pause and
     * downloadEncrypted clears it before each new transfer.
     */
    public boolean paused        = false;

    /** 主要用于下载ui信息更新*/
    public Handler handler;
    /** 继续下载时回退1M重新下载*/
    public boolean resume        = false;

    public PackageDownloader() {
        super();

        // The no-argument Handler binds to the calling thread's Looper, so the object must be
        // built on a thread with a Looper and every progress report in run executes there.
        handler = new Handler();
    }

    /**
     * 取消下载
     */
    public void stopDownload() {
        if (handler != null) {
            handler.removeCallbacks(this);
        }
        // Both download loops test cancelled before each read and each retry, so a running
        // download ends once the read in progress returns.
        cancelled = true;
        paused    = false;
    }

    /**
     * 第三方下载
     * 保存路径为：AppState.Settings2.retailPath
     *
     * @throws NetworkError 网络连接失败
     * @throws BusinessError 用户停止下载
     */
    public void downloadThirdParty(Context context, ItvPackage item) throws NetworkError, DecompressException, BusinessError {
    	// Reset so that an earlier stopDownload does not end this new download at once.
    	cancelled = false;
        String packagePath = item.getUrl();
        packageName        = item.getVersion();
        String fileName    = item.getName() + item.getSuffix();

        // A missing URL fails with NetworkError and a name with directory parts with
        // DecompressException, both before any file is touched.
        if (TextUtils.isEmpty(packagePath)) {
			throw new NetworkError(ExceptionType.ExcNet, "package_download_fail");
        }
        if (!isPlainFileName(fileName)) {
			throw new DecompressException(ExceptionType.ExcFile, "package_download_fail");
        }
        AppState.packageManager.deleteOldThirdPartyPackage(fileName);

        int len                    = 0;
		HttpURLConnection conn     = null;   //连接服务器
		RandomAccessFile accessFile = null;  //本地文件
        int rspCode                = -1;
		InputStream is             = null;
		int res                    = -1;
    	File savePackageFile       = null;

		// A URL ending in the encrypt suffix is saved under an encrypt subfolder and decrypted
		// once the transfer completes.
		if (packagePath.endsWith(AppState.Settings2.encryptSuffix)) {
			savePackageFile = new File(AppState.Settings2.retailPath + File.separator + "encrypt", fileName);
		} else {
			savePackageFile = new File(AppState.Settings2.retailPath, fileName);
		}

		byte[] buffer = new byte[1024*1024];  //每次读取1M内容

		// The size of a partial file left by an earlier attempt becomes the resume offset; a
		// missing file gives 0, so the whole file is requested.
		downloadedBytes = (int) savePackageFile.length();  //文件已下载好的量

		// Each pass opens a fresh connection; after a failure checkResponseCode either returns
		// after a one-second pause so the loop retries, or throws. Leaving the loop because
		// cancelled was set ends in the stop BusinessError below.
		while (!cancelled) { // 下载失败进行重试
			try {
				conn = (HttpURLConnection) (new URL(packagePath)).openConnection();
				conn.setConnectTimeout(60000);               //连接超时
				conn.setReadTimeout(10000);                  //读取超时
				conn.setRequestMethod("GET");                //请求方法get
				// Mode rwd writes file content to the storage device synchronously on each write.
				accessFile = new RandomAccessFile(savePackageFile, "rwd");// 更新包文件

				//断点续传判断
				if (downloadedBytes > 0 && AppState.Settings2.resumeEnabled) {
					// resume, set through setResume, moves the offset back by 1 MB once and is
					// then cleared: 5,242,880 becomes 4,194,304, while 800,000 or exactly
					// 1,048,576 stay as they are because the result would not be positive.
					if (resume) {
						int tmpDownloadedBytes = downloadedBytes - 1024*1024;

						if (tmpDownloadedBytes > 0) {
							downloadedBytes = tmpDownloadedBytes;
						}
						resume = false;
					}
					// Asks only for the bytes from the offset on, e.g. bytes=4194304-, which a
					// server that supports ranges answers with 206.
					conn.setRequestProperty("Range", "bytes=" + downloadedBytes + "-");
				}
				// 请求服务器下载,并保存到文件中

				conn.connect();   //连接超时检测
				// 获取下载文件的
				rspCode = conn.getResponseCode();

				// HTTP 状态码是 206（Partial Content）表示分段传输
				if (rspCode != HttpURLConnection.HTTP_PARTIAL && rspCode != HttpURLConnection.HTTP_OK) {
					// Other codes are only logged here; for codes of 400 and above getInputStream
					// throws, and the catch passes the code on to checkResponseCode.
					UpgradeLog.warn(TAG, "HttpURLConnection response code : " + String.valueOf(rspCode));
				}
				len = conn.getContentLength();

				// A 200 reply to a Range request carries the whole file, so the offset is reset
				// and the partial file truncated rather than appending a full copy after the old
				// bytes.
				if (rspCode == HttpURLConnection.HTTP_OK && downloadedBytes > 0) {
					downloadedBytes = 0;
					accessFile.setLength(0);
				}

				// 断点续传
				if (downloadedBytes > 0) {
					// Content length counts only the bytes still to come, so the offset is added
					// back: 3,000,000 remaining after 4,194,304 gives totalBytes 7,194,304.
					len += downloadedBytes;
				}

				totalBytes = len;
				if (downloadedBytes > 0) {
					accessFile.seek(downloadedBytes);
				}

				is = conn.getInputStream();
				res = 0;
				// In this method downloadedBytes is not advanced while reading, so it keeps the
				// offset set before the transfer.
				while (!cancelled && (res = is.read(buffer)) != -1) {
					accessFile.write(buffer, 0, res);
				}

				// res is -1 only when the stream ended; if cancelled stopped the loop first, res
				// holds the last chunk size or 0 and control reaches the retry loop's cancelled
				// check.
				if (res == -1) {
					// Runs chmod 644 as a shell process and waits for its exit code; decryption
					// happens only when that code is 0, while the method logs success and returns
					// either way.
					if (Runtime.getRuntime().exec("chmod 644 " + savePackageFile.getAbsolutePath()).waitFor() == 0) {
						Log.i(TAG, "chmod File " + savePackageFile.getAbsolutePath() + " success");
						if (packagePath.endsWith(AppState.Settings2.encryptSuffix)) {
							AppState.thirdParty.decryptThirdPartyPackage(context, item);
						}
					} else {
						Log.e(TAG, "chmod File " + savePackageFile.getAbsolutePath() + " failed");
					}
					Log.i(TAG, "ThirdParty package download success");
					return;
				}
			} catch (Exception ex) {
				// rspCode is not reset per pass, so a connect failure after an earlier reply is
				// judged by that earlier code.
				checkResponseCode(context, ex, rspCode, conn, item);
			} finally {
				StreamUtils.closeAllWithTag(TAG, conn, is, accessFile);
			}
		}
		throw new BusinessError(StringUtils.getString(context, "package_download_stop"));
    }

    /**
     * 下载升级包
     */
    public void downloadEncrypted(Context context, ItvPackage item) throws BusinessError, NetworkError, DecompressException {
        cancelled          = false;
        String packagePath = item.getUrl();
        packageName        = item.getVersion();
        String fileName    = item.getName() + item.getSuffix();

        if (TextUtils.isEmpty(packagePath)) {
            // An empty package URL falls back to the configured default and fails only if that is
            // empty too.
            packagePath = AppState.Settings2.defaultUrl;
        }

        if (TextUtils.isEmpty(packagePath)) {
			throw new NetworkError(ExceptionType.ExcNet, "package_download_fail");
        }

        if (!isPlainFileName(fileName)) {
			throw new DecompressException(ExceptionType.ExcFile, "package_download_fail");
        }

        AppState.packageManager.deleteOtherApks(fileName);
        File packageFile = null;

        // Encrypted URLs are written into the prepared package file and others into a temp file;
        // finishDownload later renames the result.
        if (packagePath.endsWith(AppState.Settings2.encryptSuffix)) {
            packageFile = AppState.packageManager.getPreparedPackageFile(fileName);
        } else {
            packageFile = AppState.packageManager.prepareUpdateTempFile(fileName);
        }

        if (null == packageFile) {
			throw new DecompressException(ExceptionType.ExcFile, "package_download_fail");
        }

        byte[] buffer = new byte[1024*1024];  //每次读取1M内容
        downloadedBytes = (int) packageFile.length();
        InputStream is = null; // 输入流
        RandomAccessFile accessFile = null; // 本地文件
        HttpURLConnection conn = null;
        int res = -1;
        int len = 0;

        int rspCode = -1;

        // Leaving this loop through cancellation also goes through finishDownload, whose cancelled
        // branch deletes the cached files and throws the stop error.
        while (!cancelled) {
            boolean completed = false;
        	try {
				conn = (HttpURLConnection) (new URL(packagePath)).openConnection();
				conn.setConnectTimeout(60000);   // 连接超时
				conn.setReadTimeout(10000);      // 读取超时
				conn.setRequestMethod("GET");

				accessFile = new RandomAccessFile(packageFile, "rwd");

				if (downloadedBytes > 0 && AppState.Settings2.resumeEnabled) {
					if (resume) {
						int tmpDownloadedBytes = downloadedBytes - 1024*1024;

						if (tmpDownloadedBytes > 0) {
							downloadedBytes = tmpDownloadedBytes;
						}

						resume = false;
					}

					conn.setRequestProperty("Range", "bytes=" + downloadedBytes + "-");

					// 设置进度条位置
					if (progressBar != null) {
						progressBar.setProgress(downloadedBytes);
					}
				}

				conn.connect();

				// 获取下载文件的
				rspCode = conn.getResponseCode();
				if (rspCode != HttpURLConnection.HTTP_PARTIAL && rspCode != HttpURLConnection.HTTP_OK) {
					UpgradeLog.warn(TAG, "HttpURLConnection response code : " + String.valueOf(rspCode));
				}
				if (rspCode == HttpURLConnection.HTTP_OK && downloadedBytes > 0) {
					downloadedBytes = 0;
					accessFile.setLength(0);
				}
				len = conn.getContentLength();

				if (downloadedBytes > 0) {
					len += downloadedBytes;
				}

				totalBytes = len;

				if (downloadedBytes > 0) {
					accessFile.seek(downloadedBytes);
				}

				if (progressBar != null) {
					// The bar's maximum is the full file size, so its position counts absolute
					// bytes including resumed ones.
					progressBar.setMax(totalBytes);
				}

				totalSizeMb = NumberUtils.divideToString(totalBytes, 1024*1024, 2, 6);
				UpgradeLog.debug(TAG, "the package size is : " + totalSizeMb + "MB");

				is = conn.getInputStream();
				downloading = true;
				int count = 0;
				paused = false;
				// Starts the one-second progress reports; paused is cleared first so run
				// reschedules itself instead of stopping after one report.
				scheduleRun(0);
				res = 0;

				while (!cancelled && (res = is.read(buffer)) != -1) {
					count++;
					bytesInWindow += res;
					// downloadedBytes grows by each chunk before it is written, so it is also the
					// Range offset if the next pass retries.
					downloadedBytes += res;

					// 设置进度条位置
					if (progressBar != null && count % 3 == 0) {
						progressBar.setProgress(downloadedBytes);
					}

					//一定要写在计数器下面
					accessFile.write(buffer, 0, res);
				}
				// 3 下载是否完成 -1 表示文件结尾
				completed = res == -1;
        	} catch (Exception ex) {
        		checkResponseCode(context, ex, rspCode, conn, item);
        	} finally {
        		StreamUtils.closeAllWithTag(TAG, conn, is, accessFile);
        	}

        	// finishDownload runs only after finally has closed the stream and file, so its rename
        	// acts on a closed file.
        	if (completed) {
        		finishDownload(context, packagePath, packageFile, item);
        		return;
        	}
        }

        finishDownload(context, packagePath, packageFile, item);
    }

    /**
     * 下载结束后对升级包重命名,用户停止下载时删除文件
     *
     * @throws BusinessError
     */
    public final void finishDownload(Context context, String packagePath, File packageFile, ItvPackage item) throws BusinessError {
        // Clearing downloading and removing the pending post ends progress reports whatever the
        // outcome.
        downloading = false;

        resume      = false;
        handler.removeCallbacks(this);
        String fileName = item.getName() + item.getSuffix();

        if (!cancelled) {
    		// A URL ending in .imgs is moved to the encrypted-file location; any other goes to the
    		// update package location.
    		if (packagePath.endsWith(".imgs")) {
    			//进行升级包的重命名操作
    			File destPackage = AppState.packageManager.getEncryptedFile(fileName);
    			if (!packageFile.renameTo(destPackage)) {
    				UpgradeLog.error(TAG, "Encrypt Update Package Rename Fail!");
    				AppState.packageManager.deleteAllPackageCache(fileName);
    				// On rename failure every cached file for this name is deleted and a failed
    				// status reported before throwing.
    				updateStatus(item, "下载失败:本地更新文件重命名失败", "0");
    	            throw new BusinessError(ExceptionType.ExcBis, "package_download_fail");
    	        }
    		} else {
    			File destPackage = AppState.packageManager.getUpdatePackageFile(fileName);
        		if (!packageFile.renameTo(destPackage)) {
        			UpgradeLog.error(TAG, "Update Package Rename Fail!");
        			AppState.packageManager.deleteAllPackageCache(fileName);
        			updateStatus(item, "下载失败:本地更新文件重命名失败", "0");
        	        throw new BusinessError(ExceptionType.ExcBis, "package_download_fail");
        	    } else {
        	    	// With copyToRecovery set, the renamed package is also copied to the recovery
        	    	// location; a failed copy removes both package and recovery copy and fails the
        	    	// download.
        	    	if (AppState.Settings2.copyToRecovery) {
        	    		File recoverPackage = AppState.packageManager.getRecoveryPackageFile();
        	    		if (!AppState.packageManager.copyFile(destPackage, recoverPackage)) {
        	    			UpgradeLog.error(TAG, "Recovery Package Copy Fail!");
        	    			AppState.packageManager.renameAndDeletePackage(fileName);
        	    			AppState.packageManager.deleteRecoveryPackage();

        	    			updateStatus(item, "下载失败:本地更新文件复制到更新存储路径失败", "0");
        	    			throw new BusinessError(ExceptionType.ExcBis, "package_download_fail");
        	    		}

        	    		AppState.packageManager.deleteOtherApks(fileName);
        	    	}
        	    }
        	}

            // Flag 1 marks a finished download in the reported status.
            updateStatus(item, "下载完成", "1");
        } else {
        	// 用户停止下载,已下载总量清零
        	downloadedBytes = 0;
        	UpgradeLog.debug(TAG, "stop download");
            AppState.packageManager.deleteAllPackageCache(fileName);
            updateStatus(item, "用户停止下载", "0");
            throw new BusinessError(StringUtils.getString(context, "package_download_stop"));
        }
    }

    /**
     * 判断等待是否需要下载
     *
     * @throws NetworkError
     * @throws DecompressException
     * @throws BusinessError
     */
    public final void checkResponseCode(Context context, Exception ex, int rspCode, HttpURLConnection conn, ItvPackage item)
            throws NetworkError, DecompressException, BusinessError {
    	// -1 means no reply code was received, e.g. the connect failed, while 200 or 206 mean the
    	// transfer broke after a good reply; these pause and retry. Any other code, such as 404 or
    	// 500, clears state, tells the global listener and throws NetworkError, ending the retry
    	// loop.
    	if ((rspCode == -1 || rspCode == HttpURLConnection.HTTP_OK || rspCode == HttpURLConnection.HTTP_PARTIAL)) {
            waitForStop(context, ex, rspCode, conn, item);
		} else {
            UpgradeLog.warn(TAG, "Update Package Download Fail,Http Response Code Is : " + String.valueOf(rspCode));

            notifyError(ex, rspCode, item);
            NetworkError error = new NetworkError(ExceptionType.ExcNet, "package_download_fail");
            DownloadListener globalListener = AppState.listeners.downloadListener;
            if (globalListener != null) {
                globalListener.onError(ex);
            }
			throw error;
		}
    }

    public final void notifyError(Exception ex, int rspCode, ItvPackage item) {
        downloading = false;
        paused      = false;
        resume      = false;

        // Deletes every cached file for this package name, so a later attempt starts from zero.
        AppState.packageManager.deleteAllPackageCache(item.getName() + item.getSuffix());

        handler.removeCallbacks(this);
        String msg  = "unknown";

        // The message is the exception text when there is one, else unknown; a 404 always replaces
        // it with a fixed not-found text.
        if (ex != null) {
            msg = ex.getMessage();
            ex.printStackTrace();
            UpgradeLog.warn(TAG, msg);
        }

        if (rspCode == HttpURLConnection.HTTP_NOT_FOUND) {
        	msg = "下载失败:更新包地址不存在";
        }
        updateStatus(item, msg, "0");
    }

    /**
     * 暂停一秒后继续重试,期间停止下载则抛出异常
     *
     * @throws NetworkError
     * @throws DecompressException
     * @throws BusinessError
     */
    public final void waitForStop(Context context, Exception ex, int rspCode, HttpURLConnection conn, ItvPackage item) throws NetworkError, DecompressException, BusinessError {
       // paused keeps run from rescheduling, so reports halt during the wait and the next report
       // shows paused.
       paused = true;
       long start = System.currentTimeMillis();
       // Polls cancelled in a loop with no sleep until 1000 ms have passed, then posts one
       // progress report and returns so the caller's loop retries.
       while (!cancelled) {
           if (System.currentTimeMillis() - start >= 1000) {
               scheduleRun(0);
               break;
           }
       }

       // Cancellation during the wait cleans up through notifyError and throws, ending the
       // download instead of retrying.
       if (cancelled) {
           notifyError(ex, rspCode, item);
           throw new BusinessError(StringUtils.getString(context, "package_download_stop"));
       }
    }

    /**
     * 更新升级包状态
     */
    public final void updateStatus(ItvPackage item, String msg, String downloadFinishFlag) {
    	// The 1 or 0 flag is stored through setFileName and the message through setLocalPath
    	// before the item is reported asynchronously.
    	item.setFileName(downloadFinishFlag);
    	item.setLocalPath(msg);

    	AppState.reporter.reportUpgradeEndAsync(item);
    }

    public final void scheduleRun(long delay) {
        // Removing pending posts first keeps at most one run queued.
        handler.removeCallbacks(this);

        if (delay > 0) {
            handler.postDelayed(this, delay);
        } else {
            handler.post(this);
        }
    }

    @Override
    public void run() {
        try {
            //计算速度
            String speedText        = getSpeedText();
            String sizeText         = getSizeText();
            int totalSize           = getTotalSize();
            String percentText      = getPercentText();
            String remainTimeText   = getRemainingTimeText();
            // Both listeners are called only while downloading is true, although the texts are
            // computed either way.
            if (null != listener && downloading) {
                listener.onProgress(packageName, paused, totalSize, sizeText, speedText, percentText, remainTimeText);
            }
            if (null != AppState.listeners.downloadListener && downloading) {
            	AppState.listeners.downloadListener.onProgress(packageName, paused, totalSize, sizeText, speedText, percentText, remainTimeText);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            // Reschedules every second until paused is set; stopDownload, finishDownload and
            // notifyError remove the pending post instead.
            if (!paused) {
                handler.postDelayed(this, 1000);
            }
        }
    }

	public boolean isDownloading() {
		return downloading;
	}

	public void setResume(boolean resume) {
		this.resume = resume;
	}

	/**
	 * 文件名只能是单个文件名,不能包含目录
	 */
	private static boolean isPlainFileName(String name) {
		// Rejects empty names, . and .., and any name with a path separator: for a/b.apk getName
		// returns b.apk, which differs, so the name is refused.
		return !TextUtils.isEmpty(name)
				&& !".".equals(name)
				&& !"..".equals(name)
				&& new File(name).getName().equals(name);
	}
}
