package push.error;

import java.io.IOException;

/**
 * 推送异常类
 */
public final class PushException extends IOException {
	//classId used for serialization
	private static final long serialVersionUID = 1L;

	/**
	 * Constructs a new {@code PushException}
	 * 
	 * @param message
	 *            the detail message for this {@code PushException}.
	 */
	public PushException(String message) {
		super(message);
	}
	
	/**
	 * Constructs a new {@code PushException}
	 *
	 * @param message
	 *            the detail message for this {@code PushException}.
	 * @param cause
	 *            the cause of this exception.
	 */
	public PushException(String message, Throwable cause) {
		// Cause is set separately with initCause; this works only because super(message) leaves it
		// unset, and initCause may not be called a second time.
		super(message);
		initCause(cause);
	}

	/**
	 * Constructs a new {@code PushException} with a cause and no detail message.
	 * 
	 * @param cause
	 *            the cause of this exception.
	 */
	public PushException(Throwable cause) {
		// The detail message stays null, unlike IOException(Throwable), which would take its text
		// from the cause.
		super();
		initCause(cause);
	}
}
