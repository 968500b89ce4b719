package eye.page.stock;

import eye.client.service.stock.EqClientAuthService;
import eye.transfer.EyeType;
import eye.util.logging.Log;
import eye.vodel.backtest.BacktestListVodel;
import eye.vodel.page.Env;

/**
 * The home page: the holdings of all the user's watchlists, the welcome panel
 * and the list of backtests.
 */
public class HoldingPage extends HasWatchMapPage<FilterSummaryVodel> {

	public BacktestListVodel backtests;

	public HoldingPage() {
		super();
		setName("HoldingPage");
		dataPath = "Holding";
		setInitialDocks("Overview");
	}

	/**
	 * logs in as the given user and opens the home page for that account
	 */
	public static void configureAccount(String userName, String password) {
		Log.info("Logging in as " + userName);
		if (Env.get() != null) {
			EqClientAuthService auth = EqClientAuthService.get();
			if (auth != null) {
				auth.setUserName(userName);
				auth.setPassword(password);
			}
			Env.get().logOut(false);
		}
		new HoldingPage().run();
	}

	@Override
	public EyeType getRecordType() {
		return EyeType.holding;
	}

	@Override
	public boolean isHomeFor(eye.vodel.page.PageVodel vodel) {
		return true;
	}

	/**
	 * the home page is the user's own and always there: never a new record to name and save (leaving it asks
	 * nothing, its positions are owned and can be traded)
	 */
	@Override
	public boolean isNewRecord() {
		return false;
	}

	/** the home page always shows today's holdings */
	@Override
	public boolean isInPast() {
		return false;
	}

	/**
	 * the signal itself is recorded with the watchlist that holds the ticker;
	 * the home page only has to reload its holdings next time
	 */
	@Override
	public void neverBuy(String ticker) {
		Log.config("Never buy " + ticker + " from the home page", "signal");
		updateOnReload = true;
	}

	@Override
	protected void conf(Env env, Mode mode) {
		super.conf(env, mode);
		env.ensureService(HoldingDataService.class);
	}

	@Override
	protected FilterSummaryVodel createSummary() {
		return new FilterSummaryVodel("summary", "<HTML>Your holdings across all your watchlists");
	}

	@Override
	protected void createScaffold() {
		super.createScaffold();
		tickers = add(new WatchMapVodel("tickers"));
		// drawn by HoldingMapView: each tile's signals go to its own watchlist
		tickers.setType("HoldingMap");
		backtests = add(new BacktestListVodel());
	}

	@Override
	protected void onNewRecord() {
		if (EqClientAuthService.get() != null && EqClientAuthService.get().myAccount != null) {
			setLabel(EqClientAuthService.get().myAccount.recordLabel);
		}
		super.onNewRecord();
	}
}
