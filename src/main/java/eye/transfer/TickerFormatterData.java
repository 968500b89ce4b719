package eye.transfer;

import eye.service.stock.TickerService;

/**
 * What a ticker formatter needs to turn ticker ids into names.
 */
public class TickerFormatterData {
	public final TickerService tickerService;

	public TickerFormatterData(TickerService tickerService) {
		this.tickerService = tickerService;
	}
}
