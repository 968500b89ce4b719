package eye.util;

import org.apache.commons.lang3.BooleanUtils;

public class BooleanUtil {

	/** True for Boolean.TRUE, non-zero numbers and texts such as "true", "yes", "on", "y" */
	public static boolean isTrue(Object value) {
		return Boolean.TRUE.equals(toBooleanObject(value));
	}

	/** The value as a Boolean, or null if it is null or not understood */
	public static Boolean toBooleanObject(Object value) {
		if (value == null || value instanceof Boolean) {
			return (Boolean) value;
		}
		if (value instanceof Number) {
			double d = ((Number) value).doubleValue();
			return Double.isNaN(d) ? null : d != 0;
		}
		return BooleanUtils.toBooleanObject(value.toString().trim());
	}
}
