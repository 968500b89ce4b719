package eye.util.event;

/**
 * An event for handlers of type H: a {@link HandlerManager} gives it to each handler registered for
 * {@link #getAssociatedType()}.
 */
public abstract class AbstractEyeEvent<H> {
	private Object source;

	/** Calls the handler's method for this event */
	public abstract void dispatch(H handler);

	/** The handler interface this event is for */
	public abstract Class<H> getAssociatedType();

	/** The object whose handler manager fired the event */
	public Object getSource() {
		return source;
	}

	public void setSource(Object source) {
		this.source = source;
	}
}
