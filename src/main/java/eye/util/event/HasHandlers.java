/*
 * Lets callers hand an event to an object for firing.
 */
package eye.util.event;

public interface HasHandlers {
	void fireEvent(AbstractEyeEvent<?> event);
}
