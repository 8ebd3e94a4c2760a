package app.upgrade2;

import cn.drarito.update.core.api.bean.ItvPackage;

import update.dialog.DialogHolder;
import update.dialog.ExceptionDialog;
import update.dialog.LoaderDialog;
import update.dialog.MainDialog;
import update.dialog.TipsDialog;
import update.factory.DialogFactory;

/**
 * 升级界面管理器，持有并管理升级相关的各个对话框。
 */
public class UpgradeManager {
    /**
     * Fields stay null until initFromFactory or the setters run, so every method checks for null
     * first.
     */
    public MainDialog player = null;
    public LoaderDialog downloader = null;
    public TipsDialog dialog = null;
    public ExceptionDialog reporter = null;
    public DialogHolder task = null;
    /** Set from the package info: the tips dialog offers "remind me later" when true. */
    public boolean running = false;
    public DialogFactory factory = null;

    /**
     * Does nothing without a factory. With one, it replaces all five dialogs, including any set
     * earlier through the setters.
     */
    public void initFromFactory() {
        if (factory != null) {
            player = factory.getMainDialog();
            dialog = factory.getTipsDialog();
            downloader = factory.getLoaderDialog();
            reporter = factory.getExceptionDialog();
            task = factory.getDialogHolder();
        }
    }

    /**
     * Closes each dialog that exists; the references are kept, not nulled.
     */
    public void release() {
        if (player != null) player.cancel();
        if (dialog != null) dialog.dismiss();
        if (downloader != null) downloader.dismissQuietly();
        if (reporter != null) reporter.dismiss();
        if (task != null) task.dismissAlert();
    }

    public void recordEvent(String text, boolean show) {
        if (reporter != null) reporter.showMessage(text, show);
    }

    /**
     * Shows only when the dialog is not already showing, so repeated calls don't show it twice.
     */
    public void startPlayerIfIdle() {
        if (player != null && !player.isShowing()) {
            player.showOnUi();
        }
    }

    public void startTaskIfIdle() {
        if (task != null && !task.isShowing()) {
            task.showAll();
        }
    }

    /**
     * If the tips dialog is already showing, the call is ignored, including the new package and
     * listener.
     */
    public void showDialog(ItvPackage itvPackage, TipsDialog.TipsListener listener) {
        if (dialog != null && !dialog.isShowing()) {
            dialog.setPackage(itvPackage);
            dialog.show(listener);
        }
    }

    public void setFactory(DialogFactory factory) {
        this.factory = factory;
    }

    public DialogFactory getFactory() {
        return factory;
    }

    public ExceptionDialog getReporter() {
        return reporter;
    }

    public LoaderDialog getDownloader() {
        return downloader;
    }

    public MainDialog getPlayer() {
        return player;
    }

    public DialogHolder getTask() {
        return task;
    }

    public TipsDialog getDialog() {
        return dialog;
    }

    public boolean isRunning() {
        return running;
    }

    public void setReporter(ExceptionDialog reporter) {
        this.reporter = reporter;
    }

    public void setDownloader(LoaderDialog downloader) {
        this.downloader = downloader;
    }

    public void setPlayer(MainDialog player) {
        this.player = player;
    }

    public void setRunning(boolean running) {
        this.running = running;
    }

    public void setTask(DialogHolder task) {
        this.task = task;
    }

    public void setDialog(TipsDialog dialog) {
        this.dialog = dialog;
    }
}
