package eye.swing.treemap;

import com.jidesoft.treemap.AbstractTreeMapNode;

import eye.service.stock.TickerService;

/**
 * The tile of one stock: knows its row id in the map's table and the title of its tool tip.
 */
public class TickerLeaf extends AbstractTreeMapNode {
	public final TickerTreeMapModel owner;
	/** the row id (TickerService.ROW_ID) of the stock in the map's table */
	public final int rowId;
	/** html heading for the tool tip: company and symbol */
	public String tooltipTitle;

	public TickerLeaf(TickerTreeMapModel owner, int index) {
		super(index);
		this.owner = owner;
		TickerMapView view = owner.view;
		this.rowId = view.id == null ? index : view.getRowIndex(index);
		String title = null;
		if (view.tickerIdCol != null) {
			Object tickerId = owner.getTableModel().getValueAt(index, view.tickerIdCol.getIndex());
			TickerService.Ticker ticker = tickerId == null ? null : TickerService.get().getTickerById((String) tickerId);
			if (ticker != null) {
				title = ticker.getCompany() + " (" + ticker.getSymbol() + ")";
			}
		}
		tooltipTitle = "<h2>" + (title == null ? "Row " + rowId : title) + "</h2>";
	}
}
