package eye.service.stock;

import eye.service.stock.report.FinanceUtil;

import java.util.Date;

/**
 * A trade the user enters by hand (imported into the simulator). A trade dated
 * while the market is closed is pending until the next open.
 */
public class ClientOrder extends StockOrder {

	public ClientOrder(String tickerId, double shares, double price, Date date, String posLabel) {
		this.tickerId = tickerId;
		this.shares = shares;
		this.price = price;
		this.date = date == null ? new Date() : date;
		this.portfolio = posLabel;
		this.pending = date == null && !FinanceUtil.isMarketOpen();
	}
}
