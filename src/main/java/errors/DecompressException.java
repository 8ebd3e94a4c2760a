package errors;

import app.update.text.ExceptionType;

/**
 * Upgrade error: a package file could not be written, checked or decompressed.
 */
public class DecompressException extends UpdateException {
    private static final long serialVersionUID = 1L;

    public DecompressException(ExceptionType type, String key) {
        super(type, key);
    }
}
