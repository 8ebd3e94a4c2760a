package scan;

import android.app.Activity;

/**
 * Codes of the QR scan screen (zxing CaptureActivity): the request code to start it with, and
 * the result code it returns with the scanned text in the extra "result".
 */
public final class ScanCodes {

    private ScanCodes() {
    }

    public static final class Request {

        private Request() {
        }

        public static final int REQUEST_CODE = 1001;
        public static final int RESULT_CODE = Activity.RESULT_OK;
    }
}
