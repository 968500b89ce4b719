package eye.client.service.stock;

import eye.page.stock.WatchMapVodel;
import eye.service.ServiceEnv;
import eye.service.stock.TickerTable;
import eye.swing.EyeWorker;
import eye.swing.common.table.RowFilterTable;
import eye.transfer.EyeTable;
import eye.transfer.EyeTableModel;
import eye.vodel.common.TickerMapVodel;
import eye.vodel.page.Env;

/**
 * The model behind a ticker map: server results joined with the ticker
 * metadata (a {@link TickerTable}), optionally seen through a row filter.
 */
public class TickerTableModel extends EyeTableModel {

	private final TickerTable tickers;
	private final TickerMapVodel owner;

	public TickerTableModel(EyeTable data, TickerMapVodel owner, RowFilterTable.RowFilter filter) {
		this(toTickerTable(data, owner), owner, filter);
	}

	private TickerTableModel(TickerTable tickers, TickerMapVodel owner, RowFilterTable.RowFilter filter) {
		super(wrap(tickers, filter));
		this.owner = owner;
		this.tickers = tickers;
	}

	private static TickerTable toTickerTable(EyeTable data, TickerMapVodel owner) {
		if (data instanceof TickerTable) {
			return (TickerTable) data;
		}
		return new TickerTable(data, owner instanceof WatchMapVodel);
	}

	private static EyeTable wrap(TickerTable table, RowFilterTable.RowFilter filter) {
		if (filter == null) {
			return table;
		}
		return new RowFilterTable(table, filter);
	}

	public TickerTable getTickerTable() {
		return tickers;
	}

	/** sorts the rows by the owner's sort choice and tells the listeners */
	public void updateSort() {
		if (Env.get().getService(TickerSorterService.class) == null && ServiceEnv.isEventThread()) {
			// the sorter loads its table when first started: not on the event thread (as PieChartSlave)
			new EyeWorker() {
				@Override
				protected void doInBackground() {
					TickerSorterService.get();
				}

				@Override
				protected void done() {
					updateSort();
				}
			}.execute();
			return;
		}
		TickerSorterService.get().updateSort(tickers, owner);
		if (getTable() instanceof RowFilterTable) {
			// the filter (e.g. the dates of a backtest's chart) may have changed
			((RowFilterTable) getTable()).update();
		}
		fireTableDataChanged();
	}
}
