package eye.util;

/** The user typed something that cannot be accepted. */
public class DataEntryException extends UserException {
	private static final long serialVersionUID = 1L;

	public DataEntryException(String message) {
		super(message, true);
	}
}
