package util;

import android.util.Log;

import java.io.Closeable;
import java.io.IOException;
import java.net.HttpURLConnection;

/**
 * Quiet closing of streams, files and connections in finally blocks.
 */
public class StreamUtils {

    /**
     * Closes each Closeable and disconnects each HttpURLConnection; nulls are skipped. A failure
     * is logged under the tag and the rest are still closed.
     */
    public static void closeAllWithTag(String tag, Object... objects) {
        if (objects == null) {
            return;
        }
        for (Object object : objects) {
            if (object instanceof Closeable) {
                closeWithTag(tag, (Closeable) object);
            } else if (object instanceof HttpURLConnection) {
                ((HttpURLConnection) object).disconnect();
            }
        }
    }

    /**
     * Closes each one; nulls are skipped and failures printed.
     */
    public static void closeAll(Closeable... closeables) {
        if (closeables == null) {
            return;
        }
        for (Closeable closeable : closeables) {
            if (closeable != null) {
                try {
                    closeable.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Closes it if not null; a failure is logged under the tag.
     */
    public static void closeWithTag(String tag, Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (IOException e) {
            Log.w(tag, "close failed: " + e.getMessage());
        }
    }
}
