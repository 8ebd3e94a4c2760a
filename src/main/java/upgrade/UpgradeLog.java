package upgrade;

import android.text.TextUtils;
import android.util.Log;

/**
 * 升级相关的日志输出
 */
public class UpgradeLog {

    /**
     * The message goes on the first line and the stack trace starts on the second.
     */
    public static final String MESSAGE_FORMAT = "%1$s\n%2$s";


    public static void logException(Throwable t) {
        // With no tag and no message, the throwable's own message becomes the text.
        log(Log.ERROR, t, null, null);
    }

    public static void log(int priority, Throwable t, String tag, String msg, Object... formatArgs) {
        // Without arguments, msg is logged as written, so a literal % needs no escaping. With
        // arguments, msg must not be null.
        if (formatArgs.length > 0) {
            msg = String.format(msg, formatArgs);
        }
        if (t != null) {
            // A message passed by the caller takes precedence over the throwable's message.
            if (msg == null) {
                msg = t.getMessage();
            }
            // When t is set, the text is never empty because the format always adds a line break.
            // A null message prints as "null".
            msg = String.format(MESSAGE_FORMAT, msg, Log.getStackTraceString(t));
        }
        // Only calls without a throwable can be empty here; those are dropped rather than logged
        // blank.
        if(TextUtils.isEmpty(msg)){
            return;
        }
        Log.println(priority, tag, msg);
    }

    /**
     * Send a debug log message.
     *
     * @param tag  Used to identify the source of a log message. It usually identifies the class or
     *             activity where the log call occurs.
     * @param msg  The message you would like logged.
     * @param args Arguments referenced by the format specifiers in the format string. If there are
     *             more arguments than format specifiers, the extra arguments are ignored.
     */
    public static void debug(String tag, String msg, Object... args) {
        log(Log.DEBUG, null, tag, msg, args);
    }

    /**
     * Send an error log message.
     *
     * @param tag  Used to identify the source of a log message. It usually identifies the class or
     *             activity where the log call occurs.
     * @param msg  The message you would like logged.
     * @param args Arguments referenced by the format specifiers in the format string. If there are
     *             more arguments than format specifiers, the extra arguments are ignored.
     */
    public static void error(String tag, String msg, Object... args) {
        log(Log.ERROR, null, tag, msg, args);
    }

    /**
     * Send an error log message with the stack trace of a throwable.
     *
     * @param t    The throwable whose stack trace is appended to the message.
     * @param tag  Used to identify the source of a log message. It usually identifies the class or
     *             activity where the log call occurs.
     * @param msg  The message you would like logged.
     * @param args Arguments referenced by the format specifiers in the format string. If there are
     *             more arguments than format specifiers, the extra arguments are ignored.
     */
    public static void errorWithThrowable(Throwable t, String tag, String msg, Object... args) {
        log(Log.ERROR, t, tag, msg, args);
    }

    /**
     * Send an information log message.
     *
     * @param tag  Used to identify the source of a log message. It usually identifies the class or
     *             activity where the log call occurs.
     * @param msg  The message you would like logged.
     * @param args Arguments referenced by the format specifiers in the format string. If there are
     *             more arguments than format specifiers, the extra arguments are ignored.
     */
    public static void info(String tag, String msg, Object... args) {
        log(Log.INFO, null, tag, msg, args);
    }

    /**
     * Send a warn log message.
     *
     * @param tag  Used to identify the source of a log message. It usually identifies the class or
     *             activity where the log call occurs.
     * @param msg  The message you would like logged.
     * @param args Arguments referenced by the format specifiers in the format string. If there are
     *             more arguments than format specifiers, the extra arguments are ignored.
     */
    public static void warn(String tag, String msg, Object... args) {
        log(Log.WARN, null, tag, msg, args);
    }
}
