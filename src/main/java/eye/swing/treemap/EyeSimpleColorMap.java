package eye.swing.treemap;

import com.jidesoft.colormap.SimpleColorMap;
import com.jidesoft.interval.Interval;
import com.jidesoft.palette.Palette;

import java.awt.Color;

/**
 * A color map from an interval of values to a palette, that can be let go of (see {@link #clear()}) when its map
 * is thrown away.
 */
public class EyeSimpleColorMap extends SimpleColorMap {
	/** true once cleared; a dead map must not be used again */
	public boolean dead;

	public EyeSimpleColorMap(Interval interval, Palette palette) {
		super(interval, palette);
	}

	/** lets go of the interval and palette of any simple color map */
	public static void clear(SimpleColorMap map) {
		if (map instanceof EyeSimpleColorMap) {
			((EyeSimpleColorMap) map).clear();
		} else if (map != null) {
			map.setInterval(null);
			map.setPalette(null);
		}
	}

	public void clear() {
		dead = true;
		setInterval(null);
		setPalette(null);
	}

	/** the color at the given position of the palette (clamped to the palette) */
	public Color getColor(int index) {
		Palette palette = getPalette();
		if (palette == null || palette.getColorCount() == 0) {
			return getNullColor();
		}
		return palette.getColor(Math.max(0, Math.min(palette.getColorCount() - 1, index)));
	}
}
