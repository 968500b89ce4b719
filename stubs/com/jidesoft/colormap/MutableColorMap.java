// Stand-in for JIDE's colormap.MutableColorMap: maps values to colours; its interval and palette can change.
package com.jidesoft.colormap;

import com.jidesoft.interval.Interval;
import com.jidesoft.palette.Palette;

import java.awt.Color;

public interface MutableColorMap {
	Color getColor(Object value);

	void setInterval(Interval interval);

	void setPalette(Palette palette);
}
