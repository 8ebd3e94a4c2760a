package json;

/**
 * Unchecked error of the json classes: text that is not JSON, or a value of the wrong type.
 */
public class JsonException extends RuntimeException {

    public JsonException(String message) {
        super(message);
    }

    public JsonException(String message, Throwable cause) {
        super(message, cause);
    }
}
