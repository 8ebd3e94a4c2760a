package crypto;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Text encryption of the request layer: tokens, passwords, QR codes, play URLs and the ukey.
 * <p>
 * Ciphertext is AES-128/CBC/PKCS5Padding under the MD5 of the key text, written as lower-case
 * hex of a random 16-byte IV followed by the encrypted bytes, so every call gives a new value.
 * Decryption accepts either case of hex.
 */
public class CryptoUtil {

    /** Key of the one-argument decrypt and of sign; a placeholder chosen for this build. */
    public static final String DEFAULT_KEY = "CRYPTO_DEFAULT_KEY_PLACEHOLDER";

    /** Separates the fields packed by sign. */
    public static final String FIELD_SEPARATOR = "|";

    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
    private static final int IV_LENGTH = 16;
    private static final char[] HEX_DIGITS = "0123456789abcdef".toCharArray();
    private static final SecureRandom RANDOM = new SecureRandom();

    private CryptoUtil() {
    }

    /**
     * Encrypts data with key. Returns null when data or key is null.
     */
    public static String encrypt(String key, String data) {
        if (key == null || data == null) {
            return null;
        }
        try {
            byte[] iv = new byte[IV_LENGTH];
            RANDOM.nextBytes(iv);
            Cipher cipher = createCipher(Cipher.ENCRYPT_MODE, key, iv);
            byte[] encrypted = cipher.doFinal(data.getBytes(StandardCharsets.UTF_8));
            byte[] out = new byte[IV_LENGTH + encrypted.length];
            System.arraycopy(iv, 0, out, 0, IV_LENGTH);
            System.arraycopy(encrypted, 0, out, IV_LENGTH, encrypted.length);
            return toHex(out);
        } catch (GeneralSecurityException e) {
            return null;
        }
    }

    /**
     * Reverses encrypt. Returns null when data is null, not such a value, or made with another key.
     */
    public static String decrypt(String key, String data) {
        if (key == null || data == null) {
            return null;
        }
        try {
            byte[] raw = fromHex(data.trim());
            if (raw.length <= IV_LENGTH || (raw.length - IV_LENGTH) % 16 != 0) {
                return null;
            }
            byte[] iv = Arrays.copyOfRange(raw, 0, IV_LENGTH);
            Cipher cipher = createCipher(Cipher.DECRYPT_MODE, key, iv);
            byte[] plain = cipher.doFinal(raw, IV_LENGTH, raw.length - IV_LENGTH);
            return new String(plain, StandardCharsets.UTF_8);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * Decrypts data made by encrypt(DEFAULT_KEY, ...), such as the server's MultiPlayUrl.
     */
    public static String decrypt(String data) {
        return decrypt(DEFAULT_KEY, data);
    }

    /**
     * Turns a value the web page or a QR code carries, encrypted with key, back into plain
     * text: the same as decrypt(key, data).
     */
    public static String transform(String key, String data) {
        return decrypt(key, data);
    }

    /**
     * The ukey of a request: the four fields joined by "|" (null counts as empty) and encrypted
     * with DEFAULT_KEY, e.g. ("acc", "u1", null, "138") packs "acc|u1||138". decrypt(String)
     * gives the packed text back.
     */
    public static String sign(String account, String userId, String password, String extra) {
        String packed = nullToEmpty(account) + FIELD_SEPARATOR + nullToEmpty(userId) + FIELD_SEPARATOR
                + nullToEmpty(password) + FIELD_SEPARATOR + nullToEmpty(extra);
        return encrypt(DEFAULT_KEY, packed);
    }

    private static Cipher createCipher(int mode, String key, byte[] iv) throws GeneralSecurityException {
        byte[] keyBytes = MessageDigest.getInstance("MD5").digest(key.getBytes(StandardCharsets.UTF_8));
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(mode, new SecretKeySpec(keyBytes, "AES"), new IvParameterSpec(iv));
        return cipher;
    }

    private static String nullToEmpty(String text) {
        return text == null ? "" : text;
    }

    private static String toHex(byte[] bytes) {
        char[] out = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            out[i * 2] = HEX_DIGITS[(bytes[i] >> 4) & 0x0F];
            out[i * 2 + 1] = HEX_DIGITS[bytes[i] & 0x0F];
        }
        return new String(out);
    }

    /**
     * Throws IllegalArgumentException for an odd length or a non-hex character.
     */
    private static byte[] fromHex(String hex) {
        if (hex.length() % 2 != 0) {
            throw new IllegalArgumentException("odd hex length");
        }
        byte[] out = new byte[hex.length() / 2];
        for (int i = 0; i < out.length; i++) {
            int high = Character.digit(hex.charAt(i * 2), 16);
            int low = Character.digit(hex.charAt(i * 2 + 1), 16);
            if (high < 0 || low < 0) {
                throw new IllegalArgumentException("not hex");
            }
            out[i] = (byte) ((high << 4) | low);
        }
        return out;
    }
}
