package app.proxy;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Wall-clock time for the play proxy, in milliseconds.
 */
public class Clock {

    public static long now() {
        return System.currentTimeMillis();
    }

    /**
     * Formats the date with the given pattern, e.g. "yyyyMMddHHmmss".
     */
    public static String formatDate(Date date, String pattern) {
        return new SimpleDateFormat(pattern, Locale.US).format(date);
    }
}
