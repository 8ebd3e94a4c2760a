package app.tag;

import java.io.UnsupportedEncodingException;

/**
 * Base of the tag record parsers: decodes the text parts of a record.
 */
public class TagCodec {

    /**
     * The length bytes from offset decoded in the named charset.
     */
    public static String readString(byte[] data, int offset, int length, String charset) {
        try {
            return new String(data, offset, length, charset);
        } catch (UnsupportedEncodingException e) {
            // The parsers only name charsets every platform has.
            throw new IllegalStateException("Platform does not support required encoding: " + charset, e);
        }
    }
}
