package eye.service.integration;

import eye.service.stock.AbstractOrder;
import eye.service.stock.TickerService;
import eye.service.stock.report.FinanceUtil;

/**
 * An order being placed with a brokerage: checked, submitted, then filled or
 * refused. Negative shares are a short.
 */
public class RequestOrder extends AbstractOrder {

	public static enum State {
		start, submitted, error, done
	}

	/** the symbol the brokerage knows the ticker by */
	public String ticker;
	public String company;
	/** the brokerage already has an open order for the ticker */
	public boolean duplicate;
	public double estimatePerShare;
	/** limit price; 0 for a market order */
	public double limit;
	public State state = State.start;

	private String error;
	private String submitMessage;

	public RequestOrder(TickerService.Ticker ticker) {
		this.tickerId = ticker.getId();
		this.ticker = ticker.getSymbol();
		this.company = ticker.getCompany();
	}

	/** whole shares worth about the value at the estimated price */
	public void calcShares(double value) {
		shares = (long) FinanceUtil.calcSharesFromValue(value, estimatePerShare);
	}

	@Override
	public String getCompany() {
		return company;
	}

	public String getMessage() {
		return error != null ? error : submitMessage;
	}

	/** the fill price once filled, else the estimate */
	@Override
	public double getPrice() {
		return price != 0 ? price : estimatePerShare;
	}

	public double getQuantity() {
		return Math.abs(shares);
	}

	public boolean isDone() {
		return state == State.done;
	}

	public boolean isError() {
		return error != null;
	}

	@Override
	public boolean isPending() {
		return price == 0;
	}

	public void setError(String error) {
		this.error = error;
		state = State.error;
	}

	public void setPrice(double price) {
		this.price = price;
	}

	public void setSubmitMessage(String message) {
		this.submitMessage = message;
		if (state == State.start) {
			state = State.submitted;
		}
	}
}
