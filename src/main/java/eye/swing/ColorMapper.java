/*
 * Turns free-form color names into AWT colors. The first call builds a map of Color's static
 * constants plus a few extra names. Every later lookup normalises the name and tries an exact
 * match, then a "dark" or "light" prefix applied to a known base color.
 */
package eye.swing;

import java.awt.Color;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Maps color names used in plots ("red", "dark green", "light blue") to colors.
 */
public class ColorMapper {

	private static Map<String, Color> colors;

	/** null when the name is not known */
	public static Color getColor(String name) {
		if (colors == null) {
			colors = createColors();
		}
		// Case and all whitespace are dropped. For example, " Dark  Green " becomes "darkgreen",
		// which has no entry, so the "dark" branch returns Color.green.darker().
		String key = name.trim().toLowerCase(Locale.ROOT).replaceAll("\\s+", "");
		Color color = colors.get(key);
		if (color != null) {
			return color;
		}
		if (key.startsWith("dark") && colors.containsKey(key.substring(4))) {
			return colors.get(key.substring(4)).darker();
		}
		if (key.startsWith("light") && colors.containsKey(key.substring(5))) {
			return Styles.lightenColor(colors.get(key.substring(5)), 0.4);
		}
		return null;
	}

	private static Map<String, Color> createColors() {
		Map<String, Color> map = new HashMap<>();
		for (Field f : Color.class.getFields()) {
			if (Modifier.isStatic(f.getModifiers()) && f.getType() == Color.class) {
				try {
					// Both Color.darkGray and Color.DARK_GRAY map to the key "darkgray", so either
					// spelling finds the constant before the prefix rule is tried.
					map.put(f.getName().toLowerCase(Locale.ROOT).replace("_", ""), (Color) f.get(null));
				} catch (IllegalAccessException e) {
					// public constants only
				}
			}
		}
		// Names that Color has no constant for; "grey" is mapped to the same value as "gray".
		map.put("purple", new Color(128, 0, 128));
		map.put("brown", new Color(139, 69, 19));
		map.put("navy", new Color(0, 0, 128));
		map.put("teal", new Color(0, 128, 128));
		map.put("olive", new Color(128, 128, 0));
		map.put("maroon", new Color(128, 0, 0));
		map.put("gold", new Color(255, 215, 0));
		map.put("violet", new Color(238, 130, 238));
		map.put("grey", Color.gray);
		return map;
	}

}
