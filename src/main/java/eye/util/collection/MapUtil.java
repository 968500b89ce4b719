package eye.util.collection;

import java.util.HashMap;

public class MapUtil {

	/** A map of the given keys and values, in turn: create("id", "12", "label", "Mine") */
	public static HashMap<String, String> create(String... keysAndValues) {
		assert keysAndValues.length % 2 == 0 : "Keys and values should come in pairs";
		HashMap<String, String> map = new HashMap<String, String>();
		for (int i = 0; i + 1 < keysAndValues.length; i += 2) {
			map.put(keysAndValues[i], keysAndValues[i + 1]);
		}
		return map;
	}
}
