// Stand-in for the IB gateway (TWS / IB Gateway) behind ApiController: one in-process paper account that fills orders and keeps cash and positions.
package com.ib.controller;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import com.ib.client.Contract;
import com.ib.client.Decimal;
import com.ib.client.Order;
import com.ib.client.OrderType;
import com.ib.client.Types;

/**
 * Everything runs on one daemon thread, in the order asked, like the messages of a real gateway connection. An order
 * works a moment (as the market takes its time), then limit orders fill at their limit price; market orders at the
 * price the order carries (lmtPrice), else at the symbol's last fill, else they stay working until a fill of that
 * symbol gives a price. System properties: {@code ibpaper.port} the one port it answers on (default 7497, the TWS
 * paper port; "none" answers on none), {@code ibpaper.cash} the starting cash (default 1000000),
 * {@code ibpaper.fillMillis} how long an order works before it fills (default 2000).
 */
final class PaperGateway {

	static final PaperGateway INSTANCE = new PaperGateway();
	static final String ACCOUNT = "DU1000000";
	static final int DEFAULT_PORT = 7497;

	static final class Holding {
		final Contract contract;
		BigDecimal quantity = BigDecimal.ZERO;
		double averageCost;

		Holding(Contract contract) {
			this.contract = contract;
		}
	}

	static final class Working {
		final ApiController controller;
		final Contract contract;
		final Order order;
		final ApiController.IOrderHandler handler;
		final long permId;
		/** its working time is over, it waits for a price (a market order before any fill of its symbol) */
		boolean waiting;

		Working(ApiController controller, Contract contract, Order order, ApiController.IOrderHandler handler,
				long permId) {
			this.controller = controller;
			this.contract = contract;
			this.order = order;
			this.handler = handler;
			this.permId = permId;
		}
	}

	private final ScheduledExecutorService thread = Executors.newSingleThreadScheduledExecutor(r -> {
		Thread t = new Thread(r, "IB paper gateway");
		t.setDaemon(true);
		return t;
	});

	// state below is touched only on the gateway thread
	private double cash = Double.NaN;
	private final Map<String, Holding> holdings = new TreeMap<>();
	private final Map<String, Double> lastPrice = new HashMap<>();
	private final List<Working> working = new ArrayList<>();
	private int nextOrderId = 1;
	private long nextPermId = 1;

	private PaperGateway() {
	}

	void run(Runnable task) {
		thread.execute(task);
	}

	/** the port it answers on, -1 for none */
	static int answeringPort() {
		String p = System.getProperty("ibpaper.port");
		if (p == null)
			return DEFAULT_PORT;
		try {
			return Integer.parseInt(p.trim());
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	private double cash() {
		if (Double.isNaN(cash))
			cash = Double.parseDouble(System.getProperty("ibpaper.cash", "1000000"));
		return cash;
	}

	List<Holding> holdings() {
		List<Holding> list = new ArrayList<>();
		for (Holding h : holdings.values())
			if (h.quantity.signum() != 0)
				list.add(h);
		return list;
	}

	List<Working> working() {
		return new ArrayList<>(working);
	}

	/** @return why the order cannot be taken, null if it can */
	static String reject(Contract contract, Order order) {
		if (contract.symbol() == null || contract.symbol().trim().isEmpty())
			return "no symbol";
		if (contract.secType() != Types.SecType.STK)
			return "only stocks are traded";
		if (order.action() == null || order.orderType() == null)
			return "no action or order type";
		if (order.totalQuantity() == null || order.totalQuantity().value().signum() <= 0)
			return "quantity must be positive";
		if (order.orderType() == OrderType.LMT && !(order.lmtPrice() > 0))
			return "a limit order needs a positive limit price";
		return null;
	}

	/** takes the order (an order id of a working order modifies that order), keeps it working and fills it later if it has a price then */
	void place(ApiController controller, Contract contract, Order order, ApiController.IOrderHandler handler) {
		if (order.orderId() == 0 || !working.removeIf(w -> w.order.orderId() == order.orderId()))
			order.orderId(nextOrderId++);
		Working w = new Working(controller, contract, order, handler, nextPermId++);
		controller.orderSubmitted(w);
		working.add(w);
		thread.schedule(() -> {
			Double price = order.lmtPrice() > 0 ? Double.valueOf(order.lmtPrice()) : lastPrice.get(key(contract));
			if (price != null && working.contains(w))
				fill(w, price);
			w.waiting = price == null;
		}, Long.getLong("ibpaper.fillMillis", 2000), TimeUnit.MILLISECONDS);
	}

	private void fill(Working w, double price) {
		String symbol = key(w.contract);
		BigDecimal qty = w.order.totalQuantity().value();
		BigDecimal signed = w.order.action() == Types.Action.BUY ? qty : qty.negate();
		Holding h = holdings.computeIfAbsent(symbol, s -> new Holding(w.contract));
		BigDecimal old = h.quantity;
		BigDecimal now = old.add(signed);
		if (old.signum() == 0 || old.signum() == signed.signum()) {
			// opening or adding: average the cost
			h.averageCost = (old.abs().doubleValue() * h.averageCost + qty.doubleValue() * price) / now.abs().doubleValue();
		} else if (now.signum() != 0 && now.signum() != old.signum()) {
			h.averageCost = price; // crossed zero: the rest is a new position at this price
		}
		h.quantity = now;
		cash = cash() - signed.doubleValue() * price;
		lastPrice.put(symbol, price);
		working.remove(w);

		w.controller.orderFilled(w, price);
		for (ApiController c : ApiController.open())
			c.positionChanged(ACCOUNT, h.contract, Decimal.get(h.quantity), h.averageCost);

		// working market orders of this symbol now have a price
		for (Working other : new ArrayList<>(working))
			if (other.waiting && key(other.contract).equals(symbol))
				fill(other, price);
	}

	/** the account summary value of a tag, as IB sends it */
	String summary(AccountSummaryTag tag) {
		double gross = 0;
		double net = 0;
		for (Holding h : holdings()) {
			double mark = lastPrice.getOrDefault(key(h.contract), h.averageCost);
			double value = h.quantity.doubleValue() * mark;
			gross += Math.abs(value);
			net += value;
		}
		double equity = cash() + net;
		double v;
		switch (tag) {
		case TotalCashValue:
			v = cash();
			break;
		case GrossPositionValue:
			v = gross;
			break;
		case EquityWithLoanValue:
			v = equity;
			break;
		case BuyingPower:
			// Reg T margin: positions need half their value as equity, buying power is twice what is left
			v = Math.max(0, 2 * (equity - gross / 2));
			break;
		default:
			throw new IllegalArgumentException(String.valueOf(tag));
		}
		return String.format(Locale.ROOT, "%.2f", v);
	}

	private static String key(Contract c) {
		return c.symbol().trim().toUpperCase(Locale.ROOT);
	}
}
