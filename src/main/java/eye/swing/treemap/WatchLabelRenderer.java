package eye.swing.treemap;

import com.jidesoft.treemap.AbstractTreeMapNode;

import eye.service.stock.Signal;

/**
 * Labels the tiles of a watchlist: the symbol, and below it the signal (buy, sell) if any, else the score.
 */
public class WatchLabelRenderer extends TickerLabelRenderer {
	private static final WatchLabelRenderer INSTANCE = new WatchLabelRenderer();

	public static WatchLabelRenderer get() {
		return INSTANCE;
	}

	@Override
	protected String getSecondLine(AbstractTreeMapNode node) {
		if (node instanceof TickerLeaf && ((TickerLeaf) node).owner.view instanceof WatchMapView) {
			WatchMapView map = (WatchMapView) ((TickerLeaf) node).owner.view;
			if (map.action != null) {
				Object action = map.action.getValue(node);
				if (action != null) {
					Signal signal = Signal.parse((String) action);
					if (signal == Signal.buy || signal == Signal.sell) {
						String title = signal.getTitle();
						return ((WatchLeaf) node).isShorted ? title + " (short)" : title;
					}
				}
			}
		}
		return super.getSecondLine(node);
	}
}
