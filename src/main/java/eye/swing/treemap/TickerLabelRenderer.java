package eye.swing.treemap;

import com.jidesoft.treemap.AbstractTreeMapNode;
import com.jidesoft.treemap.DefaultTreeMapLabelRenderer;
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
 * Labels a stock's tile with its symbol, and its score below when there is room.
 */
public class TickerLabelRenderer extends DefaultTreeMapLabelRenderer {
	private static final TickerLabelRenderer INSTANCE = new TickerLabelRenderer();
	/** the leaf painted last */
	public AbstractTreeMapNode leaf;

	public static TickerLabelRenderer get() {
		return INSTANCE;
	}

	@Override
	public void paintLabel(Graphics2D g, TreeMapView<?> view, AbstractTreeMapNode node, Rectangle2D bounds,
			Color background) {
		leaf = node;
		String second = getSecondLine(node);
		if (second == null || bounds.getHeight() < 36) {
			super.paintLabel(g, view, node, bounds, background);
			return;
		}
		Rectangle2D top = new Rectangle2D.Double(bounds.getX(), bounds.getY(), bounds.getWidth(), bounds.getHeight() * 0.6);
		super.paintLabel(g, view, node, top, background);
		Font font = view.getFont().deriveFont((float) Math.max(8, Math.min(14, bounds.getHeight() * 0.15)));
		FontMetrics fm = g.getFontMetrics(font);
		if (fm.stringWidth(second) < bounds.getWidth() - 4) {
			g.setFont(font);
			g.setColor(contrast(background));
			g.drawString(second, (float) (bounds.getCenterX() - fm.stringWidth(second) / 2.0),
					(float) (bounds.getY() + bounds.getHeight() * 0.6 + fm.getAscent()));
		}
	}

	/** the text under the symbol: the score of the stock, or null */
	protected String getSecondLine(AbstractTreeMapNode node) {
		if (!(node instanceof TickerLeaf)) {
			return null;
		}
		TickerMapView map = ((TickerLeaf) node).owner.view;
		// the map of a page left behind may still repaint: its score belongs to that page
		if (map.score == null || !map.getVodel().isDescendantOf(Env.getPage())) {
			return null;
		}
		Object score = map.score.getValue(node);
		if (!(score instanceof Number) || Double.isNaN(((Number) score).doubleValue())) {
			return null;
		}
		// a return prints as the holdings table prints its score
		return map.isScoreCustom() ? ObjectUtil.format(score) : NumberUtil.formatAsPercent(score);
	}
}
