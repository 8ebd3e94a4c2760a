/*
 * Groups an optional alert dialog and an optional progress dialog so they can be shown, dismissed
 * or checked as a pair; each method skips whichever of the two is null. Showing also registers the
 * holder as the cancel listener of each dialog, and its handler does nothing.
 */
package update.dialog;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;

public class DialogHolder implements DialogInterface.OnCancelListener {
    public AlertDialog alertDialog = null;
    public ProgressDialog progressDialog = null;

    public void dismissAll() {
        if (this.alertDialog != null) {
            this.alertDialog.dismiss();
        }
        if (this.progressDialog != null) {
            this.progressDialog.dismiss();
        }
    }

    public void showAll() {
        if (this.alertDialog != null) {
            this.alertDialog.show();
            // The cancel listener is attached after show, each time showAll runs.
            this.alertDialog.setOnCancelListener(this);
        }
        if (this.progressDialog != null) {
            this.progressDialog.show();
            this.progressDialog.setOnCancelListener(this);
        }
    }

    public void dismissAlert() {
        if (this.alertDialog != null) {
            this.alertDialog.dismiss();
        }
    }

    /**
     * Passing null keeps the stored dialog instead of clearing it.
     */
    public void setAlertDialog(AlertDialog dialog) {
        if (dialog == null) {
            dialog = this.alertDialog;
        }
        this.alertDialog = dialog;
    }

    /**
     * Passing null keeps the stored dialog instead of clearing it.
     */
    public void setProgressDialog(ProgressDialog dialog) {
        if (dialog == null) {
            dialog = this.progressDialog;
        }
        this.progressDialog = dialog;
    }

    /**
     * True when either dialog is showing; false when both are null or neither is showing.
     */
    public boolean isShowing() {
        boolean alertShow;
        boolean progressShow;
        if (this.alertDialog == null) {
            alertShow = false;
        } else {
            alertShow = this.alertDialog.isShowing();
        }
        if (this.progressDialog == null) {
            progressShow = false;
        } else {
            progressShow = this.progressDialog.isShowing();
        }
        if (alertShow || progressShow) {
            return true;
        }
        return false;
    }

    /**
     * Cancelling a dialog triggers no further action here.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
    }
}
