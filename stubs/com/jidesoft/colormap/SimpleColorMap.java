// Stand-in for JIDE's colormap.SimpleColorMap: a number's place in an interval picks a palette colour.
package com.jidesoft.colormap;

import com.jidesoft.interval.Interval;
import com.jidesoft.palette.Palette;

import java.awt.Color;

public class SimpleColorMap implements MutableColorMap {
	private Interval interval;
	private Palette palette;
	private Color nullColor = Color.lightGray;

	public SimpleColorMap(Interval interval, Palette palette) {
		this.interval = interval;
		this.palette = palette;
	}

	/** Values below the interval get the first colour, above it the last; non-numbers get the null colour. */
	public Color getColor(Object value) {
		if (!(value instanceof Number) || palette == null || palette.getColorCount() == 0 || interval == null) {
			return nullColor;
		}
		double v = ((Number) value).doubleValue();
		if (Double.isNaN(v)) {
			return nullColor;
		}
		double extent = interval.getExtent();
		double t = extent == 0 ? 0.5 : (v - interval.getStart()) / extent;
		t = Math.max(0, Math.min(1, t));
		int n = palette.getColorCount();
		return palette.getColor((int) Math.round(t * (n - 1)));
	}

	public Interval getInterval() {
		return interval;
	}

	@Override
	public void setInterval(Interval interval) {
		this.interval = interval;
	}

	public Palette getPalette() {
		return palette;
	}

	@Override
	public void setPalette(Palette palette) {
		this.palette = palette;
	}

	public Color getNullColor() {
		return nullColor;
	}

	public void setNullColor(Color nullColor) {
		this.nullColor = nullColor;
	}
}
