package crypto;

import hashing.CodeHasher;

/**
 * Reads the key and IV of an encrypted short video, and names cache files after URLs.
 */
public class KeyIvParser {

    /** Separates the key from the IV in the "keys" value of a play URL. */
    public static final String SEPARATOR = ",";

    private KeyIvParser() {
    }

    /**
     * Splits "key,iv" into {key, iv}, e.g. "0123456789abcdef,fedcba9876543210".
     */
    public static String[] parse(String keys) {
        return keys.split(SEPARATOR);
    }

    /**
     * A file name for url: the MD5 hex of the url.
     */
    public static String encode(String url) {
        return CodeHasher.hash(url);
    }
}
