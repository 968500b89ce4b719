// Stand-in for JIDE Charts' ChartColor: named colours, each with a Highlight that charts fill in that colour.
package com.jidesoft.chart;

import com.jidesoft.chart.model.Highlight;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;

public class ChartColor extends Color {
	private static final List<ChartColor> ALL = new ArrayList<>();

	public static final ChartColor blue = new ChartColor("blue", 0x3c6fb4);
	public static final ChartColor lightGray = new ChartColor("lightGray", 0xc0c0c0);
	public static final ChartColor red = new ChartColor("red", 0xc83c3c);

	private final Highlight highlight;

	private ChartColor(String name, int rgb) {
		super(rgb);
		highlight = new Highlight(name);
		ALL.add(this);
	}

	public Highlight getHighlight() {
		return highlight;
	}

	/** The colour whose highlight this is, or null. */
	static ChartColor forHighlight(Highlight h) {
		for (ChartColor c : ALL) {
			if (c.highlight == h) {
				return c;
			}
		}
		return null;
	}
}
