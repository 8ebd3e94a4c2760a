/*
 * Checked exception for the push client that adds a settable numeric error code to the usual
 * message and cause; PushManager.connectionLost builds one with code 32110 and passes it to the
 * listener.
 */
package push.client;

/**
 * client缺省异常
 */
public class ClientException extends Exception {

	private static final long serialVersionUID = 1000L;
	/**
	 * Stays 0 unless setErrorCode is called or the public field is written directly.
	 */
	public int errorCode;

	public ClientException() {
		super();
	}

	public ClientException(String message, Throwable cause) {
		super(message, cause);
	}

	public ClientException(String detailMessage) {
		super(detailMessage);
	}

	public ClientException(Throwable throwable) {
		super(throwable);
	}

	public int getErrorCode() {
		return errorCode;
	}

	public void setErrorCode(int errorCode) {
		this.errorCode = errorCode;
	}

}
