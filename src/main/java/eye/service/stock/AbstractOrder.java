package eye.service.stock;

import java.util.Date;

/**
 * A trade of one ticker: positive shares buy, negative shares short.
 */
public abstract class AbstractOrder extends TickerShares {
	protected double price;
	protected Date date = new Date();
	protected String portfolio;

	/** "Bought " and the like, in front of the ticker in the report of an entered order */
	public String emitEnterButton() {
		if (isPending()) {
			return isShort() ? "Ordered a short of " : "Ordered ";
		}
		return isShort() ? "Shorted " : "Bought ";
	}

	/** "Sold " or "Covered ", in front of the shares in the report of an exit */
	public String emitExited() {
		return isShort() ? "Covered " : "Sold ";
	}

	public String getCompany() {
		TickerService.Ticker ticker = getTicker();
		return ticker == null ? tickerId : ticker.getCompany();
	}

	public Date getDate() {
		return date;
	}

	public String getPortfolio() {
		return portfolio;
	}

	public double getPrice() {
		return price;
	}

	public double getValue() {
		return shares * getPrice();
	}

	public abstract boolean isPending();

	public boolean isShort() {
		return shares < 0;
	}

	public void setPortfolio(String portfolio) {
		this.portfolio = portfolio;
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "[" + tickerId + " " + shares + "@" + price + "]";
	}
}
