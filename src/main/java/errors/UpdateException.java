package errors;

import android.content.Context;

import java.util.Locale;

import app.update.text.EnUpgradeMessage;
import app.update.text.ExceptionType;
import app.update.text.UpdateMessage;
import app.update.text.ZhUpgradeMessage;

/**
 * Base of the upgrade errors. An error is made either from an ExceptionType and a message key
 * (an ErrorKey such as "package_download_fail", shown in the device language) or from a message
 * that is already text; only the second sets getMessage().
 */
public class UpdateException extends Exception {
    private static final long serialVersionUID = 1L;

    protected final ExceptionType type;
    protected final String key;

    public UpdateException(ExceptionType type, String key) {
        super();
        this.type = type;
        this.key = key;
    }

    public UpdateException(String message) {
        super(message);
        this.type = null;
        this.key = null;
    }

    /**
     * The text for the key in the context's language (Chinese, Thai, else English), or the plain
     * message when the error was made from text.
     */
    public String getErrorMessage(Context context) {
        if (key == null) {
            return getMessage();
        }
        return messageFor(context, key);
    }

    /**
     * The text shown to the user: the error message followed by the type's code, for example
     * "Failed to download the update package!(501100)".
     */
    public String toUserMessage(Context context) {
        String text = getErrorMessage(context);
        if (type == null) {
            return text;
        }
        return text + "(" + type.code + ")";
    }

    /**
     * Looks the key up in the upgrade texts of the context's language. A key the language does
     * not have falls back to English, and an unknown key is returned as it is.
     */
    static String messageFor(Context context, String key) {
        Locale locale = context.getResources().getConfiguration().locale;
        String language = locale == null ? "" : locale.getLanguage();
        String text = null;
        if ("zh".equals(language)) {
            text = ZhUpgradeMessage.messageByName(key);
        } else if ("th".equals(language)) {
            text = UpdateMessage.lookupText(key);
        }
        if (text == null) {
            text = EnUpgradeMessage.messageByName(key);
        }
        return text == null ? key : text;
    }
}
