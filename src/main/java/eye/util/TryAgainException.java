package eye.util;

/** A temporary failure (e.g. the server is busy): the user may simply try again. */
public class TryAgainException extends UserException {
	private static final long serialVersionUID = 1L;

	public TryAgainException(String message) {
		super(message, true);
	}
}
