package eye.swing.treemap;

import eye.service.stock.PosType;

/**
 * The tile of a stock of a watchlist, which also knows whether the stock is held short.
 */
public class WatchLeaf extends TickerLeaf {
	public final boolean isShorted;

	public WatchLeaf(WatchTreeMapModel owner, int index) {
		super(owner, index);
		boolean shorted = false;
		if (owner.view.positionType != null) {
			Object type = owner.getTableModel().getValueAt(index, owner.view.positionType.getIndex());
			shorted = type != null && PosType.isShort(type);
		}
		isShorted = shorted;
	}
}
