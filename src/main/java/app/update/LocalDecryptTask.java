/*
 * Decrypts a locally found encrypted update package on a background thread while a non-cancellable
 * system alert dialog shows byte progress. The constructor builds the dialog. onPreExecute puts
 * the source path into its message, sizes the progress bar to the source length and shows it.
 * doInBackground streams the DES-decrypted bytes into stb_update.cache beside the source, and
 * onPostExecute dismisses the dialog and reports through the callback. The dialog button sets the
 * shared cancelled flag, which the copy loop checks, and reports the failure directly.
 */
package app.update;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.WindowManager;
import android.widget.ProgressBar;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;

import upgrade.UpgradeLog;
import app.proxy.CryptoUtils;
import util.StreamUtils;
import util.StringUtils;

public class LocalDecryptTask extends AsyncTask<String, Integer, String> {

    public static final String TAG = "itvUpgrade";

    public File sourceFile = null;
    public File decryptedFile = null;
    public boolean cancelled = false;
    public Callback callback = null;

    public AlertDialog dialog = null;
    public Context context = null;
    public ProgressBar progressBar = null;

    /**
     * context must be set before createDialog, which reads it; cancelListener is already assigned
     * because field initializers run before the constructor body.
     */
    public LocalDecryptTask(Context context, File file, Callback callback) {
        super();
        this.context = context;
        this.callback = callback;
        sourceFile = file;
        dialog = createDialog();
    }

    public interface Callback {
        void onDecrypted(File decryptedFile);

        void onFailed(String msg);
    }

    public final AlertDialog createDialog() {
        final LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        String title = StringUtils.systemTranslation(context,"title_decrypt_offline");
        String message = StringUtils.systemTranslation(context,"content_encrypt_package_find");
        String waitInfo=StringUtils.systemTranslation(context,"please_wait");
        String quitInfo=StringUtils.systemTranslation(context,"button_negative_tips");

        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        builder.setTitle(title);
        builder.setMessage(message + "," + waitInfo);
        builder.setPositiveButton(quitInfo, cancelListener);
        builder.setCancelable(false);
        progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
        builder.setView(progressBar);

        AlertDialog dialog = builder.create();
        // TYPE_SYSTEM_ALERT lets the dialog appear above other windows even when context is not an
        // activity.
        dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);

        return dialog;
    }

    public DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            // cancel(true) keeps onPostExecute from running, so this listener reports the failure
            // itself, with an empty message.
            LocalDecryptTask.this.cancel(true);
            LocalDecryptTask.this.cancelled = true;
            callback.onFailed("");
        }
    };


    @Override
    public String doInBackground(String... params) {
        String decryptFailReason = null;
        // Example: a source at /sdcard/ota/pkg.bin gives /sdcard/ota/stb_update.cache as the
        // output path.
        String decryptedFilePath=sourceFile.getParentFile().getAbsolutePath() + File.separator + "stb_update.cache";
        decryptedFile = new File(decryptedFilePath);
        decryptedFile.delete();//删除上一次的解密垃圾文件

        FileInputStream inputStream = null;
        FileOutputStream outputStream = null;
        CipherInputStream cipherInputStream = null;

        try {
            byte[] buffer = new byte[512000];
            inputStream = new FileInputStream(sourceFile);
            outputStream = new FileOutputStream(decryptedFile);

            Cipher cipher = CryptoUtils.createDesCipher(Cipher.DECRYPT_MODE, CryptoUtils.DES_KEY);
            cipherInputStream = new CipherInputStream(inputStream, cipher);

            UpgradeLog.info(TAG,"offline decrypt start");

            int length = 0;
            int currentProgress = 0;
            // Reads up to 512000 decrypted bytes per pass until the stream ends; progress counts
            // decrypted bytes against the source length set as the bar maximum.
            while ((length = cipherInputStream.read(buffer)) > 0) {
                // A cancel from the dialog stops the copy and leaves a partial output file; the
                // method then still returns null.
                if (cancelled) {
                    break;
                }
                currentProgress += length;
                progressBar.setProgress(currentProgress);
                outputStream.write(buffer, 0, length);
                outputStream.flush();
            }

        } catch (FileNotFoundException e) {
            e.printStackTrace();
            UpgradeLog.warn(TAG,"Local Encrypt File Decrypt Fail! Reason : FileNotFoundException");
            // On failure the result is the output file's path; any non-empty result makes
            // onPostExecute call onFailed with it.
            if (decryptedFile != null) {
                decryptFailReason = decryptedFile.getAbsolutePath();
            }
        } catch (IOException e) {
            e.printStackTrace();
            UpgradeLog.warn(TAG,"Local Encrypt File Decrypt Fail! Reason : IOException");
            if (decryptedFile != null) {
                decryptFailReason = decryptedFile.getAbsolutePath();
            }
        } finally {
            StreamUtils.closeAllWithTag(TAG, inputStream, outputStream, cipherInputStream);
        }

        return decryptFailReason;
    }

    @Override
    public void onPostExecute(String result) {
        super.onPostExecute(result);

        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }

        if (callback != null) {
            // A null or empty result means the copy loop ended without an exception.
            if (TextUtils.isEmpty(result)) {
                callback.onDecrypted(decryptedFile);
            } else {
                callback.onFailed(result);
            }
        }
    }

    @Override
    public void onPreExecute() {
        super.onPreExecute();

        // Without a readable and writable source, the message and progress maximum keep their
        // defaults, but the dialog is still shown and doInBackground still tries the file.
        if (sourceFile != null && sourceFile.exists()
                && sourceFile.canRead() && sourceFile.canWrite()) {
            long sourceLength = sourceFile.length();

            String sourcePath = sourceFile.getAbsolutePath();
            String message = StringUtils.systemTranslation(context,"content_encrypt_package_find");
            String waitInfo =StringUtils.systemTranslation(context,"please_wait");
            dialog.setMessage(message + "\n" + sourcePath + "\n" + waitInfo);
            progressBar.setMax((int) sourceLength);
        }

        dialog.show();
    }

}
