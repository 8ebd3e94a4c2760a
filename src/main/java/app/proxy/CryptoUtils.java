/*
 * Crypto and hashing helpers: AES-CBC decryption of byte buffers, Triple-DES encryption and
 * decryption to and from Base64 text, single-DES ciphers built from a string key, and MD5 hex
 * digests of files. Every method signals failure by returning null instead of throwing, and
 * decryptAes also logs the exception through Logger2.
 */
package app.proxy;

import android.util.Base64;

import util.StringUtils;

import util.StringUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class CryptoUtils {

    /** DES key of the encrypted update packages; a placeholder chosen for this build. */
    public static final String DES_KEY = "UPDATE_DES_KEY_PLACEHOLDER";

    /**
     * Lower-case hex digits indexed by nibble value 0–15, used by md5Of to format the digest.
     */
    private static final char[] HEX_DIGITS = "0123456789abcdef".toCharArray();

    /**
     * Returns null when iv, key or data is null or decryption fails; the key length picks the AES
     * variant and CBC needs a 16-byte iv.
     */
    public static byte[] decryptAes(byte[] iv, byte[] key, byte[] data) {
        byte[] result = null;
        if(iv != null) {
            if(key != null) {
                if(data != null) {
                    try {
                        SecretKeySpec keySpec = new SecretKeySpec(key, "AES");
                        String transformation = "AES/CBC/";
                        // Data that is a multiple of 188 bytes is decrypted without padding
                        String padding = data.length % 188 != 0 ? "PKCS5Padding" : "NoPadding";
                        // Worked cases: 376 bytes (2 × 188) → "AES/CBC/NoPadding"; 400 bytes →
                        // "AES/CBC/PKCS5Padding", which strips the padding and throws on bad
                        // padding, giving null.
                        Cipher cipher = Cipher.getInstance(transformation + padding);
                        cipher.init(Cipher.DECRYPT_MODE, keySpec, new IvParameterSpec(iv, 0, iv.length));
                        result = cipher.doFinal(data);
                    } catch(Exception e) {
                        Logger2.logError("m3u8", e.toString());
                    }
                }
            }
        }

        return result;
    }

    /**
     * Base64-decodes encoded, decrypts it with key as raw Triple-DES key bytes under the
     * provider's default DESede mode and padding, and turns the plaintext into text with
     * StringUtils.bytesToString; bad Base64, a wrong key or bad padding all yield null.
     */
    public static String decryptDesBase64(String encoded, byte[] key) {
        try {
            SecretKeySpec keySpec = new SecretKeySpec(key, "DESede/ECB/PKCS5Padding");
            Cipher cipher = Cipher.getInstance("DESede");
            cipher.init(Cipher.DECRYPT_MODE, keySpec);
            return StringUtils.bytesToString(cipher.doFinal(Base64.decode(encoded, Base64.DEFAULT)));
        } catch(Exception e) {
            return null;
        }
    }

    /**
     * Inverse of decryptDesBase64 with the same key; NO_WRAP keeps the Base64 output on a single
     * line.
     */
    public static String encryptDesBase64(String text, byte[] key) {
        try {
            SecretKeySpec keySpec = new SecretKeySpec(key, "DESede/ECB/PKCS5Padding");
            Cipher cipher = Cipher.getInstance("DESede");
            cipher.init(Cipher.ENCRYPT_MODE, keySpec);
            return new String(Base64.encode(cipher.doFinal(StringUtils.stringToBytes(text)), Base64.NO_WRAP));
        } catch(Exception e) {
            return null;
        }
    }

    /**
     * A DES/ECB/PKCS5Padding cipher for mode (Cipher.ENCRYPT_MODE or DECRYPT_MODE); the first
     * 8 bytes of key are the DES key. Returns null when the cipher cannot be set up.
     */
    public static Cipher createDesCipher(int mode, String key) {
        try {
            // A key string with fewer than 8 UTF-8 bytes makes DESKeySpec throw, so the method
            // returns null.
            DESKeySpec keySpec = new DESKeySpec(key.getBytes(StandardCharsets.UTF_8));
            SecretKeyFactory factory = SecretKeyFactory.getInstance("DES");
            Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
            cipher.init(mode, factory.generateSecret(keySpec));
            return cipher;
        } catch(Exception e) {
            return null;
        }
    }

    /**
     * MD5 of the file content as 32 lower-case hex digits, or null when it cannot be read.
     */
    public static String md5Of(File file) {
        InputStream in = null;
        try {
            in = new FileInputStream(file);
            MessageDigest digest = MessageDigest.getInstance("MD5");
            // Reads in 8 KB chunks so large files are hashed without loading them whole; only the
            // bytes actually read are fed to the digest.
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                digest.update(buffer, 0, read);
            }
            byte[] bytes = digest.digest();
            char[] out = new char[bytes.length * 2];
            for (int i = 0; i < bytes.length; i++) {
                // The mask matters because bytes are signed: 0xA7 is -89, -89 >> 4 is -6, and -6 &
                // 0x0F is 10, giving "a", then 0xA7 & 0x0F = 7 gives "7".
                out[i * 2] = HEX_DIGITS[(bytes[i] >> 4) & 0x0F];
                out[i * 2 + 1] = HEX_DIGITS[bytes[i] & 0x0F];
            }
            return new String(out);
        } catch(Exception e) {
            return null;
        } finally {
            // Closes the stream on both the success and failure paths; an error from close is
            // ignored so it cannot replace the result.
            if (in != null) {
                try {
                    in.close();
                } catch(Exception ignored) {
                }
            }
        }
    }
}
