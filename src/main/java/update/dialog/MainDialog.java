/*
 * Presents the update choices in one alert dialog: the neutral button runs a silent install, the
 * positive button opens the offline update controller, and the negative button only closes the
 * dialog. The constructor builds both helpers from the context. setDialog has to run before
 * setButtons, which throws otherwise, and before showOnUi, which posts the show to the handler's
 * thread. cancel releases the offline controller and then closes the dialog.
 */
package update.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;

import cn.drarito.update.core.update.offline.OfflineController;

import silent.SilentInstaller;

import upgrade.UpgradeLog;

import util.StringUtils;

public class MainDialog implements DialogInterface.OnClickListener {
    public Handler mHandler = null;
    public AlertDialog mDialog = null;
    public SilentInstaller silentInstaller = null;
    public OfflineController offlineUpdater = null;

    public MainDialog(Context context, Handler handler) {
        this.mHandler = handler;
        this.silentInstaller = new SilentInstaller(context);
        this.offlineUpdater = new OfflineController(context);
    }

    /**
     * Dismisses only a dialog that is set and currently showing, so repeated calls are harmless.
     */
    public void dismissIfShowing() {
        if (this.mDialog != null && this.mDialog.isShowing()) {
            this.mDialog.dismiss();
        }
    }

    public void cancel() {
        if (this.offlineUpdater != null) {
            this.offlineUpdater.release();
        }
        dismissIfShowing();
    }

    /**
     * Passing null keeps the stored dialog instead of clearing it.
     */
    public void setDialog(AlertDialog dialog) {
        if (dialog == null) {
            dialog = this.mDialog;
        }
        this.mDialog = dialog;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Every button ends by closing the dialog, after its action.
        switch (which) {
            case DialogInterface.BUTTON_NEUTRAL:
                this.silentInstaller.install();
                break;
            case DialogInterface.BUTTON_POSITIVE:
                this.offlineUpdater.show();
                break;
        }
        dismissIfShowing();
    }

    public SilentInstaller getSilentInstaller() {
        return this.silentInstaller;
    }

    public void setButtons(String positiveText, String neutralText, String negativeText) {
        if (this.mDialog == null) {
            UpgradeLog.error("cn.drarito.update.MainView", "AlertDialog Is Null");
            throw new RuntimeException("MainView AlertDialog Must Be Set First!");
        }
        // A null or empty label leaves that button off the dialog, so a caller can offer any
        // subset of the three choices.
        if (!StringUtils.isNullOrEmpty(positiveText)) {
            this.mDialog.setButton(DialogInterface.BUTTON_POSITIVE, positiveText, this);
        }
        if (!StringUtils.isNullOrEmpty(negativeText)) {
            this.mDialog.setButton(DialogInterface.BUTTON_NEGATIVE, negativeText, this);
        }
        if (!StringUtils.isNullOrEmpty(neutralText)) {
            this.mDialog.setButton(DialogInterface.BUTTON_NEUTRAL, neutralText, this);
        }
    }

    /**
     * The show is posted to the handler's thread, so the dialog appears there after this method
     * returns.
     */
    public void showOnUi() {
        this.mHandler.post(new Runnable() {
            @Override
            public void run() {
                MainDialog.this.mDialog.show();
            }
        });
    }

    public boolean isShowing() {
        if (this.mDialog == null || !this.mDialog.isShowing()) {
            return false;
        }
        return true;
    }

    /**
     * Static accessor that reads the dialog of the given instance.
     */
    public static AlertDialog getDialog(MainDialog that) {
        return that.mDialog;
    }
}
