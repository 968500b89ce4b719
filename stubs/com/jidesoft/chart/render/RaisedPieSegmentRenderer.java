// Stand-in for JIDE Charts' render.RaisedPieSegmentRenderer: fills segments with a radial shade so they look raised.
package com.jidesoft.chart.render;

import com.jidesoft.chart.Chart;
import com.jidesoft.chart.model.ChartModel;
import com.jidesoft.chart.model.Chartable;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RadialGradientPaint;
import java.awt.geom.Arc2D;
import java.awt.geom.Point2D;

public class RaisedPieSegmentRenderer extends AbstractPieSegmentRenderer {

	@Override
	public void renderSegment(Graphics2D g, Chart chart, ChartModel model, Chartable point, Arc2D segment, Color fill,
			Color outline, boolean highlighted) {
		Point2D center = new Point2D.Double(segment.getCenterX(), segment.getCenterY());
		float radius = (float) Math.max(1, segment.getWidth() / 2);
		Color light = blend(fill, Color.white, 0.35f);
		Color dark = blend(fill, Color.black, 0.25f);
		g.setPaint(new RadialGradientPaint(center, radius, new float[] { 0f, 0.75f, 1f },
				new Color[] { light, fill, dark }));
		g.fill(segment);
		if (isAlwaysShowOutlines() || highlighted) {
			g.setStroke(new BasicStroke(highlighted ? 2.5f : 1f));
			g.setColor(outline == null ? dark : outline);
			g.draw(segment);
		}
	}

	private static Color blend(Color a, Color b, float t) {
		return new Color(Math.round(a.getRed() + (b.getRed() - a.getRed()) * t),
				Math.round(a.getGreen() + (b.getGreen() - a.getGreen()) * t),
				Math.round(a.getBlue() + (b.getBlue() - a.getBlue()) * t), a.getAlpha());
	}
}
