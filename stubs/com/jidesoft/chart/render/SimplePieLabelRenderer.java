// Stand-in for JIDE Charts' render.SimplePieLabelRenderer: a segment label as text in an outlined box.
package com.jidesoft.chart.render;

import com.jidesoft.chart.Chart;
import com.jidesoft.chart.model.ChartModel;
import com.jidesoft.chart.model.Chartable;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Stroke;
import java.awt.geom.Point2D;
import java.awt.geom.RoundRectangle2D;

public class SimplePieLabelRenderer implements PieLabelRenderer {
	private Color labelColor = Color.black;
	private Stroke outlineStroke = new BasicStroke(1f);
	private Font labelFont;

	public void setLabelColor(Color labelColor) {
		this.labelColor = labelColor;
	}

	public void setOutlineStroke(Stroke outlineStroke) {
		this.outlineStroke = outlineStroke;
	}

	public void setLabelFont(Font labelFont) {
		this.labelFont = labelFont;
	}

	protected Color createBackground(Chart chart, ChartModel model, Chartable point) {
		return new Color(255, 255, 255, 200);
	}

	protected Color createLabelColor(Chart chart, ChartModel model, Chartable point) {
		return labelColor;
	}

	protected Color createOutlineColor(Chart chart, ChartModel model, Chartable point) {
		return Color.gray;
	}

	@Override
	public void renderLabel(Graphics2D g, Chart chart, ChartModel model, Chartable point, String label,
			Point2D anchor) {
		String text = plain(label);
		if (text.isEmpty()) {
			return;
		}
		Font font = labelFont != null ? labelFont : chart.getFont();
		g.setFont(font);
		FontMetrics fm = g.getFontMetrics();
		int pad = 3;
		double w = fm.stringWidth(text) + 2 * pad;
		double h = fm.getHeight() + pad;
		RoundRectangle2D box = new RoundRectangle2D.Double(anchor.getX() - w / 2, anchor.getY() - h / 2, w, h, 6, 6);
		Color background = createBackground(chart, model, point);
		if (background != null) {
			g.setColor(background);
			g.fill(box);
		}
		Color outline = createOutlineColor(chart, model, point);
		if (outline != null) {
			g.setStroke(outlineStroke);
			g.setColor(outline);
			g.draw(box);
		}
		g.setColor(createLabelColor(chart, model, point));
		g.drawString(text, (float) (box.getX() + pad), (float) (box.getY() + pad / 2.0 + fm.getAscent()));
	}

	/** Labels may be HTML: draw their text only. */
	private static String plain(String label) {
		if (label == null) {
			return "";
		}
		return label.replaceAll("<[^>]*>", " ").replace("&nbsp;", " ").replace("&amp;", "&").replace("&lt;", "<")
				.replace("&gt;", ">").replaceAll("\\s+", " ").trim();
	}
}
