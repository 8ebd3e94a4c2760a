package errors;

import app.update.text.ExceptionType;

/**
 * Upgrade error: the server could not be reached or a download broke off.
 */
public class NetworkError extends UpdateException {
    private static final long serialVersionUID = 1L;

    public NetworkError(ExceptionType type, String key) {
        super(type, key);
    }
}
