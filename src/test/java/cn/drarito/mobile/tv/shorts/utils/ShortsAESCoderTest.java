/*
 * Round-trips a code through ShortsAESCoder by encrypting it, Base64-encoding it without line
 * breaks, then decrypting that text and comparing the UTF-8 result.
 */
package cn.drarito.mobile.tv.shorts.utils;

import static org.junit.Assert.assertEquals;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The short-video code text, Base64 of aesEncrypt as ShortsVideoAdapter sends it, decrypts back. */
@RunWith(RobolectricTestRunner.class)
public class ShortsAESCoderTest {
    @Test
    public void theBase64TextOfAnEncryptedCodeDecryptsToTheCode() throws Exception {
        // aesDecrypt takes the Base64 text, not the raw cipher bytes; NO_WRAP keeps the text free
        // of newlines.
        String text = Base64.encodeToString(ShortsAESCoder.INSTANCE.aesEncrypt("5002series17"), Base64.NO_WRAP);
        assertEquals("5002series17", new String(ShortsAESCoder.INSTANCE.aesDecrypt(text), StandardCharsets.UTF_8));
    }
}
