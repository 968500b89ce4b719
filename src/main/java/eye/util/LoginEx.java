package eye.util;

/**
 * The user has to log in (again); the message, if any, says why. It is not an expected user message:
 * it ends the page, and the login page shows it.
 */
public class LoginEx extends UserException {
	private static final long serialVersionUID = 1L;

	public LoginEx(String message) {
		super(message, false);
	}

	public LoginEx(String message, Throwable cause) {
		super(message, cause, false);
	}
}
