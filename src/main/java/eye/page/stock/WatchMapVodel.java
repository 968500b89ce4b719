package eye.page.stock;

import eye.service.stock.PositionService;
import eye.service.stock.Signal;
import eye.service.stock.TickerService;
import eye.service.stock.TickerTable;
import eye.client.service.stock.TickerTableModel;
import eye.swing.common.table.RowFilterTable;
import eye.transfer.EyeTable;
import eye.transfer.EyeTableModel;
import eye.util.DateUtil;
import eye.util.EyeMap;
import eye.vodel.common.DateVodel;
import eye.vodel.common.StringVodel;
import eye.vodel.common.TickerMapVodel;
import eye.vodel.event.VodelRefreshEvent;

import java.util.ArrayList;
import java.util.List;

/**
 * The tree map of a watchlist (or of all holdings on the home page): one tile
 * per stock with the signal (action) for it.
 */
public class WatchMapVodel extends TickerMapVodel {

	public static final String SHOW_ALL = "All Stocks";
	public static final String SHOW_BUYS = "Buy Signals";
	public static final String SHOW_SELLS = "Sell Signals";
	public static final String SHOW_POSITIONS = "My Positions";

	/** which rows to show */
	public final ShowFilterVodel filter;

	/** the date the map is evaluated as of */
	public final DateVodel asOfDate;

	public WatchMapVodel(String name) {
		super(name, "watchBadScore", "watchGoodScore");
		filter = add(new ShowFilterVodel());
		filter.setName(name + "-show");
		asOfDate = add(new DateVodel());
		asOfDate.setName("as-of-date");
		asOfDate.setValue(DateUtil.getPureDate(), false);
		asOfDate.setIgnoreForOutOfDate(true);
	}

	@Override
	protected EyeTableModel createModel(EyeTable data) {
		// the filter reads the columns of the ticker table (its position-type is added there)
		TickerTable tickers = data instanceof TickerTable ? (TickerTable) data : new TickerTable(data, true);
		TickerTableModel model = new TickerTableModel(tickers, this, new ShowRowFilter(tickers));
		// the watchlist results are in: the user's positions give their tiles size, value and type
		PositionService.get().process(model.getTickerTable());
		return model;
	}

	public String getNoResultsText() {
		if (!SHOW_ALL.equals(filter.getValue())) {
			return "No stocks match " + filter.getValue();
		}
		return "No stocks to show yet";
	}

	/** the index of the selected row, -1 if none */
	public int getSelectedIndex() {
		EyeMap<Object> value = getValue();
		TickerTable table = getTickerTable();
		if (value == null || table == null) {
			return -1;
		}
		Object[] row = table.getRowById(value.get(TickerService.ROW_ID));
		return row == null ? -1 : table.getRowIndex(row);
	}

	@Override
	public TickerTable getTickerTable() {
		return (TickerTable) super.getTickerTable();
	}

	/** re-reads the table and tells the views */
	public void refreshData() {
		if (getSource() == null || getSource().getTable() == null) {
			return;
		}
		updateData();
		refresh(VodelRefreshEvent.DATA);
	}

	/** the stock of the row was bought: show it as held */
	public void registerBuy(Object rowId) {
		updateById(rowId, "action", Signal.hold.name());
		refresh(VodelRefreshEvent.DATA);
	}

	public void removeById(Object rowId, boolean refresh) {
		TickerTable table = getTickerTable();
		if (table == null || table.getRowById(rowId) == null) {
			return;
		}
		table.removeRowById(rowId, true);
		if (refresh) {
			getSource().fireTableDataChanged();
			refresh(VodelRefreshEvent.DATA);
		}
	}

	/**
	 * Hides the rows the show filter does not want.
	 */
	public final class ShowRowFilter extends RowFilterTable.RowFilter {
		private final int actionCol;
		private final int positionCol;

		public ShowRowFilter(EyeTable data) {
			actionCol = data.getColumnIndex("action");
			positionCol = data.getColumnIndex("position-type");
		}

		@Override
		public boolean isValueFiltered(Object[] row) {
			String show = filter.getValue();
			if (show == null || SHOW_ALL.equals(show)) {
				return false;
			}
			if (SHOW_POSITIONS.equals(show)) {
				return positionCol < 0 || row[positionCol] == null;
			}
			if (actionCol < 0 || row[actionCol] == null) {
				return true;
			}
			Signal signal = Signal.parse(row[actionCol].toString());
			if (SHOW_BUYS.equals(show)) {
				return signal == null || !signal.isEnter();
			}
			return signal == null || !signal.isExit();
		}
	}

	/**
	 * The choice of rows shown in the map.
	 */
	public static class ShowFilterVodel extends StringVodel {

		public final List<String> options = new ArrayList<>();

		public ShowFilterVodel() {
			setType("ComboBox");
			saved = false;
			options.add(SHOW_ALL);
			options.add(SHOW_BUYS);
			options.add(SHOW_SELLS);
			setValue(SHOW_ALL, false);
			setLabel("Show");
		}

		/** offers the user's positions once there are some */
		public void addPositions() {
			if (!options.contains(SHOW_POSITIONS)) {
				options.add(SHOW_POSITIONS);
				refresh(VodelRefreshEvent.DATA);
			}
		}
	}
}
