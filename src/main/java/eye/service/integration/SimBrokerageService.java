package eye.service.integration;

import eye.client.service.stock.ClientPositionService;
import eye.page.stock.NavService;
import eye.service.ServiceEnv;
import eye.service.ServiceUtil;
import eye.service.stock.ClientOrder;
import eye.service.stock.EyePosition;
import eye.service.stock.OrderService;
import eye.service.stock.PositionService;
import eye.service.stock.StockOrder;
import eye.service.stock.TickerService;
import eye.transfer.EyeData;
import eye.transfer.EyeRecord;
import eye.transfer.EyeTable;
import eye.transfer.HttpConnectionService;
import eye.util.NumberUtil;
import eye.util.charactoristic.Callback;
import eye.util.collection.ListUtil;
import eye.vodel.page.Env;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The maker's trade simulator, reached through the server's PortfolioWorld:
 * a portfolio with cash, into which trades are recorded at the current price.
 * Orders placed while the market is closed stay pending until the next open.
 */
public class SimBrokerageService extends BrokerageService {
	public static final String SHORT_NAME = "Simulator";
	private static final String ROOT = "PortfolioWorld/";

	/**
	 * for testing (the Debug menu's Toggle Market): true or false forces the market open or closed for every
	 * brokerage; null asks the clock
	 */
	public static Boolean OVERRIDE_MARKET_IS_OPEN;

	public double cash;
	public Long portfolioId;

	public SimBrokerageService() {
		setGlobalService(true);
		useLazyInit = true;
	}

	public static SimBrokerageService get() {
		return ServiceUtil.requireService(SimBrokerageService.class);
	}

	/** after the portfolio changed elsewhere, reloads its cash and positions if it is the simulator's */
	public static void checkIfReloadIsNeeded(long portfolioId) {
		BrokerageService brokerage = BrokerageService.get();
		if (brokerage instanceof SimBrokerageService) {
			SimBrokerageService sim = (SimBrokerageService) brokerage;
			if (sim.portfolioId != null && sim.portfolioId == portfolioId) {
				sim.connect();
			}
		}
	}

	public static String getCashString() {
		BrokerageService brokerage = BrokerageService.get();
		if (!(brokerage instanceof SimBrokerageService)) {
			return "no cash";
		}
		return NumberUtil.formatCash(((SimBrokerageService) brokerage).cash);
	}

	@Override
	public void checkBuy(TickerService.Ticker ticker, double value, Callback<RequestOrder> response) {
		RequestOrder order = new RequestOrder(ticker);
		order.estimatePerShare = TickerService.get().getRealTimePrice(ticker, false);
		if (Double.isNaN(order.estimatePerShare) || order.estimatePerShare <= 0) {
			order.setError("No current price for " + ticker.getSymbol());
		} else {
			order.calcShares(value);
		}
		response.call(order);
	}

	@Override
	public void checkSell(EyePosition position, Callback<RequestOrder> response) {
		RequestOrder order = new RequestOrder(position.getTicker());
		order.estimatePerShare = position.getCurPrice() > 0 ? position.getCurPrice() : position.avgCost;
		order.setShares(position.getShares());
		response.call(order);
	}

	/** (re)reads the simulator portfolio: its id, label, cash and positions */
	@Override
	public void connect() {
		runLazy(TASK_UPDATE, () -> importPositions(load()));
	}

	@Override
	public void disconnect() {
		setConnected(false);
	}

	@Override
	public String getBrokerageId() {
		return "Acme Markets Simulator";
	}

	@Override
	public String getIcon() {
		return "simulator.png";
	}

	@Override
	public String getShortName() {
		return SHORT_NAME;
	}

	@Override
	public String getSubtitle() {
		return "Simulator Edition";
	}

	/** records the trades in the simulator portfolio and updates the cash */
	public void importOrders(List<StockOrder> orders) {
		Runnable put = () -> {
			EyeRecord record = OrderService.get().toRecord(orders);
			EyeRecord result = HttpConnectionService.get().put(ROOT + "updateOrders", record.toYaml(), null);
			readCash(result);
		};
		// the Import Trades dialog calls this on the event thread: there the server is asked in the background
		if (Env.isEventThread()) {
			runLazy(TASK_SAVE, put);
		} else {
			put.run();
		}
	}

	@Override
	public boolean isCritical() {
		return false;
	}

	@Override
	public void showAccountDetails() {
		ServiceEnv.report("<HTML><h2>Simulator portfolio " + getPortName() + "</h2>Cash: " + getCashString());
	}

	@Override
	public void submitEnterOrder(RequestOrder order, Callback<RequestOrder> response) {
		runLazy(TASK_SAVE, () -> {
			trade(order, order.getShares());
			if (!order.isError()) {
				ClientPositionService.get().buyPosition(order, getPosLabel());
			}
			order.state = RequestOrder.State.done;
			response.call(order);
		});
	}

	@Override
	public void submitSellOrder(EyePosition position, RequestOrder order, Callback<RequestOrder> response) {
		runLazy(TASK_SAVE, () -> {
			trade(order, -order.getShares());
			if (!order.isError()) {
				ClientPositionService.get().exitPosition(order, getPosLabel());
			}
			order.state = RequestOrder.State.done;
			response.call(order);
		});
	}

	@Override
	protected void init() {
		load();
	}

	private EyeRecord load() {
		EyeRecord record = HttpConnectionService.get().get(ROOT + "loadPortfolio", "client-task-id",
				"SIM-" + EyeData.getInstanceId());
		portfolioId = record.getId();
		String label = record.getLabel();
		setAccount(label == null ? "Portfolio" : label);
		readCash(record);
		setConnected(true);
		return record;
	}

	/** brings the portfolio's positions, summed from its trades, into the client's positions as a brokerage's reload does */
	private void importPositions(EyeRecord portfolio) {
		EyeTable orders = (EyeTable) portfolio.get(OrderService.TABLE);
		Map<String, double[]> held = new LinkedHashMap<>(); // ticker id -> shares, average cost
		orders.init();
		for (int row = 0; row < orders.getRowCount(); row++) {
			double shares = NumberUtil.toDouble(orders.getValueAt(row, OrderService.SHARES));
			double price = NumberUtil.toDouble(orders.getValueAt(row, OrderService.PRICE));
			double[] h = held.computeIfAbsent(orders.getValueAt(row, OrderService.TICKER_ID), t -> new double[2]);
			h[1] = PositionService.averageCost(h[0], h[1], shares, price);
			h[0] += shares;
		}
		ClientPositionService positions = ClientPositionService.get();
		positions.startImport(getPosLabel());
		for (Map.Entry<String, double[]> h : held.entrySet())
			if (h.getValue()[0] != 0)
				positions.importPosition(TickerService.get().getTickerById(h.getKey()).getSymbol(), h.getValue()[0],
						h.getValue()[1], getPosLabel());
		positions.finishImportPositions(getPosLabel());
		NavService.get().getHome().updateOnReload = true; // shown anew when the user goes home
	}

	private void readCash(EyeRecord record) {
		Object value = record.get("cash");
		if (value instanceof Number) {
			cash = ((Number) value).doubleValue();
		}
	}

	/** records one trade of the given shares at the current price */
	private void trade(RequestOrder order, double shares) {
		try {
			ClientOrder trade = new ClientOrder(order.getTickerId(), shares, order.getPrice(), null, getPosLabel());
			importOrders(ListUtil.create((StockOrder) trade));
			order.setPrice(order.getPrice());
			order.setSubmitMessage((shares < 0 ? "Sold " : "Bought ") + order.getQuantity() + " shares of "
					+ order.company + (trade.isPending() ? " (pending until the market opens)" : ""));
		} catch (Throwable e) {
			order.setError(e.getMessage());
		}
	}
}
