/*
 * Event that HasValueVodel.setValue fires after refresh, only when the old and new values differ;
 * dispatch calls the handler's onVodelChange.
 */
package eye.vodel.event;

import eye.util.event.AbstractEyeEvent;
import eye.util.event.HandlerRegistration;

import java.util.EventListener;

/**
 * Fired by a value holding vodel when its value changed. userInput tells whether the user made the change.
 */
public class ValueChangeEvent<T> extends AbstractEyeEvent<ValueChangeEvent.ValueChangeHandler> {

	public interface ValueChangeHandler<T> extends EventListener {
		void onVodelChange(ValueChangeEvent<T> e);
	}

	public interface HasValueChangeHandlers {
		HandlerRegistration addValueChangeHandler(ValueChangeHandler handler);
	}

	/**
	 * Key returned by getAssociatedType, under which handlers are added.
	 */
	public static final Class<ValueChangeHandler> TYPE = ValueChangeHandler.class;

	public final T oldValue;
	public final T value;
	/**
	 * True when setValue ran with userInput, which also set the vodel dirty and marked it out of
	 * date.
	 */
	public final boolean userInput;

	public ValueChangeEvent(T oldValue, T value, boolean userInput) {
		this.oldValue = oldValue;
		this.value = value;
		this.userInput = userInput;
	}

	@Override
	public void dispatch(ValueChangeHandler handler) {
		handler.onVodelChange(this);
	}

	@Override
	public Class<ValueChangeHandler> getAssociatedType() {
		return TYPE;
	}

	public T getOldValue() {
		return oldValue;
	}

	public T getValue() {
		return value;
	}

	/**
	 * E.g. "value change 1 -> 2 (user)" for a change made by the user.
	 */
	@Override
	public String toString() {
		return "value change " + oldValue + " -> " + value + (userInput ? " (user)" : "");
	}
}
