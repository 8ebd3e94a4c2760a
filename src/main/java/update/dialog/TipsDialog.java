package update.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;

import cn.drarito.update.core.api.bean.ItvPackage;

import config2.AppState;

import upgrade.UpgradeLog;

import util.StringUtils;

/**
 * Upgrade notice: the current and the new version with the package's notes. Positive starts the
 * upgrade, negative puts it off; the negative button reads "Later" when the upgrade manager's
 * flag (set from the package info) allows a later reminder, else "Cancel".
 */
public class TipsDialog implements DialogInterface.OnClickListener {

    /** What the user chose. */
    public interface TipsListener {
        void onPositive();

        void onNegative();
    }

    public Context mContext = null;
    public Handler mHandler = null;
    public AlertDialog mDialog = null;
    public ItvPackage mPackage = null;
    public TipsListener mListener = null;

    public TipsDialog(Context context, Handler handler) {
        this.mContext = context;
        this.mHandler = handler;
    }

    /**
     * Passing null keeps the current dialog.
     */
    public void setDialog(AlertDialog dialog) {
        if (dialog == null) {
            dialog = this.mDialog;
        }
        this.mDialog = dialog;
    }

    public void setPackage(ItvPackage itvPackage) {
        this.mPackage = itvPackage;
    }

    /**
     * Fills in the package set by setPackage and shows the dialog on the handler's thread. Throws
     * unless setDialog was called first.
     */
    public void show(TipsListener listener) {
        if (this.mDialog == null) {
            UpgradeLog.error("cn.drarito.update.TipsView", "AlertDialog Is Null");
            throw new RuntimeException("TipsView AlertDialog Must Be Set First!");
        }
        this.mListener = listener;
        final String message = AppState.upgradeChecker.buildUpgradeMessage(mContext, mPackage);
        final String negativeKey = AppState.dialogManager.isRemindLater() ? "button_later_tips" : "button_negative_tips";
        this.mHandler.post(new Runnable() {
            @Override
            public void run() {
                mDialog.setMessage(message);
                mDialog.setButton(DialogInterface.BUTTON_POSITIVE, StringUtils.translateByLocale(mContext, "button_positive_tips"), TipsDialog.this);
                mDialog.setButton(DialogInterface.BUTTON_NEGATIVE, StringUtils.translateByLocale(mContext, negativeKey), TipsDialog.this);
                if (!mDialog.isShowing()) {
                    mDialog.show();
                }
            }
        });
    }

    public boolean isShowing() {
        if (this.mDialog == null) {
            return false;
        }
        return this.mDialog.isShowing();
    }

    public void dismiss() {
        if (this.mDialog != null) {
            this.mDialog.dismiss();
        }
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (this.mListener == null) {
            return;
        }
        switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
                this.mListener.onPositive();
                break;
            case DialogInterface.BUTTON_NEGATIVE:
                this.mListener.onNegative();
                break;
        }
    }
}
