/*
 * A numeric field that holds a Double. It turns edit text into a value with Double.valueOf and
 * shows values as decimals, or as percentages when the percent flag is set; NaN is stored as null.
 */
package eye.vodel.common;

import eye.util.NumberUtil;
import eye.util.StringUtil;
import eye.util.UserException;
import eye.vodel.term.UserParseException;

public class DoubleVodel extends NumberVodel<Double> {

	public DoubleVodel() {

	}

	public DoubleVodel(String name, String label) {
		setName(name);
		setLabel(label);
	}

	public DoubleVodel(String name, String label, double value) {
		setName(name);
		setLabel(label);
		setValue(value, false);
	}

	@Override
	public String formatValue() {
		if (percent) {
			return NumberUtil.formatAsPercent(value);
		}
		return NumberUtil.formatDecimal(value);
	}

	@Override
	public String formatValueForEdit() {
		if (value == null) {
			return "";
		}
		return NumberUtil.formatDecimal(value);
	}

	@Override
	public Double getStep() {
		// The step defaults to 1.0 on first read and is kept from then on.
		if (step == null) {
			step = 1.0;
		}
		return step;
	}

	@Override
	public Double parse(String fieldInfo) {
		// Blank text clears the field rather than failing.
		if (StringUtil.isEmpty(fieldInfo)) {
			return null;
		}
		
		try {
			return Double.valueOf(fieldInfo);
		} catch (Exception e) {
			if (e instanceof UserException) {
				throw (UserException) e;
			}
			// Any other failure, such as the text "abc", is reported as a parse error that names
			// the input.
			throw new UserParseException (fieldInfo + " cannot be parsed as a number");
		}
	}

	@Override
	public void setValue(Double newValue, boolean userInput) {
		assert( newValue == null || newValue instanceof Double);
		// NaN, such as the result of 0.0/0.0, is stored as an empty value.
		if (newValue != null && Double.isNaN(newValue)) {
			newValue = null;
		}
		super.setValue(newValue, userInput);
	}
}
