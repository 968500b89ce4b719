// Stand-in for the IB TWS API's ApiController: the same requests and handler interfaces, answered by an in-process paper gateway (PaperGateway) instead of TWS.
package com.ib.controller;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import com.ib.client.Contract;
import com.ib.client.ContractDetails;
import com.ib.client.Decimal;
import com.ib.client.Order;
import com.ib.client.OrderState;
import com.ib.client.OrderStatus;

public class ApiController {

	public interface IConnectionHandler {
		void connected();

		void disconnected();

		void accountList(List<String> list);

		void error(Exception e);

		void message(int id, long errorTime, int errorCode, String errorMsg, String advancedOrderRejectJson);

		void show(String text);
	}

	public interface IAccountSummaryHandler {
		void accountSummary(String account, AccountSummaryTag tag, String value, String currency);

		void accountSummaryEnd();
	}

	public interface IPositionHandler {
		void position(String account, Contract contract, Decimal position, double avgCost);

		void positionEnd();
	}

	public interface IContractDetailsHandler {
		void contractDetails(List<ContractDetails> list);
	}

	public interface ILiveOrderHandler {
		void openOrder(Contract contract, Order order, OrderState orderState);

		void openOrderEnd();

		void orderStatus(int orderId, OrderStatus status, Decimal filled, Decimal remaining, double avgFillPrice,
				long permId, int parentId, double lastFillPrice, int clientId, String whyHeld, double mktCapPrice);

		void handle(int orderId, int errorCode, String errorMsg);
	}

	public interface IOrderHandler {
		void orderState(OrderState orderState, Order order);

		void orderStatus(OrderStatus status, Decimal filled, Decimal remaining, double avgFillPrice, long permId,
				int parentId, double lastFillPrice, int clientId, String whyHeld, double mktCapPrice);

		void handle(int errorCode, String errorMsg);
	}

	/** controllers connected to the paper gateway */
	private static final Set<ApiController> OPEN = ConcurrentHashMap.newKeySet();

	private final PaperGateway gateway = PaperGateway.INSTANCE;
	private final IConnectionHandler connectionHandler;
	private final ApiConnection.ILogger inLogger;
	private final ApiConnection.ILogger outLogger;
	private volatile boolean connected;
	private volatile int clientId;

	private final Set<IAccountSummaryHandler> summaryHandlers = ConcurrentHashMap.newKeySet();
	private final Set<IPositionHandler> positionHandlers = ConcurrentHashMap.newKeySet();
	private final Set<ILiveOrderHandler> liveOrderHandlers = ConcurrentHashMap.newKeySet();
	private final Set<IOrderHandler> orderHandlers = ConcurrentHashMap.newKeySet();

	public ApiController(IConnectionHandler connectionHandler, ApiConnection.ILogger inLogger,
			ApiConnection.ILogger outLogger) {
		this.connectionHandler = connectionHandler;
		this.inLogger = inLogger;
		this.outLogger = outLogger;
	}

	/**
	 * This helper is not in the IB API's ApiController; PaperGateway uses it to reach every
	 * connected controller when a fill changes a position.
	 */
	static List<ApiController> open() {
		return new ArrayList<>(OPEN);
	}

	/** connects if the paper gateway answers on the port (any host is taken as this machine) */
	public void connect(String host, int port, int clientId) {
		out("connect " + host + ":" + port + " as client " + clientId);
		// No socket is opened, unlike the IB API, which connects to TWS over TCP; the host is only
		// logged, and the port is compared with the one the paper gateway answers on.
		gateway.run(() -> {
			int answering = PaperGateway.answeringPort();
			if (port != answering) {
				in("error 502 for port " + port);
				call(() -> connectionHandler.message(-1, System.currentTimeMillis(), 502, "Couldn't connect to TWS at "
						+ host + ":" + port + ": nothing answers there (the paper gateway answers on "
						+ (answering < 0 ? "no port" : "port " + answering) + ")", null));
				return;
			}
			this.clientId = clientId;
			connected = true;
			OPEN.add(this);
			in("connected, account " + PaperGateway.ACCOUNT);
			call(connectionHandler::connected);
			call(() -> connectionHandler.accountList(Collections.singletonList(PaperGateway.ACCOUNT)));
		});
	}

	public void disconnect() {
		out("disconnect");
		gateway.run(() -> {
			if (!connected)
				return;
			connected = false;
			OPEN.remove(this);
			summaryHandlers.clear();
			positionHandlers.clear();
			liveOrderHandlers.clear();
			orderHandlers.clear();
			in("disconnected");
			call(connectionHandler::disconnected);
		});
	}

	/**
	 * The group is only logged, and each value is sent once with currency USD, whereas the IB API
	 * keeps sending summary updates until cancelAccountSummary.
	 */
	public void reqAccountSummary(String group, AccountSummaryTag[] tags, IAccountSummaryHandler handler) {
		out("reqAccountSummary " + group);
		summaryHandlers.add(handler);
		whenConnected(() -> {
			for (AccountSummaryTag tag : tags) {
				String value = gateway.summary(tag);
				if (summaryHandlers.contains(handler))
					handler.accountSummary(PaperGateway.ACCOUNT, tag, value, "USD");
			}
			if (summaryHandlers.contains(handler))
				handler.accountSummaryEnd();
		});
	}

	public void cancelAccountSummary(IAccountSummaryHandler handler) {
		out("cancelAccountSummary");
		summaryHandlers.remove(handler);
	}

	/** sends the open positions, then positionEnd; later fills send changed positions until cancelPositions */
	public void reqPositions(IPositionHandler handler) {
		out("reqPositions");
		positionHandlers.add(handler);
		whenConnected(() -> {
			for (PaperGateway.Holding h : gateway.holdings()) {
				if (positionHandlers.contains(handler))
					handler.position(PaperGateway.ACCOUNT, h.contract, Decimal.get(h.quantity), h.averageCost);
			}
			if (positionHandlers.contains(handler))
				handler.positionEnd();
		});
	}

	public void cancelPositions(IPositionHandler handler) {
		out("cancelPositions");
		positionHandlers.remove(handler);
	}

	/** the paper gateway has no security master: the long name is the symbol */
	public void reqContractDetails(Contract contract, IContractDetailsHandler handler) {
		out("reqContractDetails " + contract);
		whenConnected(() -> {
			String symbol = contract.symbol() == null ? "" : contract.symbol().trim().toUpperCase();
			if (symbol.isEmpty()) {
				connectionHandler.message(-1, System.currentTimeMillis(), 200,
						"No security definition has been found for the request", null);
				handler.contractDetails(Collections.emptyList());
				return;
			}
			handler.contractDetails(Collections.singletonList(new ContractDetails(contract, symbol)));
		});
	}

	public void placeOrModifyOrder(Contract contract, Order order, IOrderHandler handler) {
		out("placeOrder " + contract + " " + order);
		orderHandlers.add(handler);
		whenConnected(() -> {
			// Orders are checked here by PaperGateway.reject and refused with code 201, rather
			// than being checked by TWS.
			String why = PaperGateway.reject(contract, order);
			if (why != null) {
				in("order rejected: " + why);
				if (orderHandlers.contains(handler))
					handler.handle(201, "Order rejected - reason: " + why);
				return;
			}
			gateway.place(this, contract, order, handler);
		});
	}

	public void removeOrderHandler(IOrderHandler handler) {
		orderHandlers.remove(handler);
	}

	/** sends the working orders, then openOrderEnd; later status changes follow until removeLiveOrderHandler */
	public void reqLiveOrders(ILiveOrderHandler handler) {
		out("reqLiveOrders");
		liveOrderHandlers.add(handler);
		whenConnected(() -> {
			for (PaperGateway.Working w : gateway.working()) {
				if (!liveOrderHandlers.contains(handler))
					return;
				handler.openOrder(w.contract, w.order, new OrderState(OrderStatus.Submitted));
				if (liveOrderHandlers.contains(handler))
					handler.orderStatus(w.order.orderId(), OrderStatus.Submitted, Decimal.ZERO,
							w.order.totalQuantity(), 0, w.permId, 0, 0, w.controller.clientId, "", 0);
			}
			if (liveOrderHandlers.contains(handler))
				handler.openOrderEnd();
		});
	}

	public void removeLiveOrderHandler(ILiveOrderHandler handler) {
		liveOrderHandlers.remove(handler);
	}

	// called by the gateway, on its thread

	void orderSubmitted(PaperGateway.Working w) {
		in("order " + w.order.orderId() + " submitted");
		Decimal qty = w.order.totalQuantity();
		if (orderHandlers.contains(w.handler)) {
			call(() -> w.handler.orderState(new OrderState(OrderStatus.Submitted), w.order));
			call(() -> w.handler.orderStatus(OrderStatus.Submitted, Decimal.ZERO, qty, 0, w.permId, 0, 0, clientId,
					"", 0));
		}
		for (ILiveOrderHandler l : liveOrderHandlers)
			call(() -> l.orderStatus(w.order.orderId(), OrderStatus.Submitted, Decimal.ZERO, qty, 0, w.permId, 0, 0,
					clientId, "", 0));
	}

	void orderFilled(PaperGateway.Working w, double price) {
		in("order " + w.order.orderId() + " filled at " + price);
		Decimal qty = w.order.totalQuantity();
		if (orderHandlers.contains(w.handler))
			call(() -> w.handler.orderStatus(OrderStatus.Filled, qty, Decimal.ZERO, price, w.permId, 0, price,
					clientId, "", 0));
		for (ILiveOrderHandler l : liveOrderHandlers)
			call(() -> l.orderStatus(w.order.orderId(), OrderStatus.Filled, qty, Decimal.ZERO, price, w.permId, 0,
					price, clientId, "", 0));
	}

	void positionChanged(String account, Contract contract, Decimal position, double avgCost) {
		for (IPositionHandler h : positionHandlers)
			call(() -> h.position(account, contract, position, avgCost));
	}

	private void whenConnected(Runnable task) {
		gateway.run(() -> {
			if (connected) {
				call(task);
			} else {
				in("error 504 not connected");
				call(() -> connectionHandler.message(-1, System.currentTimeMillis(), 504, "Not connected", null));
			}
		});
	}

	/** runs a handler call; what it throws goes to the connection handler, as the real reader thread does */
	private void call(Runnable r) {
		try {
			r.run();
		} catch (RuntimeException e) {
			try {
				connectionHandler.error(e);
			} catch (RuntimeException ignored) {
				// nothing left to tell
			}
		}
	}

	private void in(String text) {
		if (inLogger != null)
			inLogger.log("<- " + text);
	}

	private void out(String text) {
		if (outLogger != null)
			outLogger.log("-> " + text);
	}
}
