// Stand-in for JIDE TreeMap's default label renderer: the node's label name centred, as large as the tile allows.
package com.jidesoft.treemap;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;

public class DefaultTreeMapLabelRenderer implements TreeMapLabelRenderer {
	private static final float MIN_SIZE = 7f;

	@Override
	public void paintLabel(Graphics2D g, TreeMapView<?> view, AbstractTreeMapNode node, Rectangle2D bounds,
			Color background) {
		String text = node.getLabelName();
		if (text == null || text.isEmpty()) {
			return;
		}
		Font base = view.getFont();
		float size = (float) Math.min(base.getSize2D() * 1.6, bounds.getHeight() * 0.5);
		Font font = base.deriveFont(Font.BOLD, size);
		FontMetrics fm = g.getFontMetrics(font);
		while (size > MIN_SIZE && fm.stringWidth(text) > bounds.getWidth() - 4) {
			size -= 1f;
			font = font.deriveFont(size);
			fm = g.getFontMetrics(font);
		}
		if (size < MIN_SIZE || fm.stringWidth(text) > bounds.getWidth() - 4) {
			return;
		}
		g.setFont(font);
		g.setColor(contrast(background));
		g.drawString(text, (float) (bounds.getCenterX() - fm.stringWidth(text) / 2.0),
				(float) (bounds.getCenterY() + (fm.getAscent() - fm.getDescent()) / 2.0));
	}

	/** Black or white, whichever reads better on the background. */
	public static Color contrast(Color background) {
		if (background == null) {
			return Color.black;
		}
		double luminance = 0.299 * background.getRed() + 0.587 * background.getGreen() + 0.114 * background.getBlue();
		return luminance < 140 ? Color.white : Color.black;
	}
}
