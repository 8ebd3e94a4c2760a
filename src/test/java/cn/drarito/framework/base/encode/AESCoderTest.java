/*
 * Checks that AESCoder.encrypt output contains no newline and decrypts back to the same text, and
 * that decrypt throws on text that encrypt did not produce.
 */
package cn.drarito.framework.base.encode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The MQTT body encryption that MqttManager sends and PushService reads.
 */
@RunWith(RobolectricTestRunner.class)
public class AESCoderTest {

    @Test
    public void bodyRoundTripsOnOneLine() throws Exception {
        // The Chinese characters and the 200-character padding give a long multi-byte body, so a
        // wrapping encoder would split the output across lines.
        String body = "{\"action\":\"play\",\"name\":\"新闻 " + "x".repeat(200) + "\"}";
        String sent = AESCoder.encrypt(body);
        assertEquals(-1, sent.indexOf('\n'));
        assertEquals(body, AESCoder.decrypt(sent));
    }

    @Test
    public void aBodyNotMadeByEncryptThrows() {
        try {
            // Any exception passes the test; only a normal return reaches fail.
            AESCoder.decrypt("bm90IGVuY3J5cHRlZA==");
            fail("decrypt of a plain body must throw, so PushService drops it");
        } catch (Exception expected) {
            // PushService.decryptMessage returns null for it
        }
    }
}
