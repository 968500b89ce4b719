package eye.util;

/**
 * A problem to show to the user as a message. An expected one is the user's doing (bad input, no
 * connection...) rather than a bug, so it is not reported as an error.
 */
public class UserException extends RuntimeException {
	private static final long serialVersionUID = 1L;
	private final boolean expected;

	public static boolean isExpected(Throwable t) {
		return t instanceof UserException && ((UserException) t).isExpected();
	}

	public UserException(String message) {
		this(message, true);
	}

	public UserException(String message, boolean expected) {
		super(message);
		this.expected = expected;
	}

	public UserException(String message, Throwable cause) {
		this(message, cause, true);
	}

	public UserException(String message, Throwable cause, boolean expected) {
		super(message, cause);
		this.expected = expected;
	}

	public boolean isExpected() {
		return expected;
	}
}
