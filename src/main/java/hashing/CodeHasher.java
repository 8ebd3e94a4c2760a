package hashing;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 digests as 32 lower-case hex digits, used for request codes and cache file names.
 */
public class CodeHasher {

    private static final char[] HEX_DIGITS = "0123456789abcdef".toCharArray();

    private CodeHasher() {
    }

    /**
     * MD5 of the UTF-8 bytes of text, e.g. "abc" gives "900150983cd24fb0d6963f7d28e17f72".
     */
    public static String hash(String text) {
        return md5(text.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * MD5 of the given bytes.
     */
    public static String md5(byte[] data) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            return toHex(digest.digest(data));
        } catch (NoSuchAlgorithmException e) {
            // Every Java and Android runtime provides MD5
            throw new IllegalStateException(e);
        }
    }

    private static String toHex(byte[] bytes) {
        char[] out = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            out[i * 2] = HEX_DIGITS[(bytes[i] >> 4) & 0x0F];
            out[i * 2 + 1] = HEX_DIGITS[bytes[i] & 0x0F];
        }
        return new String(out);
    }
}
