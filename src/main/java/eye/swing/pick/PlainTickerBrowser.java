package eye.swing.pick;

import eye.service.stock.TickerService;
import eye.swing.EyeWorker;
import eye.swing.Styles;
import eye.util.NumberUtil;
import eye.util.logging.Log;

import javax.swing.JLabel;

/**
 * Shows the latest price of a ticker, fetched in the background; runs {@link #priceAdjusted} once the price is
 * in.
 */
public class PlainTickerBrowser extends JLabel {
	/** run on the event thread after a new price is shown, may be null */
	public Runnable priceAdjusted;
	private TickerService.Ticker ticker;

	public PlainTickerBrowser() {
		setFont(Styles.Fonts.input);
	}

	public void setTicker(final TickerService.Ticker ticker) {
		this.ticker = ticker;
		if (ticker == null) {
			setText("");
			return;
		}
		setText("Getting the price of " + ticker.getSymbol() + "...");
		new EyeWorker() {
			double price = Double.NaN;

			@Override
			protected void doInBackground() {
				price = TickerService.get().getRealTimePrice(ticker, false);
			}

			@Override
			protected void done() {
				if (PlainTickerBrowser.this.ticker != ticker) {
					return;
				}
				if (Double.isNaN(price) || price <= 0) {
					setText("No recent price for " + ticker.getSymbol());
				} else {
					setText("<HTML>" + ticker.getSymbol() + " last price: <b>" + NumberUtil.formatCash(price) + "</b>");
				}
				if (priceAdjusted != null) {
					try {
						priceAdjusted.run();
					} catch (Throwable e) {
						Log.warning(e);
					}
				}
			}
		}.execute();
	}
}
