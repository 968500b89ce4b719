// Stand-in for JIDE Charts' IntervalMarker: shades the plot between two x values (e.g. a time interval).
package com.jidesoft.chart;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.geom.Point2D;

public class IntervalMarker implements Drawable {
	private final Chart chart;
	private final long from;
	private final long to;
	private final Color color;

	public IntervalMarker(Chart chart, long from, long to, Color color) {
		this.chart = chart;
		this.from = from;
		this.to = to;
		this.color = color;
	}

	@Override
	public void draw(Graphics g) {
		Point a = chart.calculatePixelPoint(new Point2D.Double(from, 0), null);
		Point b = chart.calculatePixelPoint(new Point2D.Double(to, 0), null);
		if (a == null || b == null) {
			return;
		}
		int left = Math.min(a.x, b.x);
		int width = Math.max(1, Math.abs(b.x - a.x));
		g.setColor(color.getAlpha() == 255 ? new Color(color.getRed(), color.getGreen(), color.getBlue(), 70) : color);
		g.fillRect(left, 0, width, chart.getHeight());
	}
}
