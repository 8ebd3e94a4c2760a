package silent;

import android.content.Context;
import android.widget.Toast;

import app.update.PackageInfoTask;
import app.update.UpdatePackageTask;
import app.update.text.InstallStatus;
import app.upgrade.UpgradeHandler;
import cn.drarito.update.core.api.bean.ItvPackage;
import upgrade.UpgradeLog;

/**
 * Upgrades the device over the network without further questions: fetches the package (or
 * decrypts one already downloaded), checks it and installs it. Run it from the main thread.
 */
public class SilentInstaller {

    public static final String TAG = "itvUpgrade";

    public final Context context;

    public SilentInstaller(Context context) {
        this.context = context;
    }

    /**
     * Online upgrade: asks the upgrade server for the newest package and installs it when it is
     * newer than the installed version (or already downloaded).
     */
    public void install() {
        new PackageInfoTask(context, new PackageInfoTask.Callback() {
            @Override
            public void onResult(ItvPackage itvPackage) {
                if (itvPackage == null) {
                    // The query was cancelled.
                    return;
                }
                InstallStatus status = itvPackage.getTask();
                if (status == InstallStatus.INSTALL_REQUEST || status == InstallStatus.INSTALL_EXIST) {
                    install(itvPackage, true);
                } else if (status == InstallStatus.INSTALL_ERROR) {
                    showMessage(itvPackage.getMsg());
                } else {
                    UpgradeLog.info(TAG, "no newer package, status " + status);
                }
            }
        }).execute();
    }

    /**
     * Downloads and decrypts the package as needed and checks its MD5.
     *
     * @param installNow install it as soon as it is ready; false only prepares it
     */
    public void install(final ItvPackage itvPackage, final boolean installNow) {
        new UpdatePackageTask(context, new UpdatePackageTask.Callback() {
            @Override
            public void onComplete(String msg) {
                if (msg != null) {
                    UpgradeLog.error(TAG, "package not ready: " + msg);
                    showMessage(msg);
                } else if (installNow) {
                    new UpgradeHandler(context).install(itvPackage);
                } else {
                    UpgradeLog.info(TAG, "package ready: " + itvPackage.getName());
                }
            }
        }).execute(itvPackage);
    }

    private void showMessage(String msg) {
        if (msg != null && msg.length() > 0) {
            Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
        }
    }
}
