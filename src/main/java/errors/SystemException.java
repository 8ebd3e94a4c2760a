package errors;

import android.content.Context;

import app.update.text.ExceptionType;

/**
 * Upgrade error of the system, such as a failed recovery install.
 */
public class SystemException extends UpdateException {
    private static final long serialVersionUID = 1L;

    public SystemException(ExceptionType type, String key) {
        super(type, key);
    }

    /** The text for the key in the context's language. */
    public String getMessage(Context context) {
        return getErrorMessage(context);
    }
}
