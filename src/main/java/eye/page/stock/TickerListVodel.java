package eye.page.stock;

import eye.service.stock.TickerService;

/**
 * A list of tickers, e.g. the white list and black list of a watchlist.
 */
public class TickerListVodel extends HasListVodel<TickerService.Ticker> {

	public TickerListVodel(String name) {
		super(name);
	}

	@Override
	protected TickerService.Ticker parseItem(String text) {
		return TickerService.get().getTickerBySymbol(text);
	}
}
