package charsets;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * Charsets of the parser configuration.
 */
public final class Charsets2 {

    /** The charset a parser reads and writes unless told otherwise. */
    public static final Charset DEFAULT = StandardCharsets.UTF_8;

    private Charsets2() {
    }
}
