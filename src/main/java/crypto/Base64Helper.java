package crypto;

import android.util.Base64;

/**
 * Base64 text of byte arrays.
 */
public class Base64Helper {

    private Base64Helper() {
    }

    /**
     * Same as android.util.Base64.encodeToString: flags are the Base64.* flags (0 = DEFAULT,
     * which wraps lines).
     */
    public static String encodeToString(byte[] input, int flags) {
        return Base64.encodeToString(input, flags);
    }
}
