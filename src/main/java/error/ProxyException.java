package error;

/**
 * Failure of the play proxy: an HTTP status (400 and above) or a proxy error code, with a
 * message.
 */
public class ProxyException extends Exception {
    private static final long serialVersionUID = 1L;

    private final int code;

    public ProxyException(int code, String message) {
        super(message);
        this.code = code;
    }

    /** The HTTP status or proxy error code. */
    public int getCode() {
        return code;
    }
}
