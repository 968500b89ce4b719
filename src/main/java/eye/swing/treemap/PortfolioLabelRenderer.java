package eye.swing.treemap;

import com.jidesoft.treemap.AbstractTreeMapNode;

import eye.util.NumberUtil;

/**
 * Labels the tiles of a portfolio's positions: the symbol, and below it the number of shares held.
 */
public class PortfolioLabelRenderer extends TickerLabelRenderer {
	private static final PortfolioLabelRenderer INSTANCE = new PortfolioLabelRenderer();
	private BackMapView view;

	public static PortfolioLabelRenderer get() {
		return INSTANCE;
	}

	/** the portfolio map being drawn; null when it goes away */
	public void setView(BackMapView view) {
		this.view = view;
	}

	@Override
	protected String getSecondLine(AbstractTreeMapNode node) {
		if (view == null || !(node instanceof TickerLeaf) || view.getSource() == null
				|| !view.getSource().containsColumn("Shares")) {
			return super.getSecondLine(node);
		}
		Object[] row = view.getRowById(((TickerLeaf) node).rowId);
		if (row == null) {
			return super.getSecondLine(node);
		}
		Object shares = row[view.getSource().findColumn("Shares")];
		return shares instanceof Number ? NumberUtil.formatNumber(shares) + " shares" : super.getSecondLine(node);
	}
}
