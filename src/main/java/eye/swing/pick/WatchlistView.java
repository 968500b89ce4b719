package eye.swing.pick;

import eye.page.stock.HasWatchMapPage;
import eye.page.stock.WatchMapVodel;

import java.util.Date;

/**
 * A watchlist: its formula, followed screeners and hand picked stocks, and a map of the buy and sell signals.
 */
public class WatchlistView<P extends HasWatchMapPage> extends FilterView<P> {

	/** shows the signals as they were on the given date */
	@Override
	public void updateAsOf(Date date) {
		((WatchMapVodel) vodel.tickers).asOfDate.setValue(date, true);
		updatePage(true);
	}
}
