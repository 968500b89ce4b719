package eye.util;

/** A failure inside the utilities (files, strings...). */
public class UtilException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public UtilException(String message) {
		super(message);
	}

	public UtilException(String message, Throwable cause) {
		super(message, cause);
	}
}
