package api;

/**
 * Error answer of the server API: the code is the result code it sent.
 */
public class ApiException extends Exception {
    private static final long serialVersionUID = 1L;

    private final int code;

    public ApiException(int code, String message) {
        super(message);
        this.code = code;
    }

    /** The result code of the server. */
    public int getCode() {
        return code;
    }
}
