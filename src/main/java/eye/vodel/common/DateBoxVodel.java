package eye.vodel.common;

import eye.util.DateUtil;

import java.util.Date;

/**
 * A date input, limited to the dates between min and max (when set).
 */
public class DateBoxVodel extends DateVodel {

	/** earliest date allowed, or null */
	public Date min;

	/** latest date allowed, or null; today by default */
	public Date max = DateUtil.getPureDate();

	public DateBoxVodel() {
	}

	public DateBoxVodel(Date value) {
		setValue(value, false);
	}

	public DateBoxVodel(String name, Date value) {
		setName(name);
		setValue(value, false);
	}

	/** whether this date is after the other one's */
	public boolean after(DateBoxVodel other) {
		return getValue().after(other.getValue());
	}

	@Override
	public String validate() {
		Date date = getValue();
		if (date == null) {
			return null;
		}
		String label = getLabel() == null ? "The date" : getLabel();
		if (min != null && date.before(min)) {
			return label + " may not be before " + DateUtil.format(min);
		}
		if (max != null && DateUtil.getPure(date).after(max)) {
			return label + " may not be after " + DateUtil.format(max);
		}
		return null;
	}
}
