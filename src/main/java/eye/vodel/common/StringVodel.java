package eye.vodel.common;

import eye.util.StringUtil;
import eye.vodel.FieldVodel;

/**
 * A field holding text.
 */
public class StringVodel extends FieldVodel<String> {

	/** if false, the field may not be left blank */
	public boolean optional = true;

	public StringVodel() {
	}

	public StringVodel(String name) {
		setName(name);
	}

	/** sets the text the user typed */
	@Override
	public void populate(String toParse) {
		setValue(toParse, true);
	}

	@Override
	public String validate() {
		return validate(getValue());
	}

	/**
	 * @return a message for the user if the given text is not a valid value, otherwise null
	 */
	public String validate(String value) {
		if (!optional && StringUtil.isEmpty(value)) {
			String label = getLabel() == null ? getName() : getLabel();
			return label + " cannot be left blank";
		}
		return null;
	}
}
