/*
 * Runs the periodic update check as an Android started service. onStartCommand arms a
 * java.util.Timer whose UpdateTask fetches package info from the server and sorts it into an
 * InstallStatus. It then prompts the user, downloads silently, or prepares a third-party zip. Most
 * state lives in AppState singletons built in onCreate and in static timer fields, so onCreate
 * must have seen a non-null AppState.Settings2 before any check can run. Checks run on the Timer
 * thread, and UpdateHandler and handler.post move some listener callbacks onto the main looper.
 * After each check the server interval reschedules the timer, a NetworkError falls back to
 * defaultInterval, and a timeInterval of zero or less stops the service.
 */
package cn.drarito.update.core.backstage;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import cn.drarito.update.core.api.bean.ItvPackage;
import cn.drarito.update.tool.SystemUtil;

import config2.AppState;

import callback.DownloadListener;

import app.upgrade.UpgradeHandler;

import app.http.HttpClient;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

import util.StringUtils;

import silent.SilentInstaller;

import app.update.text.ExceptionType;
import app.update.text.InstallStatus;

import errors.BusinessError;
import errors.DecompressException;
import errors.NetworkError;
import errors.UpdateException;

import upgrade.UpgradeChecker.UpgradeStatus;
import upgrade.UpgradeLog;

import app.proxy.CryptoUtils;

import update.dialog.LoaderDialog;
import update.dialog.TipsDialog;
import update.factory.DialogFactory;

import app.update.download.PackageDownloader;
import app.update.download.UpgradeDownloader;

public class UpdateService extends Service {
	public final static String LOG_TAG = "appUpgrade";
	/**
	 * What-code posted by downloadFactoryUpgrade, handleSilentMode and showTipsDownload;
	 * UpdateHandler answers it by calling the download listener's start on the main thread.
	 */
	public final static int MSG_START_DOWNLOAD = 0x6f;
	/**
	 * Delay in milliseconds before a new timer's first run. It is static, so it keeps its last
	 * value across reschedules and service instances. scheduleTimer keeps it when no timer runs
	 * and otherwise sets it to the new period.
	 */
	public static long delay = 1000L;
	/**
	 * Period of the running timer in milliseconds, or -1 when none runs; stopTimer resets it so
	 * the next scheduleTimer always builds a new timer.
	 */
	public static long currentPeriod = -1;
	/**
	 * Check interval in milliseconds, first taken from settings and later replaced by the server
	 * interval; zero or less makes scheduleTimer stop the service.
	 */
	public static long timeInterval = -1 ;
	/**
	 * Fallback period used after a NetworkError instead of the server interval.
	 */
	public static long defaultInterval = -1;
	public Timer timer = null;
	public UpdateTask timerTask = null;
	public UpdateHandler handler = null;
	/**
	 * Package of the latest prompt. The dialog callbacks read this field when clicked, so a later
	 * check that replaces it changes which package a pending click acts on.
	 */
	public ItvPackage currentPackage = null;
	/**
	 * Set once requestPackageInfo finds no third-party version to install; as an instance field it
	 * starts false again in each new service instance.
	 */
	public boolean factoryUpgradeDone = false;

	/**
	 * One check cycle, run on the Timer's thread. With no network it does nothing and the timer
	 * keeps its period.
	 */
	public class UpdateTask extends TimerTask {
		@Override
		public void run() {
			// 每隔一段时间判断网络,版本等信息
			if(SystemUtil.isNetAvailable(UpdateService.this)){
				ItvPackage info = null;
				try {
					// Client 1 is passed to HttpClient.request as the string "1"; a null parse
					// result becomes a BusinessError caught below.
					info = requestPackageInfo(1);
					InstallStatus task = info.getTask();
					if(task == InstallStatus.INSTALL_EXIST) {
						UpgradeLog.info(LOG_TAG, "update package exist");
						showTipsInstall(info);
					} else if (task == InstallStatus.INSTALL_REQUEST) {
						UpgradeLog.info(LOG_TAG, "update package request");
						String new_version = info.getNewVersion();
						// newVersion holds the whole response JSON text set by requestPackageInfo,
						// so that text is what gets saved.
						AppState.packageManager.savePackageInfo(UpdateService.this, new_version);
						handleSilentMode(info);
					} else if (task == InstallStatus.INSTALLED) {
						UpgradeLog.info(LOG_TAG, "update package installed is newest");
					} else if (task == InstallStatus.INSTALL_THIRD_PARTY) {
						// The third-party flow advances by state: NOT_EXIST downloads and
						// IMGS_EXIST decrypts. Each step re-reads the status, so a step that
						// produced the zip falls into the ZIP_EXIST branch in the same run.
						UpgradeStatus imgs_status = AppState.upgradeChecker.getPackageStatus(UpdateService.this, info);
						UpgradeLog.info(LOG_TAG, "INSTALL_THIRD_PARTY checkExist " + imgs_status.toString());
						if (imgs_status == UpgradeStatus.NOT_EXIST) {
							String new_version = info.getNewVersion();
							AppState.packageManager.savePackageInfo(UpdateService.this,new_version);
							downloadFactoryUpgrade(info);
							imgs_status = AppState.upgradeChecker.getPackageStatus(UpdateService.this, info);
						} else if (imgs_status == UpgradeStatus.IMGS_EXIST){
							AppState.upgradeDownloader.decryptThirdPartyPackage(UpdateService.this, info);
							imgs_status = AppState.upgradeChecker.getPackageStatus(UpdateService.this, info);
						}
						if (imgs_status == UpgradeStatus.ZIP_EXIST) {
							// Once the zip is copied and its MD5 matches, the prompt takes over
							// and the timer stops without rescheduling, so no further checks run
							// until scheduleTimer is called again.
							if (copyPackageZip(info)) {
								UpgradeLog.info(LOG_TAG, "tips install " + info.toString());
								showTipsInstallZip(info);
								stopTimer();
								return;
							} else {
								// 删除原来的 移动失败
								UpgradeLog.info(LOG_TAG , "delete error zip");
								// A failed copy removes the package files by name; the timer is
								// then rescheduled below as usual.
								AppState.packageManager.deletePackageFiles(info.getName());
							}
						}
					}
					// Applies the server interval; an unchanged period leaves the running timer
					// alone.
					updateTimeInterval(info);
				} catch (NetworkError nle)  {
					nle.printStackTrace();
					DownloadListener listener = AppState.listeners.downloadListener;
					if (listener != null) {
						listener.onError(nle);
					}
					// Network errors switch the timer to defaultInterval rather than the server
					// interval.
					scheduleTimer(defaultInterval);
				} catch (BusinessError ble) {
					ble.printStackTrace();
					DownloadListener listener = AppState.listeners.downloadListener;
					if (listener != null) {
						listener.onError(ble);
					}
					// info is null when requestPackageInfo itself threw, and updateTimeInterval
					// then keeps the previous timeInterval.
					updateTimeInterval(info);
				} catch (DecompressException dce) {
					dce.printStackTrace();
					DownloadListener listener = AppState.listeners.downloadListener;
					if (listener != null) {
						listener.onError(dce);
					}
					updateTimeInterval(info);
				}
			}
		}
	}

	/**
	 * Static with a weak reference, so queued messages do not keep the service reachable. It is
	 * bound to the main looper, so callbacks run on the UI thread even when the message is sent
	 * from the Timer thread.
	 */
	public static class UpdateHandler extends Handler {

		public WeakReference<UpdateService> serviceRef = null;

		public UpdateHandler(UpdateService service) {
			super(Looper.getMainLooper());
			serviceRef = new WeakReference<UpdateService>(service);
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			final UpdateService service = serviceRef.get();
			// A collected service is only logged; the message is still handled because it uses
			// only AppState.
			if (service == null) {
				Log.w("app.upgrade", "UpdateService Is Null!!!");
			}
			switch (msg.what) {
				case MSG_START_DOWNLOAD:
					DownloadListener listener = AppState.listeners.downloadListener;
					if (listener != null) {
						listener.start();
					}
					break;
			}
		}
	}

	/**
	 * Without Settings2 it returns before building handler or loaders. onStartCommand makes the
	 * same check, so no timer is armed through it in that case.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		UpgradeLog.info(LOG_TAG, "onCreate");
		if(AppState.Settings2 == null) {
			return;
		}

		handler = new UpdateHandler(this);
		timeInterval = AppState.Settings2.timeIntervalSetting;
		defaultInterval = AppState.Settings2.defaultIntervalSetting;

		/** 强制清除升级目录 */
		AppState.packageManager.deleteEncryptDir();
		// handler is built above because the dialog factory receives it.
		AppState.dialogManager.setFactory(new DialogFactory(this, handler));
		AppState.dialogManager.initFromFactory();
		AppState.notifier = AppState.dialogManager.getExceptionDialog();
		// The loaders post their progress on the main thread, so they are built here; onDestroy
		// cancels them.
		AppState.packageDownloader = new PackageDownloader();
		AppState.upgradeDownloader = new UpgradeDownloader();
		// One PackageDownloader serves the online role, and one UpgradeDownloader serves the
		// offline, installer and third-party roles.
		AppState.onlineLoader = AppState.packageDownloader;
		AppState.offlineLoader = AppState.installer = AppState.thirdParty = AppState.upgradeDownloader;
	}

	/**
	 * Stops the timer first so no new cycle starts, drops any queued start message, then cancels
	 * both loaders. Each loader is null-checked because onCreate may have returned early.
	 */
	@Override
	public void onDestroy() {
		UpgradeLog.debug(LOG_TAG, "AppUpgrade service destroy");
		stopTimer();
		if (handler != null) {
			handler.removeMessages(MSG_START_DOWNLOAD);
		}
		if(AppState.upgradeDownloader != null) {
			AppState.upgradeDownloader.cancelTask();
		}

		if(AppState.packageDownloader != null) {
			AppState.packageDownloader.stopDownload();
		}
	}

	/**
	 * Binding is not supported; the service is driven only through start intents.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/**
	 * A null intent gives a null action that matches none of the branches, so only the pending
	 * reports run.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent == null ? null : intent.getStringExtra("action");
		if (AppState.Settings2 == null) {
			return super.onStartCommand(intent, flags, startId);
		}
		// Pending reports are handled on every start, whatever the action.
		AppState.reporter.recoverPendingReport(this);
		AppState.reporter.reportThirdPartyResultAsync(this);
		if (TextUtils.equals(action, "cn.drarito.intent.action.UPGRADEMAIN")) {
			AppState.dialogManager.showMainDialogIfIdle();
		}
		if (TextUtils.equals(action, "cn.drarito.intent.action.BOOTCOMPLETED")) {
			// At boot the downloader is set to resume, and checks start at the configured
			// interval.
			AppState.packageDownloader.setResume(true);
			scheduleTimer(timeInterval);
		}
		if (TextUtils.equals(action, "cn.drarito.intent.action.UPDATESTART")) {
			// A 1 ms period differs from any running period, so it always reschedules. If a timer
			// was running, delay also becomes 1 ms and the check runs at once; if none was, the
			// stored delay (1000 ms at first) applies. That run's updateTimeInterval then replaces
			// the 1 ms period with the server interval.
			scheduleTimer(1L);
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Synchronized with stopTimer because it is called both from the main thread through
	 * onStartCommand and from UpdateTask on the Timer thread.
	 */
	public final synchronized void scheduleTimer(long timePeriod) {
		UpgradeLog.debug(LOG_TAG, "current_period is :" + currentPeriod);
		// The guard tests timeInterval, not timePeriod. For example, a server interval of 0 gives
		// timeInterval 0, which stops the timer and the service.
		if(timeInterval <= 0) {
			stopTimer();
			stopSelf();
			return ;
		}
		// An equal period keeps the running timer, so repeated checks with an unchanged interval
		// do not restart it.
		if (currentPeriod == timePeriod) {
			return;
		}
        // Example: a running 60000 ms timer moved to 120000 ms gets delay 120000, so the next run
        // is one full new period away. With no timer running (-1), the previous delay is reused.
        delay = currentPeriod == -1 ? delay : timePeriod;
		// Cancels the old timer before the new one is created, so the old timer fires no further
		// runs.
		stopTimer();
		currentPeriod = timePeriod;
		timer = new Timer();
		timerTask = new UpdateTask();
		timer.schedule(timerTask, delay, currentPeriod);
		UpgradeLog.info(LOG_TAG, "delay : " + delay + " | period : " + currentPeriod);
	}

	/**
	 * Setting currentPeriod to -1 marks that no timer runs. A cancelled Timer cannot be scheduled
	 * again, which is why scheduleTimer always creates a fresh one.
	 */
	public final synchronized void stopTimer() {
		UpgradeLog.debug(LOG_TAG, "Timer stop");
		currentPeriod = -1;
		if (timer != null) {
			timer.cancel();
		}
		if (timerTask != null) {
			timerTask.cancel();
		}
	}

	/**
	 * On a mismatch it writes a failure text and file name "0" into the package, reports and
	 * cleans, and removes the package file. It then swaps a visible loader dialog for the error
	 * message, tells the listener and throws. Callers rely on the throw to stop before
	 * tipsPrepare.
	 */
	public void verifyMd5(final ItvPackage pack) throws BusinessError {
		UpgradeLog.info(LOG_TAG, "update package MD5 check start");
		if (!AppState.upgradeChecker.isPackageMd5Matching(pack)) {
			BusinessError e = null;
			pack.setLocalPath("更新失败:MD5不匹配");
			pack.setFileName("0");
			AppState.reporter.reportUpgradeEndAndCleanAsync(this, pack);
			e = new BusinessError(ExceptionType.ExcBis, "package_download_fail");
			UpgradeLog.error(LOG_TAG, "Checked Fail! UpdatePackage Not Match Server MD5");
			String packageFullName = pack.getName() + pack.getSuffix();
			AppState.packageManager.renameAndDeletePackage(packageFullName);
			LoaderDialog downloadView = AppState.dialogManager.getLoaderDialog();
			if(downloadView != null && downloadView.isShowing()) {
				String error_message = e.toUserMessage(UpdateService.this);
				downloadView.dismiss();
				AppState.dialogManager.showMessage(error_message, false);
			}
			DownloadListener listener = AppState.listeners.downloadListener;
			if (listener != null) {
				listener.onError(e);
			}
			throw e;
		} else {
			UpgradeLog.info(LOG_TAG, "checked success");
		}
	}

	/**
	 * Follows decryption in silentStartUpdate: the decrypted package must now be available, or the
	 * cycle ends with a BusinessError. On success a loader dialog, if present, is told the
	 * download is over; otherwise the listener gets onDownloadComplete. The MD5 check then gates
	 * the install prompt.
	 */
	public final void silentUpdatePackage(final ItvPackage pack) throws NetworkError, BusinessError, DecompressException {
		String fullName = pack.getName() + pack.getSuffix();
		boolean isDecryptSuccess = AppState.packageManager.isUpdatePackageAvailable(fullName);
		if (isDecryptSuccess) {
			UpgradeLog.info(LOG_TAG, "silent updatePackage decrypt success");
			LoaderDialog downloadView = AppState.dialogManager.getLoaderDialog();
			if (downloadView != null) {
				downloadView.cancelDownload();
			} else {
				DownloadListener listener = AppState.listeners.downloadListener;
				if (listener != null) {
					listener.onDownloadComplete();
				}

			}
			verifyMd5(pack);
			tipsPrepare(pack);
		} else {
			pack.setLocalPath("更新失败:找不到压缩包");
			pack.setFileName("0");
			AppState.reporter.reportUpgradeEndAndCleanAsync(this, pack);
			// This failure path does not call the listener's onError itself; UpdateTask's catch
			// does it.
			BusinessError e = new BusinessError(ExceptionType.ExcBis, "package_download_fail");
			AppState.packageManager.deleteAllPackageCache(fullName);
			LoaderDialog downloadView = AppState.dialogManager.getLoaderDialog();
			if(downloadView != null && downloadView.isShowing()) {
				String error_message = e.toUserMessage(UpdateService.this);
				downloadView.dismiss();
				AppState.dialogManager.showMessage(error_message, false);
			}
			throw e;
		}
	}

	/**
	 * Called after downloadEncrypted. An encrypted file still needs decompressing, which then goes
	 * through silentUpdatePackage. Otherwise an available package goes straight to the MD5 check
	 * and prompt, and a missing one ends with a NetworkError, making UpdateTask fall back to
	 * defaultInterval.
	 */
	public final void silentStartUpdate(final ItvPackage pack) throws BusinessError, NetworkError, DecompressException {
		String fullName = pack.getName() + pack.getSuffix();
		boolean forceDecrypt = AppState.packageManager.hasEncryptedFile(fullName);
		if (forceDecrypt) {
			UpgradeLog.info(LOG_TAG, "silent start updatePackage decrypt");
			AppState.upgradeDownloader.prepare();
			AppState.upgradeDownloader.decompressPackage(UpdateService.this, pack);
			silentUpdatePackage(pack);
		} else {
			boolean isPackageExist = AppState.packageManager.isUpdatePackageAvailable(fullName);
			if (isPackageExist) {
				UpgradeLog.info(LOG_TAG, "silent download complete");
				LoaderDialog downloadView = AppState.dialogManager.getLoaderDialog();
				if(downloadView != null) {
					downloadView.cancelDownload();
				} else {
					DownloadListener listener = AppState.listeners.downloadListener;
					if (listener != null) {
						listener.onDownloadComplete();
					}
				}
				verifyMd5(pack);
				tipsPrepare(pack);
			} else {
				pack.setLocalPath("更新失败:找不到更新包");
				pack.setFileName("0");
				AppState.reporter.reportUpgradeEndAndCleanAsync(this, pack);
				LoaderDialog downloadView = AppState.dialogManager.getLoaderDialog();
				NetworkError e = new NetworkError(ExceptionType.ExcNet, "package_download_fail");
				UpgradeLog.error(LOG_TAG, "Silent Download Fail! Reason : UpdatePackage Not Exist");
				AppState.packageManager.deleteAllPackageCache(fullName);
				if(downloadView != null && downloadView.isShowing()) {
					String error_message = e.toUserMessage(UpdateService.this);
					downloadView.dismiss();
					AppState.dialogManager.showMessage(error_message, false);
				}
				DownloadListener listener = AppState.listeners.downloadListener;
				if (listener != null) {
					listener.onError(e);
				}
				throw e;
			}
		}
	}

	/**
	 * Copies the third-party zip into Settings2.copyDir as the package name plus ".zip". It
	 * returns true only when the copy's MD5 matches the server md5sum. Every failure, including
	 * I/O errors and interruption, returns false rather than throwing.
	 */
	public final boolean copyPackageZip(ItvPackage pack) {
		String path = AppState.Settings2.copyDir;
		File zip = AppState.packageManager.getThirdPartyZipFile(pack.getName());
		InputStream inStream = null;
		FileOutputStream fs = null;
		if (!zip.exists()) {
			Log.e(LOG_TAG, "thirdparty zip file not exists!");
			return false;
		}
		String zipFileName = pack.getName() + ".zip";
		// Rejects a name with a directory part, so the target sits directly in copyDir. For
		// example, name "a/b" gives "a/b.zip", whose getName is "b.zip", which does not match.
		if (!new File(zipFileName).getName().equals(zipFileName)) {
			Log.e(LOG_TAG, "invalid thirdparty zip file name: " + zipFileName);
			return false;
		}

		try {
			inStream = new FileInputStream(zip);
			File updateFile = new File(path  , zipFileName);
			if (!updateFile.exists()) {
				// 如果文件不存在，就创建一个新的文件
				updateFile.createNewFile();
				// 创建文件成功后，写入内容到文件里
				Log.i(LOG_TAG, "createNewFile " + updateFile.getAbsolutePath());
			} else {
				// An existing target with the right MD5 is reused without copying.
				String updateDirFileMd5 = CryptoUtils.md5Of(updateFile);
				Log.i(LOG_TAG,
						"updateDirFileMd5 md5:" + updateDirFileMd5);
				String serverMd5 = pack.getMd5sum();
				Log.i(LOG_TAG, "serverMD5 md5:" + serverMd5);
				if (updateDirFileMd5.equalsIgnoreCase(serverMd5)) {
					Log.i(LOG_TAG,
							"updateDirFileMD5 is same to serverMD5，updateDirFile path= "
									+ updateFile.getAbsolutePath());
					pack.setUpdateLog(updateFile.getAbsolutePath());
					return true;
				}
			}
			// FileOutputStream truncates an existing target whose MD5 did not match, so the copy
			// replaces it.
			fs = new FileOutputStream(updateFile);
			byte[] buffer = new byte[1024];
			int byteread = 0; // 读取的字节数
			while ((byteread = inStream.read(buffer)) != -1) {
				fs.write(buffer, 0, byteread);
			}
			// 文件权限设为644(其他用户只读)
			String[] command = {"chmod", "644", updateFile.getAbsolutePath()};
			Runtime runtime = Runtime.getRuntime();
			// A chmod failure is only logged; the result then rests on the MD5 check.
			Process proc = runtime.exec(command);
			if (proc.waitFor() == 0) {
				Log.i(LOG_TAG, "chmod File " + updateFile.getAbsolutePath()
						+ " success");
			} else {
				Log.e(LOG_TAG, "chmod File " + updateFile.getAbsolutePath()
						+ " failed");
			}
			// 复制完成
			pack.setUpdateLog(updateFile.getAbsolutePath());
			Log.i(LOG_TAG, "copy File " + updateFile.getAbsolutePath()
					+ " success");
			// 判断md5是不是一致
			String updateDirFileMd5 = CryptoUtils.md5Of(updateFile);
			Log.i(LOG_TAG, "chmod updateDirFileMd5 md5:" + updateDirFileMd5);
			String serverMd5 = pack.getMd5sum();
			Log.i(LOG_TAG, "chmod serverMD5 md5:" + serverMd5);
			// Compares the MD5 read back from the written target, ignoring case. The update-log
			// path set above stays on the package even when this check fails.
			if (updateDirFileMd5.equalsIgnoreCase(serverMd5)) {
				Log.i(LOG_TAG, "chmod updateDirFileMD5 is same to serverMD5");
				pack.setUpdateLog(updateFile.getAbsolutePath());
				return true;
			} else {
				Log.w(LOG_TAG, "copy File check md5&length failed");
				return false;
			}

		} catch (IOException err) {
			err.printStackTrace();
			return false;
		} catch (InterruptedException e) {
			e.printStackTrace();
			return false;
		} finally {
			// Close errors are ignored because the return value is already decided.
			try {
				if (inStream != null){
					inStream.close();
				}
				if (fs != null){
                    fs.close();
                }
			} catch (IOException ex) {
			}
		}
	}

	/**
	 * Posts the start message first so the listener hears start on the main thread, then hands off
	 * to the third-party download; its errors propagate to UpdateTask.
	 */
	public final void downloadFactoryUpgrade(ItvPackage info) throws NetworkError, DecompressException, BusinessError {
		Log.i(LOG_TAG, "download factory upgrade File");
		handler.sendEmptyMessage(MSG_START_DOWNLOAD);
		AppState.packageDownloader.downloadThirdParty(this, info);
	}

	/**
	 * The server interval is in seconds; for example, 300 gives 300000 ms. With null info the
	 * previous timeInterval is kept and rescheduled.
	 */
	public final void updateTimeInterval(ItvPackage info) {
		if(info != null){
			timeInterval = info.getInterval() * 1000L;
		}
		UpgradeLog.info(LOG_TAG, "time interval : " + timeInterval);
		scheduleTimer(timeInterval);
	}

	/**
	 * Silent mode needs both the server flag silent == 1 and the local silentEnabled setting;
	 * otherwise the user is prompted through showTipsDownload.
	 */
	public void handleSilentMode(final ItvPackage pack) throws NetworkError, BusinessError, DecompressException {
		UpgradeLog.info(LOG_TAG, "silent start request packageInfo");
		int silentMode = pack.getSilent();
		UpgradeLog.info(LOG_TAG, "silent_mode : " + String.valueOf(silentMode));
		if (silentMode == 1 && AppState.Settings2.silentEnabled) {
			UpgradeLog.info(LOG_TAG, "start download silent");
			// Signature "1" marks this silent start; the prompted paths set "2".
			pack.setFileName("1");//内部定义
            pack.setSignature("1");//内部定义
			pack.setLocalPath("静默更新:下载开始");
			pack.setForced(true);
			AppState.reporter.reportDownloadBeginAsync(pack);
			handler.sendEmptyMessage(MSG_START_DOWNLOAD);
			AppState.packageDownloader.downloadEncrypted(this, pack);
			// downloadEncrypted runs before silentStartUpdate, which expects the encrypted file or
			// the package to exist afterwards.
			silentStartUpdate(pack);
		} else {
			UpgradeLog.info(LOG_TAG, "silent tips download");
			showTipsDownload(pack);
		}
	}

	/**
	 * Only classifies the response by setting its task; the caller acts on it. upgradeMode "3"
	 * selects the third-party flow.
	 */
	public ItvPackage requestPackageInfo(int client) throws NetworkError, BusinessError {
		HttpClient httpClient = new HttpClient();
		JSONObject jsonObject = httpClient.request(String.valueOf(client));
		ItvPackage info = ItvPackage.fromJson(jsonObject);
		if(info == null){
			throw new BusinessError(ExceptionType.ExcBis, "package_info_request_fail");
		}
		// Remind-later is turned on only when the necessary flag is 1 and tipsAllowed is set.
		boolean silent = info.getNecessary() == 1 && AppState.Settings2.tipsAllowed;
		AppState.dialogManager.setRemindLater(silent);
		// newVersion is overwritten with the full response JSON, which UpdateTask later saves
		// through savePackageInfo.
		info.setNewVersion(jsonObject.toString());
		boolean result = AppState.upgradeChecker.isUpgradeNeeded(this, info);
		UpgradeLog.info(LOG_TAG, "requestPackageInfo  jsonObject: "
				+ jsonObject.toString());
		if (result) {
			info.setTask("3".equals(AppState.Settings2.upgradeMode) ? InstallStatus.INSTALL_THIRD_PARTY : InstallStatus.INSTALL_EXIST);
			return info;
		} else {
			// Reached only while upgradeMode is "3" and factoryUpgradeDone is false; after either
			// changes, the version comparison below is used.
			if ("3".equals(AppState.Settings2.upgradeMode) && !factoryUpgradeDone) {
				String factoryVersion = AppState.Settings2.factoryVersion;
				String newVersion = info.getVersion();
				Log.i(LOG_TAG,
						 "NewVersion:" + newVersion + " ,FactoryVersion:"
								+ factoryVersion);
                 // An empty server version, or one equal to factoryVersion, ends third-party mode.
                 // Cached package files are removed, upgradeMode becomes "2", and this cycle
                 // reports INSTALLED with interval 10. updateTimeInterval turns that into 10000
                 // ms, so the next check soon runs the version comparison.
                 if (StringUtils.isEmpty(newVersion) || newVersion.equals(factoryVersion)) {
                    Log.i(LOG_TAG,"no factory upgrade version, start apk upgrade");
                     ItvPackage oldPackage = AppState.packageManager.getPackageInfoCache(this);
                     if (oldPackage != null) {
                         AppState.packageManager.deletePackageFiles(oldPackage.getName());
                     }
                     AppState.Settings2.upgradeMode = "2";
                     factoryUpgradeDone = true;
                     //设置当前版本为不更新
                     info.setTask(InstallStatus.INSTALLED);
                     //更新频率
                     info.setInterval(10L);
                } else {
                     info.setTask(InstallStatus.INSTALL_THIRD_PARTY);
                }
           } else {
                String currentVersion = AppState.Settings2.currentVersion;
                String newVersion = info.getVersion();
                // A changed version gives INSTALL_REQUEST, which UpdateTask routes to
                // handleSilentMode.
                boolean versionChanged = AppState.upgradeChecker.isVersionChanged(currentVersion , newVersion);
                info.setTask(versionChanged ? InstallStatus.INSTALL_REQUEST :  InstallStatus.INSTALLED);
            }
        }
		return info;
	}

	/**
	 * Prompts before downloading. If the tips dialog exists but is already showing, nothing
	 * happens this cycle. With no dialog, the download starts at once like the silent path but
	 * with signature "2".
	 */
	public final void showTipsDownload(final ItvPackage pack) throws BusinessError, NetworkError, DecompressException {
		this.currentPackage = pack;

		TipsDialog dialog = AppState.dialogManager.getTipsDialog();
		if (dialog != null && !dialog.isShowing()) {
			dialog.setPackage(currentPackage);
			dialog.show(new TipsDialog.TipsListener() {
				@Override
				public void onPositive() {
					currentPackage.setFileName("1");//内部定义
					currentPackage.setSignature("2");//内部定义
					currentPackage.setLocalPath("自动更新:下载开始");
					currentPackage.setForced(true);
					AppState.reporter.reportDownloadBeginAsync(currentPackage);
					// 立即更新
					SilentInstaller Installer = new SilentInstaller(UpdateService.this);
					Installer.install(currentPackage, true);
				}

				@Override
				public void onNegative() {

					AppState.packageManager.saveLastVersionInfo(UpdateService.this, currentPackage , false);
					AppState.reporter.reportLaterAsync("以后更新");
					AppState.dialogManager.getTipsDialog().dismiss();
				}
			});
		} else if (dialog == null) {
			this.currentPackage.setFileName("1");//内部定义
			this.currentPackage.setSignature("2");//内部定义
			this.currentPackage.setLocalPath("自动更新:下载开始");
			this.currentPackage.setForced(true);
			AppState.reporter.reportDownloadBeginAsync(pack);
			// 立即更新
			handler.sendEmptyMessage(MSG_START_DOWNLOAD);
			AppState.packageDownloader.downloadEncrypted(this, pack);
			silentStartUpdate(pack);
		}
	}

	/**
	 * Offers to install a downloaded package, and unlike showTipsDownload it shows the dialog even
	 * if it is already showing. On accept, an available package is installed directly when
	 * installDirect is set. Otherwise it is passed to the listener with its file path, and then
	 * the encrypted copies and other APKs are deleted.
	 */
	public void showTipsInstall(final ItvPackage currentPackage) throws NetworkError, BusinessError, DecompressException {
		this.currentPackage = currentPackage;
		TipsDialog dialog = AppState.dialogManager.getTipsDialog();
		if (dialog != null) {
			Log.i(LOG_TAG, "tipsView != null");
			dialog.setPackage(this.currentPackage);
			dialog.show(new TipsDialog.TipsListener() {
				@Override
				public void onPositive() {
					UpdateService.this.currentPackage.setFileName("1");//内部定义
					UpdateService.this.currentPackage.setSignature("2");//内部定义
					UpdateService.this.currentPackage.setLocalPath("自动更新:已经存在(下载完成)的更新包");
					UpdateService.this.currentPackage.setForced(false);
					final String packageFullName = UpdateService.this.currentPackage.getName()
							+ UpdateService.this.currentPackage.getSuffix();
					Log.i(LOG_TAG, "tipsInstall  actionPositive packageFullName="
							+ packageFullName);
					// 传递下载完的包全路
					if (AppState.packageManager.isUpdatePackageAvailable(packageFullName)){
						if(AppState.Settings2.installDirect) {
							new UpgradeHandler(UpdateService.this).install(UpdateService.this.currentPackage);
						} else if(AppState.listeners.downloadListener != null) {
							File packageFile = AppState.packageManager.getUpdatePackageFile(packageFullName);
							UpdateService.this.currentPackage.setPath(packageFile.getAbsolutePath());
							AppState.listeners.downloadListener.onInstallReady(UpdateService.this.currentPackage);
							AppState.packageManager.deleteEncryptedFile(packageFullName);
							AppState.packageManager.deleteEncryptedPackageFile(packageFullName);//删除加密包
							AppState.packageManager.deleteOtherApks(packageFullName);
						}
					}
					// This check runs after the branch above, so both can act on the same click.
					if (AppState.packageManager.hasEncryptedFile(packageFullName)) {//安装加密包
						SilentInstaller Installer = new SilentInstaller(UpdateService.this);
						Installer.install(UpdateService.this.currentPackage, true);
					}
				}

				@Override
				public void onNegative() {
					AppState.reporter.reportLaterAsync("以后更新");
					AppState.packageManager.saveLastVersionInfo(UpdateService.this, UpdateService.this.currentPackage , false);
					AppState.dialogManager.getTipsDialog().dismiss();
				}
			});
		} else if (dialog == null) {
			Log.i(LOG_TAG, "tipsView == null");
			currentPackage.setFileName("1");//内部定义
			currentPackage.setSignature("2");//内部定义
			currentPackage.setLocalPath("自动更新:已经存在(下载完成)的更新包");
			currentPackage.setForced(false);
			final String packageFullName = currentPackage.getName()  + currentPackage.getSuffix();
			if(AppState.packageManager.isUpdatePackageAvailable(packageFullName)) {
				if (AppState.Settings2.installDirect) {
					new UpgradeHandler(this).install(currentPackage);
				} else if(AppState.listeners.downloadListener != null) {
					// Posted so onInstallReady runs on the main looper rather than on the Timer
					// thread that reaches this branch from UpdateTask.
					handler.post(new Runnable() {

						@Override
						public void run() {
							File packageFile = AppState.packageManager.getUpdatePackageFile(packageFullName);
							UpdateService.this.currentPackage.setPath(packageFile.getAbsolutePath());
							AppState.listeners.downloadListener.onInstallReady(UpdateService.this.currentPackage);
							AppState.packageManager.deleteEncryptedFile(packageFullName);
							AppState.packageManager.deleteEncryptedPackageFile(packageFullName);//删除加密包
							AppState.packageManager.deleteOtherApks(packageFullName);
						}
					});
				}
			}
			// Without a dialog, a remaining encrypted file goes back through silentStartUpdate to
			// be decompressed, checked and prompted again.
			if (AppState.packageManager.hasEncryptedFile(packageFullName)) {//安装加密包
				silentStartUpdate(currentPackage);
			}
		}
	}

	/**
	 * Entry point from both silent paths after verifyMd5 passes; it only forwards to
	 * showTipsInstall.
	 */
	public void tipsPrepare(final ItvPackage info) throws NetworkError, BusinessError, DecompressException {
		UpgradeLog.info(LOG_TAG, "tips install tipsPrepare");
		showTipsInstall(info);
	}

	/**
	 * Prompt for the zip prepared by copyPackageZip. Accepting passes the packageManager's zip
	 * file path, not the copy in copyDir, to onInstallReady, and does nothing without a listener.
	 * There is no installDirect or encrypted-file branch here.
	 */
	public void showTipsInstallZip(final ItvPackage currentPackage) throws NetworkError, BusinessError, DecompressException {
		this.currentPackage = currentPackage;
		TipsDialog dialog = AppState.dialogManager.getTipsDialog();
		if (dialog != null) {
			Log.i(LOG_TAG , "tipsView != null");
			dialog.setPackage(this.currentPackage);
			dialog.show(new TipsDialog.TipsListener() {
				@Override
				public void onPositive() {
					UpdateService.this.currentPackage.setFileName("1");//内部定义
					UpdateService.this.currentPackage.setSignature("2");//内部定义
					UpdateService.this.currentPackage.setLocalPath("自动更新:已经存在(下载完成)的更新包");
					UpdateService.this.currentPackage.setForced(false);
					// 传递下载完的包全路
					if(AppState.listeners.downloadListener != null) {
						File packageFile = AppState.packageManager.getThirdPartyZipFile(UpdateService.this.currentPackage.getName());
						UpdateService.this.currentPackage.setPath(packageFile.getAbsolutePath());
						AppState.listeners.downloadListener.onInstallReady(UpdateService.this.currentPackage);
					}
				}

				@Override
				public void onNegative() {
					AppState.reporter.reportLaterAsync("以后更新");
					AppState.packageManager.saveLastVersionInfo(UpdateService.this, UpdateService.this.currentPackage, false);
					AppState.dialogManager.getTipsDialog().dismiss();
				}
			});
		} else if (dialog == null) {
			Log.i(LOG_TAG, "tipsView == null");
			currentPackage.setFileName("1");//内部定义
			currentPackage.setSignature("2");//内部定义
			currentPackage.setLocalPath("自动更新:已经存在(下载完成)的更新包");
			currentPackage.setForced(false);
			if(AppState.listeners.downloadListener != null) {
				// Posted for the same reason as in showTipsInstall: this branch runs on the Timer
				// thread.
				handler.post(new Runnable() {

					@Override
					public void run() {
						File packageFile = AppState.packageManager.getThirdPartyZipFile(UpdateService.this.currentPackage.getName());
						UpdateService.this.currentPackage.setPath(packageFile.getAbsolutePath());
						AppState.listeners.downloadListener.onInstallReady(UpdateService.this.currentPackage);
					}
				});
			}
		}

	}
}
