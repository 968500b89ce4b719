/*
 * Returns a ticker's latest price, asking the server through HttpConnectionService only when the
 * price kept for that ticker id is missing or at least a minute old. A missing price in the reply
 * raises a UserException.
 */
package eye.service.stock;

import eye.service.EyeService;
import eye.service.ServiceUtil;
import eye.transfer.EyeRecord;
import eye.transfer.HttpConnectionService;
import eye.util.UserException;

import java.util.concurrent.ConcurrentHashMap;

/**
 * The latest price of a ticker (the end-of-day close, or the current quote
 * during market hours), asked of the server and kept for a minute.
 */
public class EodRealTimePriceService extends EyeService {
	public static final String PATH = "PriceControl/getRealTimePrice";
	private static final long KEEP_MILLIS = 60_000;

	/**
	 * Maps a ticker id to a pair: the price at index 0 and the fetch time in milliseconds at index
	 * 1.
	 */
	private final ConcurrentHashMap<String, double[]> prices = new ConcurrentHashMap<>();

	public EodRealTimePriceService() {
		setGlobalService(true);
	}

	public static EodRealTimePriceService get() {
		return ServiceUtil.requireService(EodRealTimePriceService.class);
	}

	public Double getRealTimePrice(TickerService.Ticker ticker) {
		double[] cached = prices.get(ticker.getId());
		long now = System.currentTimeMillis();
		// A price fetched 61,000 ms ago is stale and falls through to a new request.
		if (cached != null && now - cached[1] < KEEP_MILLIS) {
			return cached[0];
		}
		EyeRecord record = HttpConnectionService.get().get(PATH, "ticker", ticker.getId());
		Number price = record.get("price");
		if (price == null) {
			throw new UserException("No current price for " + ticker.getSymbol(), true);
		}
		prices.put(ticker.getId(), new double[] { price.doubleValue(), now });
		return price.doubleValue();
	}

	@Override
	public boolean isCritical() {
		return false;
	}

	@Override
	protected void init() {
	}
}
