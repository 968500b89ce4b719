// Stand-in for JIDE Charts' annotation.AutoPositionedLabel: a label text (plain or HTML) with colour and font.
package com.jidesoft.chart.annotation;

import java.awt.Color;
import java.awt.Font;

public class AutoPositionedLabel {
	private final String label;
	private final Color color;
	private Font font;

	public AutoPositionedLabel(String label) {
		this(label, null);
	}

	public AutoPositionedLabel(String label, Color color) {
		this.label = label;
		this.color = color;
	}

	public String getLabel() {
		return label;
	}

	public Color getColor() {
		return color;
	}

	public Font getFont() {
		return font;
	}

	public void setFont(Font font) {
		this.font = font;
	}

	@Override
	public String toString() {
		return label;
	}
}
