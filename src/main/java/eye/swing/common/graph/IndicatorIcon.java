/*
 * Paints a 12-pixel icon whose colored square is inset 2 pixels on each side and outlined in gray;
 * the color starts as white until setColor changes it.
 */
package eye.swing.common.graph;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;

import javax.swing.Icon;

/**
 * Small colored square showing the color of the selected indicator.
 */
public class IndicatorIcon implements Icon {
	private static final int SIZE = 12;
	private Color color = Color.white;

	public void setColor(Color color) {
		this.color = color;
	}

	@Override
	public void paintIcon(Component c, Graphics g, int x, int y) {
		g.setColor(color);
		g.fillRect(x + 2, y + 2, SIZE - 4, SIZE - 4);
		g.setColor(Color.gray);
		g.drawRect(x + 2, y + 2, SIZE - 4, SIZE - 4);
	}

	@Override
	public int getIconWidth() {
		return SIZE;
	}

	@Override
	public int getIconHeight() {
		return SIZE;
	}
}
