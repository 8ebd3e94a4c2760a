/*
 * Wraps an alert dialog that reports an update error and offers one positive button. setDialog has
 * to run before setPositiveButton, which throws otherwise; the other methods quietly do nothing
 * while no dialog is set. A click closes the dialog and, when the restart flag is set by
 * setRestartOnClick or showMessage, starts UpdateService with the UPGRADEMAIN action in its
 * "action" extra.
 */
package update.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import cn.drarito.update.core.backstage.UpdateService;

import upgrade.UpgradeLog;

public class ExceptionDialog implements DialogInterface.OnClickListener {
    public Context mContext = null;
    public AlertDialog mDialog = null;
    public boolean mRestart = false;

    public ExceptionDialog(Context context) {
        this.mContext = context;
    }

    public void dismiss() {
        if (this.mDialog != null) {
            this.mDialog.dismiss();
        }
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

    public void setRestartOnClick(boolean restart) {
        this.mRestart = restart;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        // The flag is read at click time, so the last setRestartOnClick or showMessage call
        // decides whether the service starts.
        if (this.mRestart) {
            Intent intent = new Intent(this.mContext, UpdateService.class);
            intent.putExtra("action", "cn.drarito.intent.action.UPGRADEMAIN");
            this.mContext.startService(intent);
        }
    }

    /**
     * Binds this object as the click listener, which is what makes onClick run.
     */
    public void setPositiveButton(String positiveText) {
        if (this.mDialog == null) {
            UpgradeLog.error("cn.drarito.update.ExceptionView", "AlertDialog Is Null");
            throw new RuntimeException("ExceptionView AlertDialog Must Be Set First!");
        }
        this.mDialog.setButton(DialogInterface.BUTTON_POSITIVE, positiveText, this);
    }

    public void setMessage(String message) {
        if (this.mDialog != null) {
            this.mDialog.setMessage(message);
        }
    }

    public void show() {
        if (this.mDialog != null) {
            this.mDialog.show();
        }
    }

    public boolean isShowing() {
        if (this.mDialog == null) {
            return false;
        }
        return this.mDialog.isShowing();
    }

    /**
     * The restart flag is stored even when no dialog is set, and it still affects a later click.
     */
    public void showMessage(String message, boolean restart) {
        this.mRestart = restart;
        if (this.mDialog != null) {
            this.mDialog.setMessage(message);
            this.mDialog.show();
        }
    }
}
