/*
 * Money input: text is parsed by the cash parser, values are shown as cash, and NaN is stored as
 * null.
 */
package eye.vodel.common;

import eye.util.NumberUtil;
import eye.util.StringUtil;
import eye.vodel.term.UserParseException;

/**
 * An input for an amount of money.
 */
public class CashBoxVodel extends NumberVodel<Double> {

	@Override
	public String formatValue() {
		if (value == null) {
			return getDefaultContent();
		}
		return NumberUtil.formatCash(value.doubleValue());
	}

	/**
	 * Step defaults to 0.01 on first call.
	 */
	@Override
	public Double getStep() {
		if (step == null) {
			step = 0.01;
		}
		return step;
	}

	/**
	 * Empty text means no value; any parse failure becomes a user message naming the text.
	 */
	@Override
	public Double parse(String text) {
		if (StringUtil.isEmpty(text)) {
			return null;
		}
		try {
			return NumberUtil.parseCash(text.trim());
		} catch (RuntimeException e) {
			throw new UserParseException(text + " is not an amount of money");
		}
	}

	/**
	 * NaN is stored as null, so the field shows the default content.
	 */
	@Override
	public void setValue(Double newValue, boolean userInput) {
		if (newValue != null && Double.isNaN(newValue)) {
			newValue = null;
		}
		super.setValue(newValue, userInput);
	}
}
