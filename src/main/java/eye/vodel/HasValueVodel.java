package eye.vodel;

import eye.util.ObjectUtil;
import eye.util.event.HandlerRegistration;
import eye.vodel.event.ValueChangeEvent;

/**
 * A data vodel holding one value. Changing the value refreshes the views and fires a {@link ValueChangeEvent}.
 */
public abstract class HasValueVodel<T> extends DataVodel implements ValueChangeEvent.HasValueChangeHandlers {

	protected T value;

	@Override
	public HandlerRegistration addValueChangeHandler(ValueChangeEvent.ValueChangeHandler handler) {
		return addHandler(handler, ValueChangeEvent.ValueChangeHandler.class);
	}

	public T getValue() {
		return value;
	}

	/** sets the value without telling anybody */
	public void setRawValue(T value) {
		this.value = value;
	}

	/**
	 * Sets the value; when it changed, the views are refreshed and the value change handlers told. A change by the user
	 * makes the vodel dirty and the page's results out of date.
	 */
	public void setValue(T newValue, boolean userInput) {
		checkDead();
		T oldValue = value;
		if (ObjectUtil.equals(oldValue, newValue)) {
			return;
		}
		value = newValue;
		if (userInput) {
			setDirty(true);
			markOutOfDate();
		}
		refresh("value", newValue);
		fireEvent(new ValueChangeEvent<T>(oldValue, newValue, userInput));
	}
}
