package eye.vodel.common;

import eye.util.DateUtil;
import eye.util.StringUtil;
import eye.vodel.FieldVodel;

import java.util.Date;

/**
 * A field holding a date.
 */
public class DateVodel extends FieldVodel<Date> {

	public DateVodel() {
	}

	public DateVodel(String name) {
		setName(name);
	}

	@Override
	public String formatValue() {
		if (value == null) {
			return getDefaultContent();
		}
		return DateUtil.format(value);
	}

	/** sets the date the user typed (or gave in the server's format) */
	@Override
	public void populate(String toParse) {
		if (StringUtil.isEmpty(toParse)) {
			setValue(null, true);
		} else if (toParse.matches("\\d{4}-\\d{2}-\\d{2}.*")) {
			setValue(DateUtil.parseServer(toParse.substring(0, 10)), true);
		} else {
			setValue(DateUtil.parseUserDate(toParse), true);
		}
	}
}
