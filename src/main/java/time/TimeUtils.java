/*
 * Static helpers that format durations and clock strings, parse HH:mm text to seconds, and test
 * the local clock against minute and half-hour points. currentSeconds reads the server clock
 * through ServerClock and DateFormats. The others use the local clock or only their arguments.
 */
package time;

import android.text.TextUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class TimeUtils {

    /**
     * Shared instance in the default locale; currentTimestamp formats through it.
     */
    public static SimpleDateFormat timestampFormat = new SimpleDateFormat("yyyyMMddHHmm");

    /**
     * Splits milliseconds into hours, minutes and seconds, zero-padded; hours are not wrapped. For
     * example, 3,723,000 gives 01:03:03.
     */
    public static String formatMillis(int ms) {
        int hours = ms / (60 * 60 * 1000);
        ms -= hours * 60 * 60 * 1000;
        int minutes = ms / (60 * 1000);
        ms -= minutes * 60 * 1000;
        int seconds = ms / 1000;
        if (seconds >= 60) {
            seconds %= 60;
        }
        if (minutes >= 60) {
            minutes %= 60;
        }
        String hourStr = hours < 10 ? "0" + hours : String.valueOf(hours);
        String minStr = minutes < 10 ? "0" + minutes : String.valueOf(minutes);
        String secStr = seconds < 10 ? "0" + seconds : String.valueOf(seconds);
        return hourStr + ":" + minStr + ":" + secStr;
    }

    /**
     * Expects at least six characters in HHmmss form and drops a 00 hour: 003005 gives 30:05,
     * while 013005 gives 01:30:05.
     */
    public static String formatHhmmss(String str) {
        StringBuffer sb = new StringBuffer(str.substring(0, 2));
        if (!sb.toString().equals("00")) {
            sb.append(":");
        } else {
            sb = new StringBuffer();
        }
        sb.append(str.substring(2, 4)).append(":").append(str.substring(4, 6));
        return sb.toString();
    }

    /**
     * Uses the local clock, not ServerClock, and gives 0x followed by the 12 digits of
     * yyyyMMddHHmm.
     */
    public static String currentTimestamp() {
        Calendar c = Calendar.getInstance();
        String time = timestampFormat.format(c.getTime());
        return "0x" + time;
    }

    /**
     * Formats the server time as HH:mm and parses it back, so it returns whole minutes since
     * midnight in seconds; 09:05 gives 32,700.
     */
    public static int currentSeconds() {
        return parseHhmmToSeconds(DateFormats.hourMinute().format(ServerClock.getServerDate()));
    }

    /**
     * Same input as formatHhmmss, but the hour is always kept.
     */
    public static String formatTime(String str) {
        StringBuffer sb = new StringBuffer(str.substring(0, 2));
        sb.append(":").append(str.substring(2, 4)).append(":").append(str.substring(4, 6));
        return sb.toString();
    }

    /**
     * Formats an elapsed time (in milliseconds) to a human readable string: 1) sign 2) hours 3)
     * minutes 4) seconds
     */
    public static String formatElapsed(long millis) {
        // Get the sign
        String sign = millis < 0 ? "-" : "";
        // The sign comes from the original value, and the rest is computed on the absolute value.
        millis = Math.abs(millis);
        // Break up in to seconds, minutes, and hours
        millis += 500;
        long remainderSec = millis / 1000;
        long seconds = remainderSec % 60;
        long remainderMin = remainderSec / 60;
        long minutes = remainderMin % 60;
        long hours = remainderMin / 60;
        return hours > 0 ? String
                .format(Locale.US, "%s%d:%02d:%02d", sign, hours, minutes, seconds)
                : String.format(Locale.US, "%s%02d:%02d", sign, minutes, seconds);
    }

    /**
     * Minutes are not capped at 60, so 3,723,000 ms gives 62:03.
     */
    public static String formatMinSec(int ms) {
        int totalSeconds = ms / 1000;
        int minutes = totalSeconds / 60;
        int seconds = totalSeconds % 60;
        return String.format("%02d:%02d", minutes, seconds);
    }

    /**
     * Needs more than 12 characters and reads only the first 12, so a 14-digit yyyyMMddHHmmss
     * string gives yyyy-MM-dd HH:mm with the seconds dropped. Anything shorter or null returns
     * null.
     */
    public static String formatDateTime(String str) {
        if (str != null && str.length() > 12) {
            StringBuffer sb = new StringBuffer();
            sb.append(str.substring(0, 4)).append("-").append(str.substring(4, 6)).append("-")
                    .append(str.substring(6, 8)).append(" ").append(str.substring(8, 10))
                    .append(":").append(str.substring(10, 12));
            return sb.toString();
        } else {
            return null;
        }
    }

    /**
     * Example: 3,725 gives minute 62 and hour 1; the minute is then wrapped to 2, giving 01:02:05.
     */
    public static String formatSecondsHms(int secondsNow) {
        int minute = secondsNow / 60;
        int hour = minute / 60;

        if (hour > 0) {
            minute %= 60;
        }
        secondsNow %= 60;

        return String.format("%02d:%02d:%02d", hour, minute, secondsNow);
    }

    /*
     * 根据时长（秒）转换：useDynamicFormat 为 true 时，小于一个小时为 mm:ss，否则为 hh:mm:ss；
     * 为 false 时始终为 hh:mm:ss
     */
    public static String formatDuration(int seconds, boolean useDynamicFormat) {
        // With the dynamic format, 3,599 gives 59:59 and 3,600 gives 01:00:00.
        if (useDynamicFormat) {
            // 动态格式化：根据时长选择显示格式
            if (seconds >= 3600) {
                // 大于等于1小时：显示 hh:mm:ss
                int minutes = seconds / 60;
                int hours = minutes / 60;
                int remainingMinutes = minutes % 60;
                int remainingSeconds = seconds % 60;
                return String.format(Locale.ENGLISH, "%02d:%02d:%02d",
                        hours, remainingMinutes, remainingSeconds
                );
            } else {
                // 小于1小时：显示 mm:ss
                int minutes = seconds / 60;
                int remainingSeconds = seconds % 60;
                return String.format(Locale.ENGLISH, "%02d:%02d", minutes, remainingSeconds
                );
            }
        } else {
            // 强制完整格式：始终显示 hh:mm:ss
            int minutes = seconds / 60;
            int hours = minutes / 60;
            int remainingMinutes = minutes % 60;
            int remainingSeconds = seconds % 60;
            return String.format(Locale.ENGLISH, "%02d:%02d:%02d", hours, remainingMinutes, remainingSeconds);
        }
    }

    /**
     * Hours are discarded: 3,723,000 ms gives "02:03".
     */
    public static String formatMsToMinSec(int ms) {
        int hours = ms / (60 * 60 * 1000);
        ms -= hours * 60 * 60 * 1000;
        int minutes = ms / (60 * 1000);
        ms -= minutes * 60 * 1000;
        int seconds = ms / 1000;
        if (seconds >= 60) {
            seconds = seconds % 60;
        }
        if (minutes >= 60) {
            minutes = minutes % 60;
        }
        String minStr = minutes < 10 ? "0" + minutes : String.valueOf(minutes);
        String secStr = seconds < 10 ? "0" + seconds : String.valueOf(seconds);
        return minStr + ":" + secStr;
    }

    /**
     * Reads H:mm or HH:mm: a 4-character input is zero-padded, the hour comes from the first two
     * characters and the minutes from index 3 on. For example, 9:05 becomes 09:05 and then 32,700.
     * A null returns 0, and non-digits make Integer.valueOf throw NumberFormatException.
     */
    public static int parseHhmmToSeconds(String time) {
        int totalSeconds = 0;
        if (time == null) {
            return totalSeconds;
        }

        if (time.length() == 4) {
            time = "0" + time;
        }

        String subHour = time.substring(0, 2);

        int hour = 0;
        if (subHour != null) {
            hour = Integer.valueOf(subHour);
        }

        String subMin = time.substring(3, time.length());

        int min = 0;
        if (subMin != null) {
            min = Integer.valueOf(subMin);
        }

        totalSeconds = hour * 3600 + min * 60;
        return totalSeconds;
    }

    /**
     * True in the second half of the current local minute, at second 30 or later.
     */
    public static boolean isHalfMinute() {
        Calendar c = Calendar.getInstance();
        c.setTime(new Date());
        return c.get(Calendar.SECOND) >= 30;
    }

    /**
     * True only at exactly :00:00 or :30:00 on the local clock, to the second.
     */
    public static boolean isOnHalfHourBoundary() {
        Calendar c = Calendar.getInstance();
        c.setTime(new Date());
        int minute = c.get(Calendar.MINUTE);
        int second = c.get(Calendar.SECOND);
        if (!(minute == 0 && second == 0) && !(minute == 30 && second == 0)) {
            return false;
        }
        return true;
    }

    /**
     * Rounds seconds up to whole minutes with a minimum of 1: 0 gives 1, 61 gives 2 and 120 gives
     * 2. The literal text null or an empty string gives 0.
     */
    public static int toMinutesCeil(String str) {
        if ("null".equals(str)) return 0;

        if (!TextUtils.isEmpty(str)) {
            int seconds = Integer.valueOf(str);
            int minutes = 1;
            if (seconds >= 60) {
                minutes = (seconds + 59) / 60;
            }
            return minutes;
        } else {
            return 0;
        }
    }

    public static String formatHmsDefault(int seconds) {
        return formatDuration(seconds, false);
    }

    public static int millisToSeconds(int ms) {
        return ms / 1000;
    }

    /**
     * ms must be non-null because it is unboxed; the division truncates before the int cast.
     */
    public static int longMillisToSeconds(Long ms) {
        return (int) (ms / 1000);
    }
}
