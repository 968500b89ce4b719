/*
 * A form for entering one stock order: a ticker, a share count, a date and a price, with each
 * label placed above its field. addOrder checks the entered values and returns a message for the
 * first problem it finds. If every check passes and the simulator brokerage is connected, it
 * appends a ClientOrder to the orders list and returns null. ensureNewImportOrder replaces the
 * vodel registered in Env as "import-order" with a fresh, unsaved one added to the current page.
 */
package eye.page.stock;

import eye.service.integration.BrokerageService;
import eye.service.integration.SimBrokerageService;
import eye.service.stock.ClientOrder;
import eye.service.stock.PositionService;
import eye.service.stock.StockOrder;
import eye.service.stock.TickerService;
import eye.util.UserException;
import eye.vodel.DataVodel;
import eye.vodel.FieldVodel;
import eye.vodel.common.CashBoxVodel;
import eye.vodel.common.DateBoxVodel;
import eye.vodel.common.DoubleVodel;
import eye.vodel.common.TickerBoxVodel;
import eye.vodel.page.Env;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/***
 * Enter an order
 * 
 * 
 */
public class OrderVodel extends DataVodel {

	public static final String DEFAULT_TICKER_INSTRUCTIONS = "Enter Ticker or Company Name";

	public final CashBoxVodel price;

	public final DateBoxVodel date;

	public final DoubleVodel shares;

	public final TickerBoxVodel ticker;

	public List<StockOrder> orders;

	/**
	 * Each field is registered through add before its label is set. formatLabels then gives all
	 * four fields the North label position.
	 */
	public OrderVodel() {
		price = add(new CashBoxVodel());
		price.setLabel("Price");
		ticker = add(new TickerBoxVodel());
		ticker.setLabel("Company");
		ticker.setInstructions(DEFAULT_TICKER_INSTRUCTIONS);
		date = add(new DateBoxVodel());
		date.setLabel("Date");
		date.max = null;
		date.setDefaultContent("<HTML><i>Enter Date");
		shares = add(new DoubleVodel());
		shares.setDefaultContent("?");
		shares.setLabel("Shares");
		formatLabels(ticker, shares, date, price);
	}

	/**
	 * Kills any existing "import-order" vodel first, so the page holds only one under that name.
	 * The new vodel is marked unsaved.
	 */
	public static OrderVodel ensureNewImportOrder() {
		OrderVodel importOrder = (OrderVodel) Env.get("import-order");
		if (importOrder != null) {
			importOrder.kill(true);
		}
		importOrder = new OrderVodel();
		importOrder.setName("import-order");
		importOrder.saved = false;
		Env.getPage().add(importOrder);
		return importOrder;
	}

	/**
	 * null is ok...if something to report, return message
	 */
	public String addOrder() {
		assert isLive();
		TickerService.Ticker ticker = this.ticker.getTicker();

		// This null check must come before the unboxing on the next line; without it a blank
		// shares box would throw a NullPointerException.
		if (shares.getValue() == null) {
			return "Shares cannot be 0";
		}
		double shares = this.shares.getValue();
		Double price = this.price.getValue();
		Date date = this.date.getValue();
		if (ticker == null) {
			return "This Order Must have a Ticker";
		}
		// The negated comparison also rejects NaN, since NaN > 0.0 is false.
		if (price == null || !(price > 0.0)) {
			return "Price bought/sold at must be positive";
		} else {
			if (shares == 0.0) {
				return "Shares cannot be 0";
			}
			// The list is created lazily on the first valid order. PositionService.get() runs
			// before it, and its result is not kept.
			if (orders == null) {
				PositionService.get();
				orders = new ArrayList<StockOrder>();
			}
			// Without a connected SimBrokerageService the method throws a UserException instead of
			// returning a message, and nothing is added to orders.
			if (BrokerageService.get() instanceof SimBrokerageService
					&& BrokerageService.get().isConnected()) {
				StockOrder order = new ClientOrder(ticker.getId(), shares,
						price, date,
						SimBrokerageService.get().getPosLabel());
				orders.add(order);
			} else {

				throw new UserException(
						"<HTML> Must be connected to the <b>Acme Markets Simulator</b> to import orders. <br> Go to Account Settings to connect to the simulator",
						true);
			}
		}
		return null;
	}

	@Override
	public void populate(String toParse) {

	}

	private void formatLabels(FieldVodel... children) {
		for (FieldVodel child : children) {
			child.labelPos = FieldVodel.LabelPos.North;
		}
	}
}
