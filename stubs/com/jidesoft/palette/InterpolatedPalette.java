// Stand-in for JIDE's palette.InterpolatedPalette: 256 colours blended evenly through a base palette's colours.
package com.jidesoft.palette;

import java.awt.Color;

public class InterpolatedPalette implements MutablePalette {
	private static final int STEPS = 256;

	private final Palette base;

	public InterpolatedPalette(Palette base) {
		this.base = base;
	}

	@Override
	public int getColorCount() {
		return base.getColorCount() == 0 ? 0 : STEPS;
	}

	@Override
	public Color getColor(int index) {
		int n = base.getColorCount();
		if (n == 1) {
			return base.getColor(0);
		}
		double t = (double) index / (STEPS - 1) * (n - 1);
		int i = Math.min(n - 2, (int) Math.floor(t));
		double f = t - i;
		Color a = base.getColor(i);
		Color b = base.getColor(i + 1);
		return new Color(mix(a.getRed(), b.getRed(), f), mix(a.getGreen(), b.getGreen(), f),
				mix(a.getBlue(), b.getBlue(), f), mix(a.getAlpha(), b.getAlpha(), f));
	}

	private static int mix(int a, int b, double f) {
		return (int) Math.round(a + (b - a) * f);
	}
}
