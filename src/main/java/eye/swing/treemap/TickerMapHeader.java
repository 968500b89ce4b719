package eye.swing.treemap;

import com.jidesoft.treemap.AbstractTreeMapNode;
import com.jidesoft.treemap.TreeMapHeaderRenderer;
import com.jidesoft.treemap.TreeMapView;

import eye.util.NumberUtil;
import eye.util.ObjectUtil;
import eye.vodel.page.Env;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;

/**
 * The header of a group of tiles: the group's name and the average score of its stocks, in the score's color.
 */
public class TickerMapHeader implements TreeMapHeaderRenderer {
	private final TickerMapView view;

	public TickerMapHeader(TickerMapView view) {
		this.view = view;
	}

	@Override
	public void paintHeader(Graphics2D g, TreeMapView<?> treeMapView, AbstractTreeMapNode node, Rectangle2D bounds,
			Font font, Color foreground) {
		String label = node.getLabelName();
		if (label == null) {
			return;
		}
		g.setFont(font);
		FontMetrics fm = g.getFontMetrics();
		float y = (float) (bounds.getY() + 1 + fm.getAscent());
		g.setColor(foreground);
		g.drawString(label, (float) bounds.getX() + 3, y);
		// the map of a page left behind may still repaint: its score belongs to that page
		if (view.score == null || view.getVodel() == null || !view.getVodel().isDescendantOf(Env.getPage())) {
			return;
		}
		double average = view.getAggregateValue(node, view.score);
		if (Double.isNaN(average)) {
			return;
		}
		String text = view.isScoreCustom() ? ObjectUtil.format(average) : NumberUtil.formatAsPercent(average);
		float x = (float) (bounds.getX() + bounds.getWidth() - fm.stringWidth(text) - 3);
		if (x > bounds.getX() + fm.stringWidth(label) + 10) {
			Color color = view.getColor(average);
			g.setColor(color == null ? foreground : color.brighter());
			g.drawString(text, x, y);
		}
	}
}
