package eye.client;

import eye.transfer.EyeType;

import java.util.Date;

/**
 * The Java class of the values a table column of a given type holds.
 */
public class EyeTypeLinker {

	public static Class<?> getType(EyeType type) {
		if (type == null) {
			return Object.class;
		}
		switch (type) {
		case Boolean:
			return Boolean.class;
		case Float:
		case Price:
		case Percent:
			return Double.class;
		case Integer:
			return Integer.class;
		case Long:
		case Date: // loaded as milliseconds
			return Long.class;
		case DateOnly:
		case DateTime:
			return Date.class;
		case String:
			return String.class;
		default:
			return Object.class;
		}
	}
}
