package eye.util;

import java.util.LinkedHashMap;

/** A map by name, e.g. a table row by column name. Keeps the order in which the entries were put. */
public class EyeMap<V> extends LinkedHashMap<String, V> {
	private static final long serialVersionUID = 1L;

	/** The value for the key, which must be there */
	public V require(String key) {
		V value = get(key);
		if (value == null) {
			throw new IllegalStateException(key + " is missing from " + keySet());
		}
		return value;
	}
}
