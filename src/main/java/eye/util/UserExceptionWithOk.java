package eye.util;

/** A user message that is shown in a dialog the user has to acknowledge. */
public class UserExceptionWithOk extends UserException {
	private static final long serialVersionUID = 1L;

	public UserExceptionWithOk(String message) {
		super(message, true);
	}
}
