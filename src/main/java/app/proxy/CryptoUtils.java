package app.proxy;

import android.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class CryptoUtils {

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
                        Cipher cipher = Cipher.getInstance(transformation + padding);
                        cipher.init(2, keySpec, new IvParameterSpec(iv, 0, iv.length));
                        result = cipher.doFinal(data);
                    } catch(Exception e) {
                        Logger2.logError("m3u8", e.toString());
                    }
                }
            }
        }

        return result;
    }

    public static String decryptDesBase64(String encoded, byte[] key) {
        try {
            SecretKeySpec keySpec = new SecretKeySpec(key, "DESede/ECB/PKCS5Padding");
            Cipher cipher = Cipher.getInstance("DESede");
            cipher.init(2, keySpec);
            return StringUtils.bytesToString(cipher.doFinal(Base64.decode(encoded, 0)));
        } catch(Exception e) {
            return null;
        }
    }

    public static String encryptDesBase64(String text, byte[] key) {
        try {
            SecretKeySpec keySpec = new SecretKeySpec(key, "DESede/ECB/PKCS5Padding");
            Cipher cipher = Cipher.getInstance("DESede");
            cipher.init(1, keySpec);
            return new String(Base64.encode(cipher.doFinal(StringUtils.stringToBytes(text)), 2));
        } catch(Exception e) {
            return null;
        }
    }
}
