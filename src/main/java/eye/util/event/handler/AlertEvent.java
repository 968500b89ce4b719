package eye.util.event.handler;

import eye.util.event.AbstractEyeEvent;
import eye.util.event.HandlerRegistration;

import java.util.EventListener;

/** Asks the views of a vodel to show a message (an error or a notice), or with {@link #CLEAR} to remove it. */
public class AlertEvent extends AbstractEyeEvent<AlertEvent.AlertHandler> {

	public interface AlertHandler extends EventListener {
		void onAlert(AlertEvent event);
	}

	public interface HasAlertHandlers {
		HandlerRegistration addAlertHandler(AlertHandler handler);
	}

	/** clears the message shown */
	public static final AlertEvent CLEAR = new AlertEvent(null, false);

	public final String message;
	public final boolean isError;

	public AlertEvent(String message, boolean isError) {
		this.message = message;
		this.isError = isError;
	}

	@Override
	public void dispatch(AlertHandler handler) {
		handler.onAlert(this);
	}

	@Override
	public Class<AlertHandler> getAssociatedType() {
		return AlertHandler.class;
	}

	public boolean isClear() {
		return message == null;
	}

	@Override
	public String toString() {
		return (isError ? "error: " : "alert: ") + message;
	}
}
