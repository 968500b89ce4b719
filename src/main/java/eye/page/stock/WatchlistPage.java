package eye.page.stock;

import eye.service.stock.TickerService;
import eye.transfer.EyeType;
import eye.util.DateUtil;
import eye.vodel.term.Ops;
import eye.vodel.term.RootTermVodel;

import java.util.Date;

/**
 * A watchlist: stocks to watch, from the screeners it follows, its own
 * formula and hand picked stocks, minus the black listed ones.
 */
public class WatchlistPage extends HasWatchMapPage<FilterSummaryVodel> {

	/** stocks never to buy */
	public TickerListVodel blacklist;

	/** the screeners this watchlist follows */
	public RefListVodel inFilters;

	public WatchlistPage() {
		setName("WatchlistPage");
		dataPath = "Watchlist";
		setInitialDocks("Editor Results");
	}

	@Override
	public EyeType getRecordType() {
		return EyeType.watchlist;
	}

	/** true if there is anything to evaluate */
	public boolean hasContent() {
		return !whitelist.getValue().isEmpty() || !inFilters.getValue().isEmpty()
				|| (screenRoot != null && !screenRoot.isEmpty());
	}

	/** true when the map is shown as of a past date */
	@Override
	public boolean isInPast() {
		Date asOf = ((WatchMapVodel) tickers).asOfDate.getValue();
		return asOf != null && asOf.before(DateUtil.getPureDate());
	}

	@Override
	public void neverBuy(String tickerId) {
		TickerService.Ticker ticker = TickerService.get().getTickerById(tickerId);
		whitelist.removeValue(ticker);
		whitelist.maybeFireValueChange(true);
		blacklist.addValue(ticker);
		blacklist.maybeFireValueChange(true);
	}

	@Override
	protected FilterSummaryVodel createSummary() {
		header.setLabel("Watchlist");
		return new FilterSummaryVodel("summary",
				"<HTML>Add a description of your watchlist <b>here</b>.</HTML>");
	}

	@Override
	protected void createScaffold() {
		super.createScaffold();
		inFilters = add(new RefListVodel("inFilters", EyeType.pickFilter));
		inFilters.setLabel("Followed Stock Screeners");
		inFilters.emptyText = "Click to follow stock screeners";
		blacklist = add(new TickerListVodel("blacklist"));
		blacklist.setLabel("Blacklisted Stocks(never bought)");
		blacklist.inputLabel = "<HTML>Add stocks or ETFS below. <br><i>Use  commas to add multiple tickers.";
		blacklist.emptyText = "Click to add stocks";
		tickers = add(new WatchMapVodel("tickers"));
	}

	@Override
	protected void createStrategy() {
		super.createStrategy();
		screenRoot = new RootTermVodel("root", Ops.WATCHLIST_ROOT.getLabel(), null, Ops.WATCHLIST_ROOT);
		strategy.add(screenRoot);
	}

	@Override
	protected void onNewRecord() {
		// no blank term in the watchlist formula: its root is not shown (AbstractRootOpJ.render), so a "?" could
		// never be filled in and would stop every save
		super.onNewRecord();
	}
}
