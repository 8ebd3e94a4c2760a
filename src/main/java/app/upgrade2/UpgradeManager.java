/*
 * Holds the upgrade dialogs and a remind-later flag for the upgrade UI. initFromFactory fills all
 * five dialog fields from a DialogFactory, which setFactory must supply first. After that, the
 * show methods display a dialog only when it exists and is not already showing, and release closes
 * every dialog that exists. The setters can replace single dialogs, but a later initFromFactory
 * overwrites all five again.
 */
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
    public MainDialog mainDialog = null;
    public LoaderDialog loaderDialog = null;
    public TipsDialog tipsDialog = null;
    public ExceptionDialog exceptionDialog = null;
    public DialogHolder dialogHolder = null;
    /** Set from the package info: the tips dialog offers "remind me later" when true. */
    public boolean remindLater = false;
    /**
     * Source of the dialogs that initFromFactory pulls. While it is null, the dialog fields keep
     * whatever was set directly.
     */
    public DialogFactory factory = null;

    /**
     * With no factory set, nothing changes, so a missing setFactory leaves every dialog null and
     * every show call a no-op.
     */
    public void initFromFactory() {
        if (factory != null) {
            mainDialog = factory.getMainDialog();
            tipsDialog = factory.getTipsDialog();
            loaderDialog = factory.getLoaderDialog();
            exceptionDialog = factory.getExceptionDialog();
            dialogHolder = factory.getDialogHolder();
        }
    }

    /**
     * The main dialog is cancelled, the loader is closed with dismissQuietly and the others are
     * dismissed. The fields keep their references afterwards.
     */
    public void release() {
        if (mainDialog != null) mainDialog.cancel();
        if (tipsDialog != null) tipsDialog.dismiss();
        if (loaderDialog != null) loaderDialog.dismissQuietly();
        if (exceptionDialog != null) exceptionDialog.dismiss();
        if (dialogHolder != null) dialogHolder.dismissAlert();
    }

    /**
     * Does nothing when no exception dialog has been set.
     */
    public void showMessage(String text, boolean show) {
        if (exceptionDialog != null) exceptionDialog.showMessage(text, show);
    }

    /**
     * The isShowing check keeps a second request from showing a dialog that is already visible.
     */
    public void showMainDialogIfIdle() {
        if (mainDialog != null && !mainDialog.isShowing()) {
            mainDialog.showOnUi();
        }
    }

    public void showDialogHolderIfIdle() {
        if (dialogHolder != null && !dialogHolder.isShowing()) {
            dialogHolder.showAll();
        }
    }

    /**
     * The package is set before show so the dialog displays it. If the tips dialog is already
     * showing, this package and listener are not applied.
     */
    public void showDialog(ItvPackage itvPackage, TipsDialog.TipsListener listener) {
        if (tipsDialog != null && !tipsDialog.isShowing()) {
            tipsDialog.setPackage(itvPackage);
            tipsDialog.show(listener);
        }
    }

    public void setFactory(DialogFactory factory) {
        this.factory = factory;
    }

    public DialogFactory getFactory() {
        return factory;
    }

    public ExceptionDialog getExceptionDialog() {
        return exceptionDialog;
    }

    public LoaderDialog getLoaderDialog() {
        return loaderDialog;
    }

    public MainDialog getMainDialog() {
        return mainDialog;
    }

    public DialogHolder getDialogHolder() {
        return dialogHolder;
    }

    public TipsDialog getTipsDialog() {
        return tipsDialog;
    }

    public boolean isRemindLater() {
        return remindLater;
    }

    public void setExceptionDialog(ExceptionDialog exceptionDialog) {
        this.exceptionDialog = exceptionDialog;
    }

    public void setLoaderDialog(LoaderDialog loaderDialog) {
        this.loaderDialog = loaderDialog;
    }

    public void setMainDialog(MainDialog mainDialog) {
        this.mainDialog = mainDialog;
    }

    public void setRemindLater(boolean remindLater) {
        this.remindLater = remindLater;
    }

    public void setDialogHolder(DialogHolder dialogHolder) {
        this.dialogHolder = dialogHolder;
    }

    public void setTipsDialog(TipsDialog tipsDialog) {
        this.tipsDialog = tipsDialog;
    }
}
