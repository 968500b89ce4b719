package eye.vodel.term;

import eye.util.UserException;

/**
 * The user's text could not be read as a value or formula.
 */
public class UserParseException extends UserException {

	public UserParseException(String message) {
		super(message, true);
	}

	public UserParseException(String message, Throwable cause) {
		super(message, cause, true);
	}
}
