package eye.service.stock;

import eye.service.EyeService;
import eye.service.ServiceUtil;
import eye.service.integration.BrokerageService;
import eye.service.integration.SimBrokerageService;
import eye.transfer.EyeTable;
import eye.transfer.EyeType;
import eye.util.NamedMap;
import eye.util.NumberUtil;

import java.util.Date;
import java.util.List;

/**
 * The positions of the user, over all brokerage accounts. They travel as the
 * table "positions" (see {@link #toTable()}).
 */
public abstract class PositionService extends EyeService {
	public static final String TABLE = "positions";
	public static final String TICKER_ID = "TickerId";
	public static final String SHARES = "Shares";
	public static final String AVG_COST = "Avg_Cost";
	public static final String START_DATE = "Start_Date";
	public static final String BROKERAGE = "Brokerage";
	public static final String POSITION_TYPE = "Position_Type";

	public NamedMap<EyePosition> all;
	public boolean hasPositions;

	public static PositionService get() {
		return ServiceUtil.requireService(PositionService.class);
	}

	/** a watchlist that mirrors a brokerage account, labelled by the account */
	public static boolean isPositionWatchlist(String label) {
		if (label == null) {
			return false;
		}
		if (label.startsWith(SimBrokerageService.SHORT_NAME)) {
			return true;
		}
		BrokerageService brokerage = BrokerageService.get();
		return brokerage != null && brokerage.getPortName() != null && label.startsWith(brokerage.getPosLabel());
	}

	/** positions without a real brokerage behind them: entered by hand or in the simulator */
	public static boolean isVirtualBrokerage(String brokerage) {
		return brokerage == null || brokerage.startsWith(SimBrokerageService.SHORT_NAME);
	}

	public EyePosition getPosition(String tickerId) {
		return all == null ? null : all.get(tickerId);
	}

	public boolean hasPositions() {
		return hasPositions;
	}

	public boolean isVirtual(String brokerage) {
		return isVirtualBrokerage(brokerage);
	}

	public void loadPositions(EyeTable table) {
		table.init();
		NamedMap<EyePosition> positions = new NamedMap<>();
		for (int row = 0; row < table.getRowCount(); row++) {
			EyePosition pos = new EyePosition();
			pos.setTicker((String) table.getValueAt(row, TICKER_ID));
			pos.setShares(NumberUtil.toDouble(table.getValueAt(row, SHARES)));
			pos.avgCost = NumberUtil.toDouble(table.getValueAt(row, AVG_COST));
			pos.start = table.getDate(row, START_DATE);
			pos.setBrokerage(table.getValueAt(row, BROKERAGE));
			pos.setPositionType(PosType.getValue(table.getValueAt(row, POSITION_TYPE)));
			positions.put(pos);
		}
		all = positions;
		hasPositions = positions.getSize() > 0;
	}

	/** the watchlist results are in; subclasses adjust them to the positions */
	public abstract void process(TickerTable tickers);

	public void removePosition(String tickerId) {
		if (all != null) {
			all.remove(tickerId);
		}
	}

	public void setPositions(NamedMap<EyePosition> positions) {
		all = positions;
	}

	public EyeTable toTable() {
		EyeTable table = new EyeTable(TABLE);
		table.addColumn(TICKER_ID, EyeType.String);
		table.addColumn(SHARES, EyeType.Float);
		table.addColumn(AVG_COST, EyeType.Price);
		table.addColumn(START_DATE, EyeType.Date);
		table.addColumn(BROKERAGE, EyeType.String);
		table.addColumn(POSITION_TYPE, EyeType.String);
		if (all != null) {
			for (EyePosition pos : all.values()) {
				table.addRow(pos.getTickerId(), pos.getShares(), pos.avgCost,
						pos.start == null ? null : pos.start.getTime(), pos.getBrokerage(),
						pos.getPositionType().name());
			}
		}
		return table;
	}

	/** applies the simulator's trades to the positions */
	public void updateFromOrders(List<StockOrder> orders) {
		for (StockOrder order : orders) {
			updatePositionFromOrder(order);
		}
	}

	/**
	 * The average cost of a position of oldShares at avgCost after an order of shares at price: when the position
	 * grows, moved toward the order's price by its share of the position (the same price leaves it unchanged); when
	 * the order turns it from long to short or back, the order's price, at which what remains was opened.
	 */
	public static double averageCost(double oldShares, double avgCost, double shares, double price) {
		double newShares = oldShares + shares;
		return oldShares * newShares < 0 ? price : Math.abs(newShares) > Math.abs(oldShares)
				? avgCost + (price - avgCost) * (Math.abs(shares) / Math.abs(newShares)) : avgCost;
	}

	/**
	 * Adds the order's shares to the position of its ticker (creating it), and
	 * recomputes the average cost when the position grows or turns. A position brought
	 * to zero shares is removed.
	 */
	protected EyePosition updatePositionFromOrder(AbstractOrder order) {
		if (all == null) {
			all = new NamedMap<>();
		}
		String tickerId = order.getTicker().getId();
		EyePosition pos = all.get(tickerId);
		if (pos == null) {
			pos = new EyePosition();
			pos.setTicker(tickerId);
			pos.start = order.getDate() == null ? new Date() : order.getDate();
			all.put(pos);
		}
		double oldShares = pos.getShares();
		double newShares = oldShares + order.getShares();
		pos.avgCost = averageCost(oldShares, pos.avgCost, order.getShares(), order.getPrice());
		pos.setShares(newShares);
		pos.setBrokerage(order.getPortfolio());
		if (newShares == 0) {
			removePosition(tickerId);
		} else {
			pos.becomeEnterType();
			if (order.isPending()) {
				pos.setPositionType(newShares < 0 ? PosType.PENDING_SHORT : PosType.PENDING_BUY);
			}
		}
		hasPositions = all.getSize() > 0;
		return pos;
	}
}
