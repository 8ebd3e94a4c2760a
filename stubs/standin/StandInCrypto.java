/*
 * Stand-in for the IPTV service's servers: the one place where StandInServer encrypts and decrypts
 * the fields the app sends or reads encrypted (login tokens, passwords, multicast play addresses).
 * It uses the app's own crypto helpers, crypto.CryptoUtil and
 * cn.drarito.framework.base.encode.AESCoder, so both sides agree.
 */
package standin;

import cn.drarito.framework.base.encode.AESCoder;

import crypto.CryptoUtil;

/**
 * Encryption of the fields the app exchanges with the servers, through the app's helpers.
 */
final class StandInCrypto {

    private StandInCrypto() {
    }

    /** A login token or password sent with the AAA login key, decrypted; null when unreadable. */
    static String decryptAaa(String text) {
        return decrypt(AESCoder.create_AAA_Login_KEY(), text);
    }

    /** A password the app decrypts with the AAA login key (UserAccount.Pwd, register Pwd). */
    static String encryptAaa(String text) {
        return CryptoUtil.encrypt(AESCoder.create_AAA_Login_KEY(), text);
    }

    /** Text encrypted with the given key, decrypted; null when it cannot be read. */
    static String decrypt(String key, String text) {
        if (text == null || text.isEmpty()) {
            return null;
        }
        try {
            return CryptoUtil.decrypt(key, text);
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** A play address as the app reads MultiPlayUrl (the one-argument CryptoUtil.decrypt). */
    static String encryptPlayUrl(String url) {
        return CryptoUtil.encrypt(CryptoUtil.DEFAULT_KEY, url);
    }
}
