// Stand-in for JIDE TreeMap's RenderingFactory: the registered tile renderings; a cushion shading is registered when none is.
package com.jidesoft.treemap;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RadialGradientPaint;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;

public final class RenderingFactory {
	private static final RenderingFactory INSTANCE = new RenderingFactory();

	private final List<Rendering> renderings = new ArrayList<>();

	private RenderingFactory() {
	}

	public static RenderingFactory getInstance() {
		return INSTANCE;
	}

	public List<Rendering> getRenderings() {
		return renderings;
	}

	/** The first registered rendering. */
	public Rendering getRendering() {
		if (renderings.isEmpty()) {
			renderings.add(new CushionRendering());
		}
		return renderings.get(0);
	}

	/** The colour, lit from above at lightX and darkened away from the light. */
	private static final class CushionRendering implements Rendering {
		@Override
		public void fill(Graphics2D g, Rectangle2D tile, Color color, double ambient, double lightX) {
			g.setColor(color);
			g.fill(tile);
			double shade = Math.max(0, Math.min(1, 1 - ambient));
			if (shade == 0 || tile.getWidth() < 3 || tile.getHeight() < 3) {
				return;
			}
			Point2D light = new Point2D.Double(tile.getX() + tile.getWidth() * lightX, tile.getY() + tile.getHeight() * 0.3);
			float radius = (float) Math.max(tile.getWidth(), tile.getHeight());
			g.setPaint(new RadialGradientPaint(light, radius, new float[] { 0f, 0.5f, 1f },
					new Color[] { new Color(255, 255, 255, (int) (150 * shade)), new Color(255, 255, 255, 0),
							new Color(0, 0, 0, (int) (170 * shade)) }));
			g.fill(tile);
		}
	}
}
