package eye.swing;

import java.awt.Color;
import java.util.HashMap;
import java.util.Map;

/**
 * Generates colors: a palette handed out in turn (one color per key), and the even/odd shades used for
 * nested terms.
 */
public class ColorGen {

	private final Color[] colors;
	/** how many colors each key (e.g. a chart) was handed */
	private final Map<Object, Integer> handedOut = new HashMap<>();

	public ColorGen(Color... colors) {
		this.colors = colors;
	}

	public ColorGen(String hexColor) {
		Color base = Color.decode(hexColor);
		this.colors = new Color[] { base, base.brighter(), base.darker() };
	}

	/** the key's next color: each key (a chart, its points or indicators) goes through the palette in turn */
	public Color next(Object key) {
		return get(handedOut.merge(key, 1, Integer::sum) - 1);
	}

	public Color genEvenOdd(int depth) {
		return colors[Math.floorMod(depth, Math.min(2, colors.length))];
	}

	public Color genDarkEvenOdd(int depth) {
		return darken(genEvenOdd(depth), 0.85);
	}

	public Color genTabEvenOdd(int depth) {
		return Styles.lightenColor(genEvenOdd(depth), 0.3);
	}

	public Color genDarkTabEvenOdd(int depth) {
		return darken(genTabEvenOdd(depth), 0.85);
	}

	public Color genVerticalBackground(int depth) {
		return Styles.lightenColor(genEvenOdd(depth), 0.6);
	}

	/** the i-th color: the palette, then shifted hues of it */
	private Color get(int i) {
		Color c = colors[i % colors.length];
		int round = i / colors.length;
		if (round == 0) {
			return c;
		}
		float[] hsb = Color.RGBtoHSB(c.getRed(), c.getGreen(), c.getBlue(), null);
		float hue = (hsb[0] + round * 0.13f) % 1f;
		Color shifted = Color.getHSBColor(hue, hsb[1], hsb[2]);
		return new Color(shifted.getRed(), shifted.getGreen(), shifted.getBlue(), c.getAlpha());
	}

	private static Color darken(Color c, double amount) {
		return new Color((int) (c.getRed() * amount), (int) (c.getGreen() * amount), (int) (c.getBlue() * amount),
				c.getAlpha());
	}

}
