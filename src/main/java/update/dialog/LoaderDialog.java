/*
 * Shows an update's download progress and lets the user stop it or continue. Each start method
 * hands this dialog's progress bar and listener to a shared loader in AppState, either the online
 * or the offline one, records it as the current task, and posts the dialog's display to the
 * handler. setDialog has to come before setButtons, which throws otherwise, and before a start
 * method, whose posted show reads the dialog. Every button click closes the dialog first and then
 * acts on the current task.
 */
package update.dialog;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.widget.ProgressBar;

import app.update.download.AbsLoader;
import app.update.download.UpgradeDownloader;

import callback.DownloadListener;

import config2.AppState;

import upgrade.UpgradeLog;

public class LoaderDialog implements DialogInterface.OnClickListener {
    public DownloadListener downloadListener = null;
    public Handler mHandler = null;
    public ProgressBar mProgressBar = null;
    public AlertDialog mDialog = null;
    public AbsLoader mCurrentTask = null;

    public LoaderDialog(Handler handler) {
        this.mHandler = handler;
    }

    public void dismiss() {
        if (this.mDialog != null) {
            this.mDialog.dismiss();
        }
    }

    public void dismissQuietly() {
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

    public void setOnDownloadListener(DownloadListener listener) {
        this.downloadListener = listener;
    }

    public void setProgressBar(ProgressBar progressBar) {
        this.mProgressBar = progressBar;
    }

    /**
     * The dialog is closed before the task is touched, whichever button was pressed.
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
        dismiss();
        switch (which) {
            case DialogInterface.BUTTON_NEGATIVE:
                // Stops whichever loader the last start method stored as the current task.
                this.mCurrentTask.stop();
                break;
            case DialogInterface.BUTTON_POSITIVE:
                // The speed limit applies only when the current task is an UpgradeDownloader; for
                // any other task, the positive button only closes the dialog.
                if (this.mCurrentTask instanceof UpgradeDownloader) {
                    this.mCurrentTask.applySpeedLimit();
                }
                break;
        }
    }

    /**
     * Throws unless setDialog was called first.
     */
    public void setButtons(String positiveText, String negativeText) {
        if (this.mDialog == null) {
            UpgradeLog.error("cn.drarito.update.LoaderView", "AlertDialog Is Null");
            throw new RuntimeException("LoaderView AlertDialog Must Be Set First!");
        }
        this.mDialog.setButton(DialogInterface.BUTTON_POSITIVE, positiveText, this);
        this.mDialog.setButton(DialogInterface.BUTTON_NEGATIVE, negativeText, this);
    }

    public void setMessage(String message) {
        if (this.mDialog != null) {
            this.mDialog.setMessage(message);
        }
    }

    public void setTitle(String title) {
        if (this.mDialog != null) {
            this.mDialog.setTitle(title);
        }
    }

    public void setTitleAndMessage(String title, String message) {
        setTitle(title);
        setMessage(message);
    }

    /**
     * Runs on the handler's thread; the isShowing check keeps a repeated start from calling show
     * on a dialog that is already up.
     */
    public void showIfNotShowing() {
        this.mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!LoaderDialog.this.mDialog.isShowing()) {
                    LoaderDialog.this.mDialog.show();
                }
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
     * Unlike the offline path, the online loader is not prepared here before the dialog is shown.
     */
    public void startOnlineDownload() {
        AppState.onlineLoader.setProgressBar(this.mProgressBar);
        AppState.onlineLoader.setOnDownloadListener(this.downloadListener);
        this.mCurrentTask = AppState.onlineLoader;
        showIfNotShowing();
    }

    public void startOfflineDownload() {
        AppState.offlineLoader.setProgressBar(this.mProgressBar);
        AppState.offlineLoader.setOnDownloadListener(this.downloadListener);
        this.mCurrentTask = AppState.offlineLoader;
        // The offline loader is prepared before its progress dialog is posted for display.
        this.mCurrentTask.prepare();
        showIfNotShowing();
    }

    /**
     * Reports completion through the listener stored in AppState.listeners, not through this
     * dialog's own listener, and only when that listener is set.
     */
    public void cancelDownload() {
        this.mHandler.post(new Runnable() {
            @Override
            public void run() {
                DownloadListener listener = AppState.listeners.downloadListener;
                if (listener != null) {
                    listener.onDownloadComplete();
                }
            }
        });
    }

    /**
     * Static accessor that reads the dialog of the given instance.
     */
    public static AlertDialog getDialog(LoaderDialog that) {
        return that.mDialog;
    }
}
