package cn.drarito.framework.base.encode;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES for the MQTT message bodies, and the key of the AAA login tokens.
 * <p>
 * Bodies are AES-128/ECB/PKCS5Padding under the MD5 of MQTT_KEY, as Base64 without line breaks.
 */
public class AESCoder {

    /** Key text of the MQTT bodies; a placeholder chosen for this build. */
    public static final String MQTT_KEY = "MQTT_AES_KEY_PLACEHOLDER";

    /** Key text of the AAA login tokens and passwords; a placeholder chosen for this build. */
    public static final String AAA_LOGIN_KEY = "AAA_LOGIN_KEY_PLACEHOLDER";

    private static final String TRANSFORMATION = "AES/ECB/PKCS5Padding";

    private AESCoder() {
    }

    /**
     * The key passed to CryptoUtil for AAA tokens and passwords.
     */
    public static String create_AAA_Login_KEY() {
        return AAA_LOGIN_KEY;
    }

    /**
     * Encrypts an MQTT body.
     */
    public static String encrypt(String text) throws Exception {
        Cipher cipher = createCipher(Cipher.ENCRYPT_MODE);
        byte[] encrypted = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
        return Base64.encodeToString(encrypted, Base64.NO_WRAP);
    }

    /**
     * Reverses encrypt; throws when text is not such a value.
     */
    public static String decrypt(String text) throws Exception {
        Cipher cipher = createCipher(Cipher.DECRYPT_MODE);
        byte[] plain = cipher.doFinal(Base64.decode(text, Base64.NO_WRAP));
        return new String(plain, StandardCharsets.UTF_8);
    }

    private static Cipher createCipher(int mode) throws Exception {
        byte[] keyBytes = MessageDigest.getInstance("MD5").digest(MQTT_KEY.getBytes(StandardCharsets.UTF_8));
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(mode, new SecretKeySpec(keyBytes, "AES"));
        return cipher;
    }
}
