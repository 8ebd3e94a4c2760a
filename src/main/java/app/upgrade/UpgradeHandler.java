/*
 * Routes a local upgrade package to installation: files ending in imgs are decrypted first and the
 * result fed back through installFile, other files go to a RecoveryUpgrader, and this class serves
 * as its failure listener by showing an error message.
 */
package app.upgrade;

import android.content.Context;
import android.text.TextUtils;

import cn.drarito.update.core.api.bean.ItvPackage;

import java.io.File;

import app.update.LocalDecryptTask;
import app.update.text.ExceptionType;
import config2.AppState;
import errors.SystemException;
import upgrade.UpgradeLog;

public class UpgradeHandler implements RecoveryUpgrader.Listener {
	public static final String TAG = "itvUpgrade";
	
	public Context context;
	/**
	 * Set once an encrypted package is seen, so the decrypted file keeps the encrypted-package
	 * label instead of the plain offline label.
	 */
	public boolean recovering = false; // 是否离线加密包更新。

	public UpgradeHandler(Context context) {
		this.context = context;
	}
	
	public void decryptAndInstall(File file, final ItvPackage itvPackage) {
		new LocalDecryptTask(this.context, file, new LocalDecryptTask.Callback() {
			@Override
			public void onFailed(String path) {
				// An empty path means there is no temporary file to delete.
				if (!TextUtils.isEmpty(path)) {
					File tempFile = new File(path);
					tempFile.delete();
					UpgradeLog.debug(TAG, "delete temp decrypt file");
				}
			}
			@Override
			public void onDecrypted(File decryptedFile) {
				installFile(decryptedFile, itvPackage);
			}
		}).execute();
	}

	@Override
	public void onFailure() {
        String msg = new SystemException(ExceptionType.ExcSys,
                "package_recovery_fail").getMessage(context);
		AppState.notifier.showMessage(msg, true);
	}
	
	/**
	 * 按名称和后缀取得本地安装包并安装。
	 */
	public void install(ItvPackage itvPackage) {
		// Name and suffix are joined directly, so name pkg and suffix .zip give pkg.zip.
		String fileName = itvPackage.getName() + itvPackage.getSuffix();
		File upgradeFile = AppState.packageManager.getUpdatePackageFile(fileName);
		startInstall(upgradeFile, itvPackage);
	}
	
	public void installFile(File file, final ItvPackage itvPackage) {
		try {
			itvPackage.setSize((int) file.length());
			if (file.getName().endsWith("imgs")) {
				recovering = true;
				itvPackage.setLocalPath("离线加密包更新");
				
				decryptAndInstall(file, itvPackage); // decrypt, then install
			} else {
				if (!recovering) {
					itvPackage.setLocalPath("离线包更新");
				}
				startInstall(file, itvPackage);
			}
		} catch (Exception e) {
			UpgradeLog.error(TAG, e.getMessage());
			e.printStackTrace();
		}
	}
	
	public final void startInstall(File file, ItvPackage itvPackage) {
		UpgradeLog.info(TAG, "start install package");
		try {
			// A missing or unreadable file starts nothing and reports no failure.
			if (file != null && file.exists() && file.canRead()) {
				new RecoveryUpgrader(context, file, this).start(itvPackage);
			}
		} catch (Exception e) {
			onFailure();
		}
	}
	
	/**
	 * 根据现有的升级包路径直接升级。
	 */
	public void installFromPath(String path, ItvPackage pkg) {
		installFile(new File(path), pkg);
	}
}
