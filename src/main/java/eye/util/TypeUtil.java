package eye.util;

import java.util.Collection;
import java.util.Map;

public class TypeUtil {

	/** True if the value is not null and not empty (strings, collections, maps, arrays and iterables) */
	public static boolean hasContents(Object value) {
		if (value == null) {
			return false;
		} else if (value instanceof CharSequence) {
			return ((CharSequence) value).length() > 0;
		} else if (value instanceof Collection) {
			return !((Collection<?>) value).isEmpty();
		} else if (value instanceof Map) {
			return !((Map<?, ?>) value).isEmpty();
		} else if (value.getClass().isArray()) {
			return java.lang.reflect.Array.getLength(value) > 0;
		} else if (value instanceof Iterable) {
			return ((Iterable<?>) value).iterator().hasNext();
		}
		return true;
	}
}
