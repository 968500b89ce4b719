// Stand-in for JIDE's palette.FixedPalette: a palette of the given colours.
package com.jidesoft.palette;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FixedPalette implements MutablePalette {
	private final List<Color> colors;

	public FixedPalette(Color... colors) {
		this(Arrays.asList(colors));
	}

	public FixedPalette(List<Color> colors) {
		this.colors = new ArrayList<>(colors);
	}

	@Override
	public int getColorCount() {
		return colors.size();
	}

	@Override
	public Color getColor(int index) {
		return colors.get(index);
	}
}
