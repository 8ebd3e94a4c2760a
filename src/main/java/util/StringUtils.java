package util;

import android.content.Context;
import android.content.res.Resources;
import android.text.Html;

import app.update.text.EnUpgradeMessage;
import app.update.text.UpdateMessage;
import app.update.text.ZhUpgradeMessage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * String, number, URL and byte helpers shared by the whole app. Every method is static and
 * null-safe where its callers pass values that may be missing.
 */
public class StringUtils {

    private static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

    private StringUtils() {
    }

    /**
     * True for null or a zero-length text.
     */
    public static boolean isEmpty(CharSequence text) {
        return text == null || text.length() == 0;
    }

    /**
     * True for a null or empty map.
     */
    public static boolean isEmpty(Map<?, ?> map) {
        return map == null || map.isEmpty();
    }

    /**
     * True for a null or empty list.
     */
    public static boolean isEmpty(List<?> list) {
        return list == null || list.isEmpty();
    }

    /**
     * True for null, empty or whitespace-only text.
     */
    public static boolean isBlank(String text) {
        return text == null || text.trim().length() == 0;
    }

    /**
     * True for null or a zero-length string.
     */
    public static boolean isNullOrEmpty(String text) {
        return text == null || text.length() == 0;
    }

    /**
     * True for a null or empty list.
     */
    public static boolean isNullOrEmpty(List<?> list) {
        return list == null || list.isEmpty();
    }

    /**
     * True for a null or empty list.
     */
    public static boolean isEmptyList(List<?> list) {
        return list == null || list.isEmpty();
    }

    /**
     * True for null or zero-length text, such as the content of an EditText.
     */
    public static boolean isEmptyText(CharSequence text) {
        return text == null || text.length() == 0;
    }

    /**
     * Returns the text, or "" when it is null.
     */
    public static String nullToEmpty(String text) {
        return text == null ? "" : text;
    }

    /**
     * Null-safe equality: two nulls are equal, null and a string are not.
     */
    public static boolean isEqual(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    /**
     * Null-safe equality ignoring case: two nulls are equal, null and a string are not.
     */
    public static boolean equalsIgnoreCase(String a, String b) {
        return a == null ? b == null : a.equalsIgnoreCase(b);
    }

    /**
     * True when both lists hold equal strings in the same order; two nulls count as the same.
     */
    public static boolean isSameList(List<String> a, List<String> b) {
        if (a == null || b == null) {
            return a == b;
        }
        if (a.size() != b.size()) {
            return false;
        }
        for (int i = 0; i < a.size(); i++) {
            if (!isEqual(a.get(i), b.get(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Parses a decimal int, or returns 0 when the text is missing or not a number.
     */
    public static int toInt(String text) {
        return toInt(text, 0);
    }

    /**
     * Parses a decimal int (surrounding spaces ignored), or returns defaultValue when the text is
     * missing or not a number.
     */
    public static int toInt(String text, int defaultValue) {
        if (text == null) {
            return defaultValue;
        }
        try {
            return Integer.parseInt(text.trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    /**
     * Reads a long from a number or its text (for example a JSON value), or returns defaultValue
     * when the value is missing or not a number.
     */
    public static long toLong(Object value, long defaultValue) {
        if (value == null) {
            return defaultValue;
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        try {
            return Long.parseLong(value.toString().trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    /**
     * Parses a long, or returns defaultValue when the text is missing or not a number.
     */
    public static long parseLong(String text, long defaultValue) {
        return toLong(text, defaultValue);
    }

    /**
     * Parses a float, or returns 0 when the text is missing or not a number.
     */
    public static float toFloat(String text) {
        if (text == null) {
            return 0f;
        }
        try {
            return Float.parseFloat(text.trim());
        } catch (NumberFormatException e) {
            return 0f;
        }
    }

    /**
     * Parses a float, or returns 0 when the text is missing or not a number.
     */
    public static float parseFloat(String text) {
        return toFloat(text);
    }

    /**
     * The value's text, or "" for null (never the word "null").
     */
    public static String valueOf(Object value) {
        return value == null ? "" : value.toString();
    }

    /**
     * Formats a number of seconds as "HH:mm:ss"; hours past 99 print in full.
     */
    public static String formatTime(int seconds) {
        return String.format(Locale.US, "%02d:%02d:%02d", seconds / 3600, seconds % 3600 / 60, seconds % 60);
    }

    /**
     * Renders HTML markup (such as font colours in dialog messages) as styled text; null gives
     * empty text.
     */
    @SuppressWarnings("deprecation")
    public static CharSequence fromHtml(String html) {
        return Html.fromHtml(nullToEmpty(html));
    }

    /**
     * Left-pads the text with padChar up to length characters; longer text is returned as is.
     */
    public static String padStart(char padChar, int length, String text) {
        String value = nullToEmpty(text);
        StringBuilder sb = new StringBuilder(length);
        for (int i = value.length(); i < length; i++) {
            sb.append(padChar);
        }
        return sb.append(value).toString();
    }

    /**
     * The upgrade text for a key (the lower-case name of an upgrade message, such as
     * "package_download_stop") in the language of the context's current configuration.
     * Null when the key is unknown.
     */
    @SuppressWarnings("deprecation")
    public static String translateByLocale(Context context, String key) {
        return messageFor(context.getResources().getConfiguration().locale, key);
    }

    /**
     * The upgrade text for a key in the device's system language, whatever language the app
     * has switched itself to. Null when the key is unknown.
     */
    @SuppressWarnings("deprecation")
    public static String systemTranslation(Context context, String key) {
        return messageFor(Resources.getSystem().getConfiguration().locale, key);
    }

    /**
     * The app's string resource of that name for the current locale; a name that is not a
     * string resource gives its upgrade text, as translateByLocale does.
     */
    public static String getString(Context context, String name) {
        int id = context.getResources().getIdentifier(name, "string", context.getPackageName());
        if (id != 0) {
            return context.getString(id);
        }
        return translateByLocale(context, name);
    }

    /**
     * Chinese and Thai have their own upgrade texts; every other language reads the English ones.
     */
    private static String messageFor(Locale locale, String key) {
        String language = locale == null ? "" : locale.getLanguage();
        if ("zh".equals(language)) {
            return ZhUpgradeMessage.messageByName(key);
        }
        if ("th".equals(language)) {
            return UpdateMessage.lookupText(key);
        }
        return EnUpgradeMessage.messageByName(key);
    }

    /**
     * The value of a query parameter, or null when it is absent. The text may be a whole URL or
     * only its "a=1&b=2" part.
     */
    public static String getQueryParam(String url, String key) {
        if (url == null || key == null) {
            return null;
        }
        String query = queryOf(url);
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            if (name.equals(key)) {
                return eq < 0 ? "" : pair.substring(eq + 1);
            }
        }
        return null;
    }

    /**
     * Sets a query parameter: replaces the value of the first one of that name, or appends the
     * parameter when the URL has none.
     */
    public static String setQueryParam(String url, String key, String value) {
        int[] range = findParam(url, key);
        if (range == null) {
            return appendParam(url, key, value);
        }
        return url.substring(0, range[0]) + key + "=" + nullToEmpty(value) + url.substring(range[1]);
    }

    /**
     * Appends "key=value" to the URL's query, starting it with '?' when there is none yet.
     */
    public static String appendParam(String url, String key, String value) {
        String base = nullToEmpty(url);
        int hash = base.indexOf('#');
        String fragment = hash < 0 ? "" : base.substring(hash);
        if (hash >= 0) {
            base = base.substring(0, hash);
        }
        String separator;
        if (base.indexOf('?') < 0) {
            separator = "?";
        } else if (base.endsWith("?") || base.endsWith("&")) {
            separator = "";
        } else {
            separator = "&";
        }
        return base + separator + key + "=" + nullToEmpty(value) + fragment;
    }

    /**
     * Removes every query parameter of that name, dropping the '?' when no parameter is left.
     */
    public static String removeParam(String url, String key) {
        String result = url;
        int[] range;
        while ((range = findParam(result, key)) != null) {
            int start = range[0];
            int end = range[1];
            if (end < result.length() && result.charAt(end) == '&') {
                // Drop the following separator; the one before (? or &) stays for the next pair.
                end++;
            } else {
                // Last parameter: drop the separator in front of it.
                start--;
            }
            result = result.substring(0, start) + result.substring(end);
        }
        return result;
    }

    /**
     * Replaces the URL's host (and port) with the given proxy host, which may carry a port of
     * its own. A text without "://" is returned unchanged.
     */
    public static String applyProxyHost(String url, String host) {
        if (url == null || host == null) {
            return url;
        }
        int schemeEnd = url.indexOf("://");
        if (schemeEnd < 0) {
            return url;
        }
        int hostStart = schemeEnd + 3;
        int hostEnd = authorityEnd(url, hostStart);
        return url.substring(0, hostStart) + host + url.substring(hostEnd);
    }

    /**
     * The host of a URL, without user info or port; "" when the text has no "scheme://".
     */
    public static String getHost(String url) {
        if (url == null) {
            return "";
        }
        int schemeEnd = url.indexOf("://");
        if (schemeEnd < 0) {
            return "";
        }
        int start = schemeEnd + 3;
        String authority = url.substring(start, authorityEnd(url, start));
        int at = authority.lastIndexOf('@');
        if (at >= 0) {
            authority = authority.substring(at + 1);
        }
        if (authority.startsWith("[")) {
            int close = authority.indexOf(']');
            return close < 0 ? authority : authority.substring(0, close + 1);
        }
        int colon = authority.indexOf(':');
        return colon < 0 ? authority : authority.substring(0, colon);
    }

    /**
     * The path of a URL (from the first '/' after the host up to the query or fragment); a text
     * without "scheme://" is taken as a path already.
     */
    public static String getPath(String url) {
        if (url == null) {
            return "";
        }
        String path = stripQuery(url);
        int schemeEnd = path.indexOf("://");
        if (schemeEnd >= 0) {
            int slash = path.indexOf('/', schemeEnd + 3);
            path = slash < 0 ? "" : path.substring(slash);
        }
        return path;
    }

    /**
     * The last path segment of a URL or path, without query and without extension: the name an
     * offline segment is stored under ("seg_12.ts?k=1" gives "seg_12").
     */
    public static String getFileName(String url) {
        String name = lastSegment(url);
        int dot = name.lastIndexOf('.');
        return dot < 0 ? name : name.substring(0, dot);
    }

    /**
     * The extension of a URL's file name with its dot (".m3u8"), query ignored; "" when there
     * is none.
     */
    public static String getExtension(String url) {
        String name = lastSegment(url);
        int dot = name.lastIndexOf('.');
        return dot < 0 ? "" : name.substring(dot);
    }

    /**
     * Replaces the extension of the path's file name with ext (given with its dot); "" removes
     * it. A name without extension gets ext appended.
     */
    public static String changeFileExtension(String path, String ext) {
        int slash = Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\'));
        int dot = path.lastIndexOf('.');
        String base = dot > slash ? path.substring(0, dot) : path;
        return base + nullToEmpty(ext);
    }

    /**
     * The name a segment URL is written under in an offline playlist: its file name.
     */
    public static String toOfflineSegmentName(String segmentUrl) {
        return getFileName(segmentUrl);
    }

    /**
     * The file a line of an offline playlist refers to in the task directory. Names written
     * with an extension by older versions map to the extension-less files too.
     */
    public static String toLocalSegmentFileName(String playlistLine) {
        return getFileName(playlistLine.trim());
    }

    /**
     * The id an offline resource is stored under, derived from its name: the hash of the name,
     * safe as a directory name.
     */
    public static String toResourceId(String name) {
        return hash(name);
    }

    /**
     * The lower-case hex MD5 of the text's UTF-8 bytes.
     */
    public static String hash(String text) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] bytes = digest.digest(stringToBytes(nullToEmpty(text)));
            return bytesToHex(bytes).toLowerCase(Locale.ENGLISH);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Upper-case hex of the bytes, two digits each.
     */
    public static String bytesToHex(byte[] bytes) {
        char[] out = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            out[i * 2] = HEX_DIGITS[(bytes[i] >> 4) & 0x0F];
            out[i * 2 + 1] = HEX_DIGITS[bytes[i] & 0x0F];
        }
        return new String(out);
    }

    /**
     * Bytes of a hex text in either case; a leading "0x" or "0X" is skipped.
     */
    public static byte[] hexToBytes(String hex) {
        String digits = hex.trim();
        if (digits.startsWith("0x") || digits.startsWith("0X")) {
            digits = digits.substring(2);
        }
        byte[] out = new byte[digits.length() / 2];
        for (int i = 0; i < out.length; i++) {
            int high = Character.digit(digits.charAt(i * 2), 16);
            int low = Character.digit(digits.charAt(i * 2 + 1), 16);
            out[i] = (byte) ((high << 4) | low);
        }
        return out;
    }

    /**
     * The bytes as a text of one char per byte (ISO-8859-1), so binary data such as a key body
     * passes through a text response unchanged.
     */
    public static String encode(byte[] bytes) {
        return new String(bytes, StandardCharsets.ISO_8859_1);
    }

    /**
     * Decodes UTF-8 bytes.
     */
    public static String bytesToString(byte[] bytes) {
        return new String(bytes, StandardCharsets.UTF_8);
    }

    /**
     * Encodes the text as UTF-8.
     */
    public static byte[] stringToBytes(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Reads the stream to its end as UTF-8 text and closes it.
     */
    public static String readString(InputStream in) throws IOException {
        return bytesToString(readBytes(in));
    }

    /**
     * Reads the stream to its end and closes it.
     */
    public static byte[] readBytes(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }

    /**
     * A stream over the bytes.
     */
    public static InputStream toInputStream(byte[] bytes) {
        return new ByteArrayInputStream(bytes);
    }

    /** The query part of a URL, or the whole text when it has no '?'; the fragment dropped. */
    private static String queryOf(String url) {
        String text = url;
        int hash = text.indexOf('#');
        if (hash >= 0) {
            text = text.substring(0, hash);
        }
        int question = text.indexOf('?');
        return question < 0 ? text : text.substring(question + 1);
    }

    /**
     * Start and end index in url of the first "key=value" pair of its query, or null when there
     * is none.
     */
    private static int[] findParam(String url, String key) {
        if (url == null || key == null) {
            return null;
        }
        int hash = url.indexOf('#');
        int limit = hash < 0 ? url.length() : hash;
        int question = url.indexOf('?');
        if (question < 0 || question > limit) {
            return null;
        }
        int start = question + 1;
        while (start <= limit) {
            int end = url.indexOf('&', start);
            if (end < 0 || end > limit) {
                end = limit;
            }
            String pair = url.substring(start, end);
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            if (name.equals(key)) {
                return new int[]{start, end};
            }
            start = end + 1;
        }
        return null;
    }

    /** Index where the authority starting at start ends (at '/', '?', '#' or the end). */
    private static int authorityEnd(String url, int start) {
        int end = url.length();
        for (int i = start; i < url.length(); i++) {
            char c = url.charAt(i);
            if (c == '/' || c == '?' || c == '#') {
                end = i;
                break;
            }
        }
        return end;
    }

    /** The text up to its first '?' or '#'. */
    private static String stripQuery(String url) {
        int end = url.length();
        int question = url.indexOf('?');
        if (question >= 0) {
            end = question;
        }
        int hash = url.indexOf('#');
        if (hash >= 0 && hash < end) {
            end = hash;
        }
        return url.substring(0, end);
    }

    /** The last segment of a URL's path (or of a plain path), query and fragment removed. */
    private static String lastSegment(String url) {
        String path = getPath(url);
        int slash = path.lastIndexOf('/');
        return slash < 0 ? path : path.substring(slash + 1);
    }
}
