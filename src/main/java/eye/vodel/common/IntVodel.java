/*
 * Whole number field: the step defaults to 1, and parse reads typed text and reports bad text to
 * the user.
 */
package eye.vodel.common;

import eye.util.StringUtil;
import eye.vodel.term.UserParseException;

/**
 * A field holding a whole number.
 */
public class IntVodel extends NumberVodel<Integer> {

	public IntVodel() {
	}

	public IntVodel(String name, String label, int value) {
		setName(name);
		setLabel(label);
		setValue(value, false);
	}

	@Override
	public Integer getStep() {
		if (step == null) {
			step = 1;
		}
		return step;
	}

	/**
	 * Commas are removed, so " 1,000 " gives 1000; decimals or values beyond int range fail.
	 */
	@Override
	public Integer parse(String text) {
		if (StringUtil.isEmpty(text)) {
			return null;
		}
		try {
			return Integer.valueOf(text.trim().replace(",", ""));
		} catch (NumberFormatException e) {
			throw new UserParseException(text + " is not a whole number");
		}
	}
}
