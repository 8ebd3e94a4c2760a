/*
 * Shows a system-level alert that counts down before a recovery upgrade, working with a countdown
 * handler. The constructor loads localized texts and builds the dialog, whose message is the start
 * text, the seconds, the end text and the notice joined together. updateCountdown refreshes the
 * button label and message for a given number of seconds. The D-pad direction keys stop the
 * countdown and restore the plain notice, while the centre key stops it and marks confirmation, so
 * the following key-up sends message 6 to the handler. Button clicks themselves do nothing.
 */
package update.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;

import app.upgrade.RecoveryUpgrader;

import config2.AppState;

import upgrade.UpgradeLog;

import util.StringUtils;

public class RecoveryDialog implements DialogInterface.OnClickListener, DialogInterface.OnKeyListener {
    public RecoveryUpgrader.CountdownHandler mHandler = null;
    /**
     * Set by the D-pad centre key and never cleared afterwards.
     */
    public boolean mClickOk = false;
    public AlertDialog mDialog = null;
    /**
     * Set by dismiss; once true, key-ups no longer send the confirmation message.
     */
    public boolean mHasExit = false;
    public String mStartMessage = null;
    public String mEndMessage = null;
    public String mOriginMessage = null;
    public String mOkString = null;

    public RecoveryDialog(Context context, RecoveryUpgrader.CountdownHandler handler) {
        this.mHandler = handler;
        // All texts are loaded before createDialog, which reads them to build the button and the
        // first message.
        this.mOkString = StringUtils.translateByLocale(context, "button_positive_recovery");
        this.mStartMessage = StringUtils.translateByLocale(context, "content_recovery_start");
        this.mEndMessage = StringUtils.translateByLocale(context, "content_recovery_end");
        this.mOriginMessage = StringUtils.translateByLocale(context, "content_notice_recovery");
        this.mDialog = createDialog(context);
    }

    /**
     * The starting seconds come from AppState.Settings2.recoveryCountdown; with 10 seconds and
     * texts S, E and N, the message reads S10EN.
     */
    public final AlertDialog createDialog(Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context, AlertDialog.THEME_DEVICE_DEFAULT_DARK);
        builder.setTitle(StringUtils.translateByLocale(context, "title_recovery"));
        builder.setPositiveButton(this.mOkString, this);
        String second = String.valueOf(AppState.Settings2.recoveryCountdown);
        builder.setMessage(this.mStartMessage + second + this.mEndMessage + this.mOriginMessage);
        builder.setOnKeyListener(this);
        AlertDialog dialog = builder.create();
        // The window type is set before the dialog is first shown, so it appears as a system alert
        // window rather than inside an activity.
        dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
        return dialog;
    }

    /**
     * mHasExit is set even when no dialog exists, which stops any later confirmation message.
     */
    public void dismiss() {
        if (this.mDialog != null) {
            this.mDialog.dismiss();
        }
        this.mHasExit = true;
    }

    /**
     * With 5 seconds, the button reads the OK text followed by "(5)" and the message embeds 5
     * between the start and end texts.
     */
    public void updateCountdown(int seconds) {
        showButton(DialogInterface.BUTTON_POSITIVE, this.mOkString + "(" + String.valueOf(seconds) + ")");
        this.mDialog.setMessage(this.mStartMessage + String.valueOf(seconds) + this.mEndMessage + this.mOriginMessage);
    }

    public void showButton(int which, String label) {
        // getButton returns null until the dialog has been shown, so only the stored label is
        // changed in that case.
        Button button = this.mDialog.getButton(which);
        if (button != null) {
            button.setText(label);
            button.setVisibility(View.VISIBLE);
        }
        // Re-binding the label with this object as listener makes it stick if the button is
        // created later; the neutral button gets only the visible text update.
        switch (which) {
            case DialogInterface.BUTTON_NEGATIVE:
                this.mDialog.setButton(which, label, this);
                break;
            case DialogInterface.BUTTON_POSITIVE:
                this.mDialog.setButton(which, label, this);
                break;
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

    /**
     * Clicks are ignored; confirmation travels through onKey to the handler instead.
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
    }

    public void setPositiveButton(String positiveText) {
        if (this.mDialog == null) {
            UpgradeLog.error("cn.drarito.update.CountView", "AlertDialog Is Null");
            throw new RuntimeException("CountView AlertDialog Must Be Set First!");
        }
        this.mDialog.setButton(DialogInterface.BUTTON_POSITIVE, positiveText, this);
    }

    public void setTitle(String title) {
        if (this.mDialog != null) {
            this.mDialog.setTitle(title);
        }
    }

    public void show() {
        if (this.mDialog != null) {
            this.mDialog.show();
        }
    }

    @Override
    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        // The D-pad directions restore the plain message and label.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            switch (event.getKeyCode()) {
                case KeyEvent.KEYCODE_DPAD_UP:
                case KeyEvent.KEYCODE_DPAD_DOWN:
                case KeyEvent.KEYCODE_DPAD_LEFT:
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    showButton(DialogInterface.BUTTON_POSITIVE, this.mOkString);
                    this.mDialog.setMessage(this.mOriginMessage);
                    this.mHandler.cancelCountdown();
                    break;
                // D-pad centre only marks confirmation; the message is sent on key up.
                case KeyEvent.KEYCODE_DPAD_CENTER:
                    this.mClickOk = true;
                    // Valid only once the dialog is shown, since getButton returns null before
                    // then.
                    Button btnYes = this.mDialog.getButton(DialogInterface.BUTTON_POSITIVE);
                    btnYes.setSelected(true);
                    btnYes.setFocusable(true);
                    btnYes.setClickable(true);
                    btnYes.requestFocus();
                    this.mHandler.cancelCountdown();
                    break;
                // Other keys are consumed on key down with no effect.
                default:
                    return true;
            }
            return true;
        }
        // Because mClickOk stays set, every key-up after confirmation sends message 6 again until
        // dismiss sets mHasExit.
        if (event.getAction() == KeyEvent.ACTION_UP && !this.mHasExit && this.mClickOk) {
            Message message = this.mHandler.obtainMessage(6);
            this.mHandler.sendMessage(message);
        }
        // Returning true consumes every key, Back included, so keys never close the dialog by
        // themselves.
        return true;
    }
}
