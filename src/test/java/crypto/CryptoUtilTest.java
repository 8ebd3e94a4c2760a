/*
 * Checks CryptoUtil. Encryption gives a different value each time yet decrypts back, and transform
 * accepts the upper-cased ciphertext. A wrong key, altered or cut ciphertext, or null never yields
 * the text. sign joins its fields with '|' under the default key, turning a null field into an
 * empty one.
 */
package crypto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/**
 * The token, password and ukey encryption of the request layer.
 */
public class CryptoUtilTest {

    @Test
    public void roundTripGivesTheTextBackWithAFreshValueEachTime() {
        String first = CryptoUtil.encrypt("k1", "pass word é");
        assertNotEquals(first, CryptoUtil.encrypt("k1", "pass word é"));
        assertEquals("pass word é", CryptoUtil.decrypt("k1", first));
        assertEquals("pass word é", CryptoUtil.transform("k1", first.toUpperCase()));
    }

    @Test
    public void wrongKeyOrMalformedValueGivesNull() {
        String value = CryptoUtil.encrypt("k1", "secret");
        // A wrong key need not give null, only something other than the text.
        assertNotEquals("secret", CryptoUtil.decrypt("k2", value));
        assertNull(CryptoUtil.decrypt("k1", "zz" + value.substring(2)));
        // Values with a removed first character or cut to 32 characters are malformed, and decrypt
        // returns null for them rather than throwing.
        assertNull(CryptoUtil.decrypt("k1", value.substring(1)));
        assertNull(CryptoUtil.decrypt("k1", value.substring(0, 32)));
        assertNull(CryptoUtil.decrypt("k1", null));
    }

    @Test
    public void signPacksTheFieldsUnderTheDefaultKey() {
        assertEquals("acc|u1||138", CryptoUtil.decrypt(CryptoUtil.sign("acc", "u1", null, "138")));
    }
}
