/*
 * Shows a countdown dialog and, when it ends, installs a system package. start reports and saves
 * the package info, then posts this Runnable, which every second sends a tick message; ticks
 * update the dialog until the count drops below zero, after which the repost is cancelled and an
 * install message triggers installPackage. Failures go to the Listener.
 */
package app.upgrade;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.os.RecoverySystem;

import cn.drarito.update.core.api.bean.ItvPackage;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Locale;

import config2.AppState;
import update.dialog.RecoveryDialog;
import upgrade.UpgradeLog;
import util.StringUtils;

public class RecoveryUpgrader implements Runnable {
	public Context context = null;
	public File packageFile;
	public int countdown;
	/**
	 * Static copy of the most recently built instance's handler, returned by getHandler.
	 */
	public static CountdownHandler handler;
	public Listener listener;
	public RecoveryDialog progressView = null;
	private final CountdownHandler countdownHandler;

	public interface Listener {
		void onFailure();
	}

	public RecoveryUpgrader(Context context, File file, Listener listener) {
		this.context = context;
		this.packageFile = file;
		this.listener = listener;
		this.countdown = AppState.Settings2.countdownSeconds;
		countdownHandler = new CountdownHandler(context, this);
		handler = countdownHandler;
		
		progressView = new RecoveryDialog(context, countdownHandler);
	}

	/**
	 * Three listed device models go through OtaInstaller; all others use
	 * RecoverySystem.installPackage. Any exception reports onFailure after the dialog has been
	 * dismissed.
	 */
	public final void installPackage(Context context) {
		progressView.dismiss();
		try {
			String deviceType = AppState.Settings2.deviceModel;
			if (!StringUtils.isNullOrEmpty(deviceType)
				&& (
					deviceType.trim().toLowerCase(Locale.ENGLISH).equals("mpa340a")
					|| deviceType.trim().toLowerCase(Locale.ENGLISH).equals("mpa340b")
					|| deviceType.trim().toLowerCase(Locale.ENGLISH).equals("mpa340")
					)) {
				
				new OtaInstaller(context).installOta(packageFile);
			}else {
				RecoverySystem.installPackage(context, packageFile);
			}
		} catch (IOException e) {
			e.printStackTrace();
			listener.onFailure();
		} catch (Exception e) {
			e.printStackTrace();
			listener.onFailure();
		}
	}

	public void start(ItvPackage itvPkg) {
		if (itvPkg.isForced()) {
			itvPkg.setLocalPath("更新开始");
		}
		AppState.reporter.reportUpdateBeginAsync(itvPkg);
		UpgradeLog.debug("itv.upgrade.RecoveryCounter", "Recovery start : save package info");
		AppState.packageManager.saveLastVersionInfo(context, itvPkg, true);
		
		countdownHandler.post(this);
		progressView.show();
	}

	public static class CountdownHandler extends Handler {
		public WeakReference<RecoveryUpgrader> owner;
		public Context context;
		public CountdownHandler(Context context, RecoveryUpgrader owner) {
			this.context = context;
			this.owner = new WeakReference<RecoveryUpgrader>(owner);
		}
		public void cancelCountdown() {
			// Removes the pending repost of run so the once-a-second ticks stop.
			this.removeCallbacks(owner.get());
		}
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// The owner is held weakly; after it is collected, messages are dropped.
			RecoveryUpgrader upgrader = owner.get();
			if (upgrader != null) {
				switch (msg.what) {
				case 1:
					upgrader.tick();
					break;
				case 6:
					upgrader.installPackage(context);
					break;
				default:
					break;
				}
			}
		}
	}

	public final void tick() {
		if (countdown >= 0) {
			progressView.updateCountdown(countdown);
		}

		// With countdown 3 the dialog shows 3, 2, 1, 0 on four ticks; the fifth tick sees -1,
		// stops the loop and requests the install.
		if (countdown-- < 0) {
			countdownHandler.cancelCountdown();
			Message message = countdownHandler.obtainMessage(6);
            countdownHandler.sendMessage(message);
		}
	}

	@Override
	public void run() {
		// Reposting after sending the tick keeps the loop going; the tick handled next may cancel
		// this repost.
		Message message = countdownHandler.obtainMessage(1, (Integer) countdown);
        countdownHandler.sendMessage(message);
        
		int oneSecond = 1000;
		countdownHandler.postDelayed(this, oneSecond);
	}

	public static CountdownHandler getHandler() {
		return handler;
	}
}
