/*
 * Writes simulator trades into one "orders" table for transfer, and turns a row of such a table
 * back into one HTML line describing the trade. The column names are shared: toRecord writes them
 * and toHandle reads them back by name.
 */
package eye.service.stock;

import eye.service.EyeService;
import eye.service.ServiceUtil;
import eye.transfer.EyeRecord;
import eye.transfer.EyeTable;
import eye.transfer.EyeType;
import eye.util.DateUtil;
import eye.util.NumberUtil;
import eye.util.ObjectUtil;

import java.util.List;

/**
 * Simulator trades as they travel: the table "orders" with one row per trade.
 */
public class OrderService extends EyeService {
	public static final String TABLE = "orders";
	public static final String ORDER_ID = "order-id";
	public static final String TICKER_ID = "TickerId";
	public static final String SHARES = "shares";
	public static final String PRICE = "price";
	public static final String DATE = "date";
	public static final String PENDING = "is-pending";
	public static final String PORTFOLIO = "portfolio";

	public OrderService() {
		setGlobalService(true);
	}

	public static OrderService get() {
		return ServiceUtil.requireService(OrderService.class);
	}

	/** a line describing the trade with that id in the table */
	public String toHandle(Object orderId, EyeTable table) {
		table.init();
		int idCol = table.findColumn(ORDER_ID);
		for (int row = 0; row < table.getRowCount(); row++) {
			// The first row whose id matches is used, so any later row with the same id is never
			// reached.
			if (ObjectUtil.equals(table.getValueAt(row, idCol), orderId)) {
				double shares = NumberUtil.toDouble(table.getValueAt(row, SHARES));
				String tickerId = table.getValueAt(row, TICKER_ID);
				TickerService.Ticker ticker = TickerService.get().getTickerById(tickerId);
				String name = ticker == null ? tickerId : ticker.getHtmlLabel();
				// Negative shares mean a sale or a short, and the count is shown without its sign,
				// so -50 reads as "Sold or shorted 50 shares".
				String verb = shares < 0 ? "Sold or shorted " : "Bought ";
				return "<HTML>" + verb + NumberUtil.formatWithUnits(Math.abs(shares)) + " shares of " + name + " at "
						+ NumberUtil.formatCash(table.getValueAt(row, PRICE)) + " on "
						+ DateUtil.displayFormat.format(DateUtil.toDate(table.getValueAt(row, DATE)));
			}
		}
		// When no row has that id, the line falls back to the bare id.
		return "Order " + orderId;
	}

	public EyeRecord toRecord(List<StockOrder> orders) {
		EyeTable table = new EyeTable(TABLE);
		table.addColumn(ORDER_ID, EyeType.Long);
		table.addColumn(TICKER_ID, EyeType.String);
		table.addColumn(SHARES, EyeType.Float);
		table.addColumn(PRICE, EyeType.Price);
		table.addColumn(DATE, EyeType.Date);
		table.addColumn(PENDING, EyeType.Boolean);
		table.addColumn(PORTFOLIO, EyeType.String);
		for (StockOrder order : orders) {
			// An order with no id yet is written with id 0, and its date as epoch milliseconds.
			// Values must follow the column order added above.
			table.addRow(order.orderId == null ? 0L : order.orderId, order.getTickerId(), order.getShares(),
					order.getPrice(), order.getDate().getTime(), order.isPending(), order.getPortfolio());
		}
		EyeRecord record = new EyeRecord();
		record.add(table);
		return record;
	}

	@Override
	protected void init() {
	}
}
