package update.factory;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.view.WindowManager;
import android.widget.ProgressBar;

import update.dialog.DialogHolder;
import update.dialog.ExceptionDialog;
import update.dialog.LoaderDialog;
import update.dialog.MainDialog;
import update.dialog.TipsDialog;

import util.StringUtils;

/**
 * Builds the upgrade dialogs with their texts in the context's language. They are system alerts,
 * since the upgrade service shows them without an activity. Each call builds a new dialog.
 */
public class DialogFactory {
    public Context mContext = null;
    public Handler mHandler = null;

    /**
     * @param handler handler of the main thread; the dialogs are shown through it
     */
    public DialogFactory(Context context, Handler handler) {
        this.mContext = context;
        this.mHandler = handler;
    }

    /** Choice between the local (offline) and the online upgrade. */
    public MainDialog getMainDialog() {
        MainDialog dialog = new MainDialog(mContext, mHandler);
        dialog.setDialog(createAlert("title_main", "content_main"));
        dialog.setButtons(text("button_positive_main"), text("button_neutral_main"), text("button_negative_main"));
        return dialog;
    }

    /** Notice of a new package; its buttons are set when it is shown. */
    public TipsDialog getTipsDialog() {
        TipsDialog dialog = new TipsDialog(mContext, mHandler);
        dialog.setDialog(createAlert("title_tips", null));
        return dialog;
    }

    /** Download or decryption progress, with a progress bar. */
    public LoaderDialog getLoaderDialog() {
        LoaderDialog dialog = new LoaderDialog(mHandler);
        AlertDialog alert = createAlert("title_download", "content_download");
        ProgressBar progressBar = new ProgressBar(mContext, null, android.R.attr.progressBarStyleHorizontal);
        alert.setView(progressBar);
        dialog.setDialog(alert);
        dialog.setProgressBar(progressBar);
        dialog.setButtons(text("button_background_download"), text("button_cancel_download"));
        return dialog;
    }

    /** Error message box. */
    public ExceptionDialog getExceptionDialog() {
        ExceptionDialog dialog = new ExceptionDialog(mContext);
        dialog.setDialog(createAlert("title_tips", null));
        dialog.setPositiveButton(text("button_positive_tips"));
        return dialog;
    }

    /** "Acquiring update information" box shown while the package info is requested. */
    public DialogHolder getDialogHolder() {
        DialogHolder holder = new DialogHolder();
        ProgressDialog progress = new ProgressDialog(mContext);
        progress.setTitle(text("title_request"));
        progress.setMessage(text("content_request"));
        progress.setIndeterminate(true);
        progress.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
        holder.setProgressDialog(progress);
        return holder;
    }

    public final AlertDialog createAlert(String titleKey, String messageKey) {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle(text(titleKey));
        if (messageKey != null) {
            builder.setMessage(text(messageKey));
        }
        AlertDialog dialog = builder.create();
        dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
        return dialog;
    }

    public final String text(String key) {
        return StringUtils.translateByLocale(mContext, key);
    }
}
