package app.store;

/**
 * A store failure: code 1 wraps a failure, code 2 is a refusal.
 */
public class CryptoException extends Exception {
	private int code;

	public CryptoException(String message, int code) {
		super(message);
		this.code = code;
	}

	public CryptoException(Throwable cause, int code) {
		super(cause);
		this.code = code;
	}
}
