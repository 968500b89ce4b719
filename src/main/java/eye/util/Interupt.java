package eye.util;

/** Thrown to unwind work that was canceled or replaced; not an error. */
public class Interupt extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public Interupt() {
		super();
	}

	public Interupt(String message) {
		super(message);
	}

	public Interupt(Throwable cause) {
		super(cause);
	}
}
