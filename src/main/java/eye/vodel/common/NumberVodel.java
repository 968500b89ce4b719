package eye.vodel.common;

import eye.util.NumberUtil;
import eye.vodel.FieldVodel;

/**
 * A field holding a number, edited as text.
 */
public abstract class NumberVodel<T extends Number> extends FieldVodel<T> {

	/** how much the value changes per step (spinner, arrow keys) */
	protected T step;

	/** show the value as a percent */
	public boolean percent;

	@Override
	public String formatValue() {
		if (value == null) {
			return getDefaultContent();
		}
		if (percent) {
			return NumberUtil.formatAsPercent(value);
		}
		return NumberUtil.formatNumber(value);
	}

	/** the value as the user edits it */
	public String formatValueForEdit() {
		if (value == null) {
			return "";
		}
		return value.toString();
	}

	public T getStep() {
		return step;
	}

	/**
	 * @return the number the text gives, null for an empty text
	 */
	public abstract T parse(String text);

	/** sets the number the user typed */
	@Override
	public void populate(String toParse) {
		populate(toParse, true);
	}

	public void populate(String toParse, boolean userInput) {
		setValue(parse(toParse), userInput);
	}

	public void setStep(T step) {
		this.step = step;
	}
}
