package eye.util.event;

/** Returned when adding a handler, to remove it again. */
public interface HandlerRegistration {
	void removeHandler();
}
