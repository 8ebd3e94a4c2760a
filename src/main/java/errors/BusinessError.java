package errors;

import app.update.text.ExceptionType;

/**
 * Upgrade error in the upgrade flow itself: a bad answer from the server, a package that does not
 * match, or a download the user stopped.
 */
public class BusinessError extends UpdateException {
    private static final long serialVersionUID = 1L;

    public BusinessError(ExceptionType type, String key) {
        super(type, key);
    }

    /** An error whose message is already the text to show. */
    public BusinessError(String message) {
        super(message);
    }
}
