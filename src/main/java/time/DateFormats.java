package time;

import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * 统一管理常用的 SimpleDateFormat。
 * 每次调用返回一个新的实例。
 */
public class DateFormats {

    // ==================== 仅时间部分 ====================

    /** HH:mm  例如 "09:05" */
    public static SimpleDateFormat hourMinute() {
        // Each factory returns a new instance because SimpleDateFormat holds mutable parsing state
        // and is not thread-safe. Locale.ENGLISH keeps digits and names the same whatever the
        // device language is.
        return new SimpleDateFormat("HH:mm", Locale.ENGLISH);
    }

    /** HH:mm  节目单开始时间，例如 "09:05" */
    public static SimpleDateFormat dateFormat() {
        return new SimpleDateFormat("HH:mm", Locale.ENGLISH);
    }

    /** HH:mm:ss  例如 "09:05:30" */
    public static SimpleDateFormat hourMinuteSecond() {
        return new SimpleDateFormat("HH:mm:ss", Locale.ENGLISH);
    }

    /** HH:mm:ss a  例如 "09:05:30 AM"（跟随系统语言） */
    public static SimpleDateFormat hourMinuteSecondAmPm() {
        // The AM/PM marker text follows the device's default locale, so the output varies between
        // devices. HH is still 0-23.
        return new SimpleDateFormat("HH:mm:ss a", Locale.getDefault());
    }

    /** HHmmss  例如 "090530" */
    public static SimpleDateFormat compactTime() {
        return new SimpleDateFormat("HHmmss", Locale.ENGLISH);
    }

    // ==================== 仅日期部分 ====================

    /** MMMM  月份全名，例如 "May" */
    public static SimpleDateFormat monthName() {
        // The month name is English only because the locale is pinned, e.g. "May" on every device.
        return new SimpleDateFormat("MMMM", Locale.ENGLISH);
    }

    /** EEEE  星期全名，例如 "Saturday"（跟随系统语言） */
    public static SimpleDateFormat weekdayFormat() {
        // Follows the default locale like dateWithWeekday, so the name is in the device language.
        return new SimpleDateFormat("EEEE", Locale.getDefault());
    }

    /** yyyy/MM/dd  例如 "2023/05/20" */
    public static SimpleDateFormat slashDate() {
        return new SimpleDateFormat("yyyy/MM/dd", Locale.ENGLISH);
    }

    /** MM.dd  例如 "05.20" */
    public static SimpleDateFormat monthDay() {
        return new SimpleDateFormat("MM.dd", Locale.ENGLISH);
    }

    /** MM.dd HH:mm  例如 "05.20 09:05" */
    public static SimpleDateFormat monthDayTime() {
        return new SimpleDateFormat("MM.dd HH:mm", Locale.ENGLISH);
    }

    /** Z  时区偏移，例如 "+0800" */
    public static SimpleDateFormat zoneOffset() {
        // Prints the offset of the default time zone with no colon, e.g. "+0800" or "-0500".
        return new SimpleDateFormat("Z", Locale.ENGLISH);
    }

    /** mm:ss  例如 "05:30" */
    public static SimpleDateFormat minuteSecond() {
        return new SimpleDateFormat("mm:ss", Locale.ENGLISH);
    }

    // ==================== 完整的日期时间 ====================

    /** yyyyMMddHHmmss  例如 "20230520090530" */
    public static SimpleDateFormat compactDateTime() {
        return new SimpleDateFormat("yyyyMMddHHmmss", Locale.ENGLISH);
    }

    /** yyyyMMdd  例如 "20230520" */
    public static SimpleDateFormat compactDate() {
        return new SimpleDateFormat("yyyyMMdd", Locale.ENGLISH);
    }

    /** yyyyMMdd  按天的键，例如 "20230520" */
    public static SimpleDateFormat dayFormat() {
        // The schedule request and its store key a day by this 8-character text and parse it
        // back, so it must stay yyyyMMdd.
        return new SimpleDateFormat("yyyyMMdd", Locale.ENGLISH);
    }

    /** yyyy-MM-dd  例如 "2023-05-20" */
    public static SimpleDateFormat isoDate() {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
    }

    /** yyyy.MM.dd EEEE  例如 "2023.05.20 Saturday" */
    public static SimpleDateFormat dateWithWeekday() {
        // The weekday name follows the default locale, so text formatted here may not parse back
        // under a different locale.
        return new SimpleDateFormat("yyyy.MM.dd EEEE", Locale.getDefault());
    }

    /** yyyy.MM.dd EEEE HH:mm  例如 "2023.05.20 Saturday 09:05" */
    public static SimpleDateFormat dateWithWeekdayTime() {
        return new SimpleDateFormat("yyyy.MM.dd EEEE HH:mm", Locale.getDefault());
    }

    /** yyyy-MM-dd HH:mm:ss  例如 "2023-05-20 09:05:30" */
    public static SimpleDateFormat dateTime() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
    }

    /** yyyy-MM-dd HH:mm:ss.SSS  例如 "2023-05-20 09:05:30.123" */
    public static SimpleDateFormat dateTimeMillis() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.ENGLISH);
    }

    /** yyyy_MM_dd  例如 "2023_05_20" */
    public static SimpleDateFormat underscoreDate() {
        return new SimpleDateFormat("yyyy_MM_dd", Locale.ENGLISH);
    }
}
