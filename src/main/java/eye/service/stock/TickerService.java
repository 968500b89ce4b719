package eye.service.stock;

import com.google.common.base.Stopwatch;
import com.google.common.collect.HashMultimap;

import eye.data.stock.StockData;
import eye.service.ConnectionService;
import eye.service.EyeService;
import eye.service.MockConnectionService;
import eye.service.ServiceEnv;
import eye.service.ServiceUtil;
import eye.transfer.DiskCacheService;
import eye.transfer.EyeRecord;
import eye.transfer.EyeTable;
import eye.transfer.FetchService;
import eye.transfer.HttpConnectionService;
import eye.transfer.TsvLoader;
import eye.util.DateUtil;
import eye.util.ExceptionUtil;
import eye.util.HasAliases;
import eye.util.HasId;
import eye.util.Namable;
import eye.util.NamedMap;
import eye.util.NumberUtil;
import eye.util.PrettyPrintable;
import eye.util.StopWatch;
import eye.util.StringUtil;
import eye.util.UserException;
import eye.util.collection.ListUtil;
import eye.util.logging.Log;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.SetUtils;
import org.apache.commons.collections4.multimap.ArrayListValuedHashMap;
import org.apache.commons.lang3.StringUtils;

/** Manages our yyml tickers table  */
public class TickerService extends EyeService {




	/*
	 * This column in the dataset is the row id.
	 */
	public static String ROW_ID = "row-id";

	/**
	 * This column in the data set is the category index
	 */
	public static final String CAT_INDEX = "cat-index";

	/**
	 * If this is true then getTickerById returns null for an unknown ticker id
	 * instead of guessing a ticker from the symbol part of the id.
	 */
	public static boolean USE_STRICT_IDS;

	private static boolean USE_CACHED_TICKERS = true;

	private static Stopwatch lastCheckedTickers;

	public static String getFoolUrl(Ticker ticker) {
		String exchange = ticker.getExchange();
		switch (exchange) {
		case "NYS":
			exchange = "nyse";
			break;
		case "NAS":
			exchange = "nasdaq";
			break;
		default:
			throw new UserException("Sorry, we don't know the Fool URL for " + ticker.getSymbol() + " on exchange "
					+ ticker.getExchange(), true);

		}
		return "https://www.fool.com/quote/" + exchange + "/" + ticker.getSymbol();
	}

	public static String getYahooUrl(String ticker) {
		ticker = ticker.replace('.', '-');
		return "https://finance.yahoo.com/quote/" + ticker + "/";
	}

	/** given a symbol like SH, it returns its ticker id; values containing "_" are returned as is */
	public static String normalize(String tickerId) {
		if (tickerId == null || tickerId.contains("_"))
			return tickerId;
		else {
			TickerService service = get();
			assert service != null;
			Ticker ticker = service.getTickerBySymbol(tickerId);
			assert ticker != null : "Cannot find ticker id " + tickerId;
			return ticker.getId();
		}
	}

	public static String removeFillerWordsAndLowerCase(String searchTerm) {
		searchTerm = " " + searchTerm + " ";
		searchTerm = searchTerm.toLowerCase();
		searchTerm = searchTerm.replace(" and ", " ");
		searchTerm = searchTerm.replace(" & ", " ");
		searchTerm = searchTerm.replace(".", " ");

		searchTerm = searchTerm.replace("'", "");
		searchTerm = searchTerm.replace("-", " ");

		searchTerm = searchTerm.replace(" of ", " ");
		searchTerm = searchTerm.replace(" companies", " ");
		searchTerm = searchTerm.replace(" corp ", " ");
		searchTerm = searchTerm.replace(" co ", " ");
		searchTerm = searchTerm.replace(" inc ", " ");
		searchTerm = searchTerm.replace(" company ", " ");
		searchTerm = searchTerm.replace(" corp ", " ");
		searchTerm = searchTerm.replace(" inc ", " ");
		searchTerm = searchTerm.replace(",", " ");
		searchTerm = searchTerm.replace(" the ", " ");
		searchTerm = searchTerm.replace(" incorporated ", " ");
		searchTerm = searchTerm.replace(" corporation ", " ");
		searchTerm = searchTerm.replace(" corp ", " ");
		searchTerm = searchTerm.replace(" international ", " ");
		searchTerm = searchTerm.replace(" intl ", " ");
		searchTerm = searchTerm.replace(" group ", " ");
		searchTerm = searchTerm.replace(" ltd ", " ");
		searchTerm = searchTerm.replace("holdings", " ");

		searchTerm = searchTerm.replace("holding", " ");
		searchTerm = searchTerm.replace("enterprises", "");

		return searchTerm.trim();
	}

	/**
	 * This takes a table of tickers with yearly volumes and prints out the tickers
	 * whose maximum volume is below 5000.
	 */
	public static void reportOnVolume(EyeTable table) {
		int count = 0;
		int noValues = 0;
		for (int row = 0; row < table.getRowCount(); row++) {
			double max = 0.0;
			for (int col = 1; col < table.getColumnCount(); col++) {
				double val = table.getDouble(row, col);
				if (val > 0.0)
					max = Math.max(max, val);
			}

			if (max < 5000) {
				String key = (String) table.getValueAt(row, 0);
				Ticker ticker = get().getTickerById(key);
				if (ticker == null)
					System.out.println("Missing company");
				else
					System.out.println("For " + ticker.getCompany());
				System.out.println(table.toPrettyStringRow(row, false));
				count++;
				if (max == 0.0)
					noValues++;
			}
		}
		System.out.println("can eliminate " + count + " out of " + table.getRowCount() + ". No values at all for "
				+ noValues + " tickers");
	}

	protected static final int SYMBOL_INDEX = 1;

	/** First day this row was traded */
	protected static final int BEGIN_INDEX = 2;

	/** Last day this row was traded */
	protected static final int END_INDEX = 3;

	protected static final int COMPANY_INDEX = 4;

	protected static final int SECTOR_INDEX = 5;

	protected static final int INDUSTRY_INDEX = 6;

	protected static final int COUNTRY_INDEX = 7;

	protected static final int EXCHANGE_INDEX = 8;

	protected static final int DESCRIPTION_INDEX = 9;

	private NamedMap<Ticker> tickersBySymbol;

	private HashMap<String, Ticker> tickersById;

	/** Main yyml table */
	private EyeTable tickers;

	private ArrayListValuedHashMap<String, Ticker> allTickersBySymbol;

	/** Ticker table with average volume, grouped by year */
	private EyeTable tickersbyVolume;

	private HashMultimap<String, Ticker> byCompany;

	/** Table of extra tickers, not yet in tickers/yyml. */
	private EyeTable extraTickers;

	/**
	 * This is usually set to false. It is set to true in tests were we don't want
	 * to risk having the stock data service being used.
	 */
	private boolean ignoreEmilyTickers;

	private HashMap<String, Ticker> tickersByStarId;

	StopWatch tickerWatch;

	public TickerService() {
		useLazyInit = true;
		setGlobalService(true);
		assert useStrict();
	}

	/**
	 * This is only used in some test cases to create a throw away service. If its
	 * start() is called it will download yyml from the server.
	 * 
	 */
	public TickerService(boolean ignoreEmilyTickers) {
		this.ignoreEmilyTickers = ignoreEmilyTickers;
		this.useLazyInit = false;
		this.setGlobalService(false);

	}

	public static TickerService get() {
		TickerService service = ServiceUtil.getServiceIfStarted(TickerService.class);
		if (service == null) {
			assert !USE_LAZY_INIT || ServiceUtil.checkWait();
			service = ServiceUtil.requireService(TickerService.class);
		}

		if (service.tickers == null) { // this should never be null!
			service.ready();
			if (service.tickers == null || service.tickers.getRowCount() == 0)
				service.close(); // force this to restart if bad data
		}
		return service;
	}

	public Ticker chooseBest(List<Ticker> list, Date date) {
		if (list.size() == 1)
			return list.get(0); // the usual case
		else if (list.size() == 0)
			return null;

		if (date == null) {
			// just choose one that has not been delisted. If no non-delisted found,
			// return the first one.
			for (int i = 0; i < list.size(); i++)
				if (!list.get(i).isDelisted())
					return list.get(i);
			return list.get(0);
		}
		ArrayList<Ticker> hasVolume = new ArrayList<>();
		for (Ticker t : list)
			if (t.isActiveOn(date))
				hasVolume.add(t);

		if (hasVolume.size() == 0)
			return null;
		if (hasVolume.size() == 1)
			return hasVolume.get(0);

		Ticker best = null;
		double maxVolume = -1;
		for (Ticker ticker : hasVolume) {
			double tickVolume = getVolume(ticker, date);
			Log.fine(() -> ticker.toHandle() + " has volume " + NumberUtil.formatCash(tickVolume), "data.tickers");

			if (tickVolume > maxVolume) {
				maxVolume = tickVolume;
				best = ticker;
			}
		}
		return best;
	}

	/**
	 * Loads the company, symbol and volume lookups up front.
	 */
	public void eagerSetup() {
		ready();
		ensureByCompanyMap();
		ensureTickersBySymbol();
		ensureTickersbyVolume();
	}

	/**
	 * Ensures map is loaded, and adds the tickers matching the given prefix to the
	 * given list, up to max.
	 */
	public void fillPrefixKeys(String text, List accum, int max) {
		ready();
		ensureTickersBySymbol().fillPrefixKeys(text, accum, max);
	}

	/**
	 * Returns a real time price for a given stock ticker. If the price wasn't found
	 * this throws an exception when throwExceptionIfMissing is set, and returns NaN
	 * otherwise.
	 */
	public double getRealTimePrice(final Ticker ticker, boolean throwExceptionIfMissing) {
		try {
			ready();
			return EodRealTimePriceService.get().getRealTimePrice(ticker);
		} catch (Throwable e) {
			if (throwExceptionIfMissing)
				throw ExceptionUtil.wrap(e);
			if (!UserException.isExpected(e)) // only log unexpected exceptions
				Log.warning("while parsing " + ticker.getSymbol() + "\n", e);
			return Double.NaN;
		}
	}

	public Ticker getTickerByCompany(String prefix, Date date) {
		ready();
		Set<Ticker> choices = getPossibleCompanies(prefix);
		if (choices == null)
			return null;
		else {
			if (date == null)
				date = new Date();
			return chooseBest(new ArrayList<Ticker>(choices), date);
		}
	}

	public Ticker getTickerById(String ticker) {
		return getTickerById(ticker, USE_STRICT_IDS);
	}

	/**
	 * Can return null if not found
	 */
	public Ticker getTickerById(String ticker, boolean useStrict) {
		ready();
		if (ticker == null)
			return null;

		assert ticker.startsWith("s-") : ticker + " is not valid";
		assert this.tickersById.size() > 0;

		assert this.tickers != null : "Tickers should never by null";
		if (StringUtil.isEmpty(ticker))
			return null;
		Ticker row = tickersById.get(ticker);
		if (row == null) {
			if (ticker != null && ticker.startsWith("s-")) {
				if (useStrict)
					return null; // row will be null
				else
					return guessTickerFromId(ticker, null);
			} else
				return null;
		} else
			return row;
	}

	/**
	 * Accepts a symbol, a symbol with a year modifier like SYM@2010, or a ticker id
	 * like s-CBA-9OI.
	 */
	public Ticker getTickerBySymbol(String ticker) {
		ready();
		ensureTickersBySymbol();
		if (ticker.contains("@")) {
			String[] mods = ticker.split("[@]");
			if (mods.length > 2)
				throw new UserException("Sorry, do not yet support multiple modifiers of tickers.", true);

			String mod = mods[1];
			if (mod.matches("[1,2]\\d\\d\\d")) {
				Date d = DateUtil.parseUserDate(mod);
				return getTickerOnDate(mods[0].toUpperCase(), d);
			} else
				throw new UserException("Cannot parse " + ticker, true);
		}
		assert tickers != null;
		if (StringUtil.isEmpty(ticker))
			return null;
		// check for a ticker id, e.g. if ticker is "s-SJM-1
		if (isTicker(ticker)) {
			if (ticker.length() > 1 && StringUtils.isAllUpperCase(ticker)) {
				// take the fast route, as we're sure it is uppercase
				return ensureTickersBySymbol().get(ticker.toUpperCase());
			} else {
				ticker = ticker.toUpperCase();
				return ensureTickersBySymbol().getAnyMatch(ticker);
			}
		} else
			return getTickerById(ticker);
	}

	public String getTickerName(String value) {
		ready();
		Ticker row = getTickerById(value);
		if (row == null)
			return "Unknown ticker id:" + value;
		return row.getSymbol();
	}

	/**
	 * Returns the ticker we're confident the user is referring to on the given
	 * date, or null if not known
	 */
	public Ticker getTickerOnDate(String symbol, Date date) {
		ready();
		if (isTickerId(symbol))
			return getTickerById(symbol);

		List<Ticker> allTickers = getAllTickersForSymbol(symbol);
		if (allTickers == null)
			return null;

		List<Ticker> cands = new ArrayList<Ticker>();
		for (Ticker ticker : allTickers) {
			if (ticker.isActiveOn(date))
				cands.add(ticker);
		}
		if (cands.size() > 1)
			return chooseBest(cands, date);
		else if (cands.size() == 1)
			return cands.get(0);
		else
			return null;

	}

	public Collection<Ticker> getTickers() {
		ready();
		return tickersById.values();
	}

	public double getVolume(Ticker ticker, Date date) {
		ready();
		String tickerId = ticker.getId();
		EyeTable byVolume = ensureTickersbyVolume();
		Object[] row = byVolume.getRowById(tickerId);
		if (row == null) {
			if (!tickerId.matches(".*\\d.*"))
				Log.severe(ticker.toHandle() + tickerId + " should have a volume row");
			return 0;
		}

		int year;
		if (date == null) {
			year = 2000;
		} else {
			year = DateUtil.getYear(date);
			if (year < 1995)
				year = 1995;
			if (year == DateUtil.getCurrentYear()) {
				year--; // usually we don't have last years data, but this is
						// just a guess
			}
		}
		String colName = year + "";
		Number num = (Number) byVolume.getValueById(tickerId, colName);
		return num.doubleValue();
	}

	/**
	 * Finds the best ticker for the given symbol and company name, active on the
	 * given date. Tickers matching both the symbol and the company are preferred;
	 * otherwise the best of all symbol and company matches is chosen.
	 */
	public Ticker guessBySymbolAndCompany(String symbol, String company, Date start) {
		ready();
		if (start == null)
			start = new Date();

		Set<Ticker> companySet = getPossibleCompanies(company);
		ensureTickersBySymbol();
		List<Ticker> symbolSet = allTickersBySymbol.get(symbol);

		if (companySet == null && symbolSet == null)
			return null;
		else if (companySet == null)
			return chooseBest(new ArrayList<>(symbolSet), start);
		else if (symbolSet == null)
			return chooseBest(new ArrayList<>(companySet), start);
		else {
			Collection<Ticker> intersect = CollectionUtils.intersection(companySet, symbolSet);
			if (intersect.size() > 0)
				return chooseBest(new ArrayList<>(intersect), start);
			// copy, so the symbol map itself is not changed
			List<Ticker> combined = new ArrayList<>(symbolSet);
			combined.addAll(companySet);
			return chooseBest(combined, start);
		}
	}

	public Ticker guessTicker(String tickerValue) {
		ready();
		if (tickerValue.startsWith("s-"))
			return getTickerById(tickerValue, false);

		// find by symbol
		Ticker bySymbol = getTickerBySymbol(tickerValue);
		if (bySymbol != null) {
			// if they're all uppercase, then okay
			// Also need special case to check for @
			if (StringUtils.isAllUpperCase(tickerValue) || tickerValue.contains("@"))
				return bySymbol;

			// can only enforce that too often tickers must be in upper case
			// becomes too many false positives
			if (!bySymbol.isDelisted() && bySymbol.isLargeUSAExchange())
				return bySymbol;
		}

		return getTickerByCompany(tickerValue, null);
	}

	public Ticker guessTickerFromId(String ticker, Date date) {
		ready();
		Log.config("Cannot find " + ticker + " switching to backup method now", "data");
		int start = ticker.indexOf("-") + 1;
		int end = ticker.indexOf("-", start);
		if (start > 0 && end > 0) {
			String tickerName = ticker.substring(start, end);
			if (date == null)
				return getTickerBySymbol(tickerName);
			else
				return getTickerOnDate(tickerName, date);
		}
		return null; // can't help you otherwise
	}

	@Override
	public boolean isCritical() {
		return true;
	}

	public boolean isTicker(String ticker) {
		return !ticker.startsWith("s-");
	}

	public boolean isTickerId(String ticker) {
		return ticker.startsWith("s-");
	}

	public Ticker lookupTickerIdFromPython(String ticker) {
		ready();
		return HttpConnectionService.get().lookupTickerFromPython(ticker);
	}

	/**
	 * given a string, parses it to ticker(s).
	 * 
	 * If it contains a comma, it is split on commas, tabs, newlines, colons, hashes
	 * and semicolons and each part is guessed; otherwise the whole string is
	 * guessed as a single ticker.
	 */
	public List<Ticker> parse(String toParse) {
		ready();

		if (toParse.contains(",")) {
			List<Ticker> accum = new ArrayList<>();
			for (String option : toParse.split(" *[\\t\\n,:#;] *")) {
				Ticker ticker = guessTicker(option);
				if (ticker != null)
					accum.add(ticker);
			}
			return accum;
		} else {

			Ticker guess = guessTicker(toParse);
			if (guess == null)
				return new ArrayList<Ticker>();
			else
				return ListUtil.create(guess);
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	public <T extends EyeService> T ready() {
		super.ready();
		if (tickers == null || tickers.size() == 0)
			throw new UserException(
					"Please close and reopen your client, for some reason our stock data did not download correctly",
					false);
		return (T) this;
	}

	public Ticker requireTickerById(String ticker) {
		Ticker tick = getTickerById(ticker, true);
		if (tick == null)
			throw new IllegalArgumentException(ticker + " should have been an id for a valid ticker");
		return tick;
	}

	public Ticker requireTickerBySymbol(String symbol) {
		Ticker t = getTickerBySymbol(symbol);
		if (t == null)
			throw new IllegalStateException(symbol + " should be a valid stock symbol");
		return t;
	}

	public Ticker requireTickerOnDate(String symbol, Date date) {
		symbol = StringUtil.getPrefix(symbol, "-");
		Ticker ticker = getTickerOnDate(symbol, date);
		if (ticker == null) {
			ensureTickersBySymbol();
			List<Ticker> values = allTickersBySymbol.get(symbol);
			if (values != null)
				throw new UserException("Sorry, " + symbol + " was not an active ticker on "
						+ DateUtil.displayFormat.format(date) + "\n We have the following tickers for that symbol: "
						+ values, true);

			throw new UserException("Sorry, we cannot import " + symbol + ", as we don't have data for that ticker",
					true);
		}
		return ticker;
	}

	/**
	 * Reads a table of [ticker id, symbol, start, end] rows and adds a shadow
	 * ticker for each row whose id is known, under the row's symbol and with the
	 * row's dates.
	 */
	protected void addExtraTickers(EyeTable extras, boolean tryToCorrect) {
		for (int row = 0; row < extras.getRowCount(); row++) {
			String id = (String) extras.getValueAt(row, 0);
			String symbol = (String) extras.getValueAt(row, 1);
			Date start = extras.getDate(row, 2);
			Date end = extras.getDate(row, 3);

			assert tickersById.size() > 0;
			Ticker ticker = tickersById.get(id);
			if (ticker == null)
				ticker = findByStarId(id);
			if (ticker == null) {

				boolean isProd = ConnectionService.get().isProd();
				boolean isMock = ConnectionService.get() instanceof MockConnectionService;
				boolean isUI = ServiceEnv.get().isRunningUI();

				if (isMock || isProd && isUI)
					continue;

				try {
					Log.info(
							"Missing extra ticker with id " + id + " new symbol " + symbol + ".Should rerun CreateSymbolMapping");
					if (tryToCorrect)
						ticker = lookupTickerIdFromPython(id);
				} catch (UserException e) {
					Log.info(e.getMessage());
				}
				continue;
			}

			Ticker shadow = ticker.createShadow(symbol);
			if (start != null)
				shadow.begin = start;
			if (end != null)
				shadow.end = end;

			shadow.ensureAlmostBeginAndEndDates();
			allTickersBySymbol.put(symbol, shadow);

			if (tickersBySymbol.get(symbol) == null)
				tickersBySymbol.put(shadow);
		}
	}

	protected void doInit() {
		tickerWatch = new StopWatch(this);
		tickerWatch.start();
		FetchService.get().ready();
		DiskCacheService.get().ready();
		tickerWatch.report("Checked services", false);

		tickers = getTable("");

		tickerWatch.report("Tickers yaml loaded", false);
		tickers.init();
		tickerWatch.report("Finished getting the data", false);
		if (tickers.getRowCount() == 0)
			throw new IllegalStateException("Cannot start ticker service, empty table");

		// add rows for backtests
		for (int i = 1; i < 11; i++)
			tickers.addRowWithNulls("B" + i, "B" + i, null, null, "Backtest 1", "System", "System", null, "system",
					"An imported Stock Screener Backtest, treated as if it is Ticker.");

		createTickersById();
		tickerWatch.report("Finished populating map", false);

		getExtraTickersForIds();
	}

	protected EyeTable ensureTickersbyVolume() {
		if (tickersbyVolume == null) {

			EyeTable table = getTable("average_daily_volume");
			assert table.useIndex;
			assert table.getRowById("s-A-7E") != null;
			assert table.getRowCount() > 20;

			// shorten column names to the year
			ArrayList<String> cols = table.getColumnNames();
			int start = "AverageDailyVolume_".length();
			int end = start + 4;
			for (int i = 1; i < table.getColumnCount(); i++) { // skip over ticker
				String name = cols.get(i);
				name = name.substring(start, end);
				cols.set(i, name);
			}
			tickersbyVolume = table;
			tickerWatch.report("ensure ticker by volumne");
		}
		return tickersbyVolume;
	}

	/**
	 * Lazily loads the extra ticker table, with rows of [ticker-id, symbol, start,
	 * end].
	 */
	protected EyeTable getExtraTickersForIds() {
		if (extraTickers == null) {
			extraTickers = getTable("ticker_table");
			tickerWatch.report("ensure ticker by id");
			assert !extraTickers.useIndex;
		}
		return extraTickers;
	}

	@Override
	protected void init() {
		try {
			doInit();
		} catch (Throwable t) {
			Log.info("Retrying Ticker Server startup to avoid chocking if we are in the middle of updating files");
			try {
				Thread.sleep(3000);
			} catch (InterruptedException e) {
				throw t;
			}
			doInit();
		}

	}

	List<Ticker> getAllTickersForSymbol(String symbol) {
		ensureTickersBySymbol();
		return allTickersBySymbol.get(symbol);
	}

	Object[] getTickerRow(String tickerId) {
		Object[] row = tickers.getRowById(tickerId);
		if (row == null) {
			try {
				if (lastCheckedTickers != null && lastCheckedTickers.elapsed(TimeUnit.MINUTES) <= 30)
					return row;

				Log.info("Reset Ticker Service due to unknown row and checked last " + lastCheckedTickers);
				lastCheckedTickers = Stopwatch.createStarted();
				USE_CACHED_TICKERS = false;
				ServiceUtil.suppressNextWaitCheck();
				HttpConnectionService.SUPRESS_EVENT_THREAD_WARNING = true;
				TickerService service = ServiceUtil.replaceService(new TickerService(), true);
				return service.getTickerRow(tickerId);
			} catch (Throwable e) {
				ServiceEnv.adminReport(e);
			} finally {
				HttpConnectionService.SUPRESS_EVENT_THREAD_WARNING = false;

			}
		}
		return row;
	}

	/** Returns the tickers table. Do not edit this table. */
	EyeTable getTickerTable() {
		ready();
		return tickers;
	}

	/**
	 * Indexes the words of an additional company name for the given ticker id.
	 */
	private void addCompanyName(String company, String tickerId) {
		Ticker t = getTickerById(tickerId);

		String companyName = removeFillerWordsAndLowerCase(company);
		for (String word : companyName.split(" +")) {
			if (StringUtil.hasContent(word))
				byCompany.put(word, t);
		}
	}

	private void createAllTickersBySymbol() {
		tickerWatch.mark();
		assert allTickersBySymbol == null;
		allTickersBySymbol = new ArrayListValuedHashMap<>();
		for (Ticker ticker : tickersById.values())
			allTickersBySymbol.put(ticker.getSymbol(), ticker);

		EyeTable extras = getExtraTickersForIds();
		addExtraTickers(extras, true);

		if (this.ignoreEmilyTickers)
			return;

		String data = StockData.getSymbolMapping();
		assert data.getBytes().length > 1000;
		EyeTable emilyExtras = TsvLoader.load(data, false);
		assert emilyExtras.getRowCount() > 4;
		addExtraTickers(emilyExtras, false);

		tickerWatch.report("ensure ticker by symbol");
	}

	private void createTickersById() {
		tickersById = new LinkedHashMap<>();
		for (int i = 0; i < tickers.getRowCount(); i++) {
			Object[] row = tickers.getRow(i);
			if (row != null) {
				Ticker t = new Ticker(row);
				tickersById.put(t.getId(), t);
			}
		}

	}

	private void ensureByCompanyMap() {
		if (byCompany == null) {
			byCompany = HashMultimap.create();
			for (Ticker t : tickersById.values()) {
				String companyName = removeFillerWordsAndLowerCase(t.getCompany());
				for (String word : companyName.split(" +")) {
					if (StringUtil.hasContent(word))
						byCompany.put(word, t);
				}
			}

			// manually added company names
			addCompanyName("Hewlett Packard", "s-HPQ-2O2");
			addCompanyName("United Technologies Corporation", "s-RTX-5NO");
			addCompanyName("Google", "s-GOOGL-2HD");
			addCompanyName("Gen Digital", "s-NLOK-58I");
			addCompanyName("General Electric", "s-GE-2DO");
		}
	}

	/**
	 * Lazy loading map key: ticker symbol -> Ticker
	 */
	private NamedMap<Ticker> ensureTickersBySymbol() {
		if (tickersBySymbol == null) {
			tickerWatch.mark();
			tickersBySymbol = new NamedMap<Ticker>();
			tickersBySymbol.useAcronyms = false; // do not generate acronyms on
													// tickers yet, as matching
													// only supports one symbol
			for (Ticker ticker : tickersById.values()) {
				// the first symbol inserted is the primary. This is to make
				// behavior deterministic
				if (!tickersBySymbol.containsKey(ticker.getName()))
					tickersBySymbol.put(ticker);
			}
			createAllTickersBySymbol();

		}
		return tickersBySymbol;
	}

	private Ticker findByStarId(String id) {
		if (tickersByStarId == null) {
			tickersByStarId = new HashMap<>();
			for (Ticker ticker : tickersById.values()) {
				if (ticker.isSystem() || ticker.isETF())
					continue;
				String mId = ticker.getStarId();
				if (tickersByStarId.get(mId) != null)
					Log.severe("Why do we have two tickers with one morningstar id(" + mId + ")?:\n"
							+ tickersByStarId.get(mId).toDetailString() + "\nvs\n" + ticker.toDetailString());

				tickersByStarId.put(ticker.getStarId(), ticker);
			}

		}
		return tickersByStarId.get(Ticker.getStarId(id));
	}

	private Set<Ticker> getPossibleCompanies(String prefix) {
		String searchTerm = removeFillerWordsAndLowerCase(prefix);
		String[] words = searchTerm.split(" +");
		if (words.length == 0)
			return null;

		ensureByCompanyMap();
		// see if each word matches a company
		Set<Ticker> choices = null;
		for (String word : words) {
			Set<Ticker> options = byCompany.get(word);
			if (choices == null)
				choices = options;
			else
				choices = SetUtils.intersection(options, choices);
			if (choices == null || choices.size() == 0)
				break;
		}
		if (Log.isFine("data.tickers"))
			Log.fine(prefix + " has choices " + choices, "data.tickers");
		if ((choices == null || choices.size() == 0) && words.length == 1 && (prefix.length() > 2)) {
			Log.fine(prefix + " using hail mary choices", "data.tickers");
			// hail mary: just match the first couple things we find
			ArrayList<Ticker> accum = new ArrayList<>();
			ensureTickersBySymbol().fillPrefixKeys(prefix, accum, 20);
			choices = new HashSet<Ticker>(accum);
		}
		if (Log.isFine("data.tickers")) {
			String msg = prefix + " has hail mary choices ";
			for (Ticker ticker : choices)
				msg += "\n\t" + ticker.toDetailString();
			Log.fine(msg, "data.tickers");
		}
		return choices;
	}

	private EyeTable getTable(String tableName) {

		tickerWatch.mark();
		if (tableName.length() > 0)
			tableName = "_" + tableName;

		String url;
		if (ConnectionService.get().isProd())
			url = "http://files.marketdata.example/company_metadata" + tableName + ".yyml.txt";
		else
			url = "http://files.marketdata.example/company_metadata" + tableName + "_testing.yyml.txt";

		EyeTable table;
		// to avoid concurrent calls from different threads
		synchronized (url.intern()) {
			try {
				EyeRecord r;
				if (USE_CACHED_TICKERS) {
					Log.config("Fetching table from " + url + " today", "server");
					r = FetchService.get().getRecordCachedToday(url, 10_000);
				} else {
					Log.info("Fetching table from " + url + " right now", "server");
					r = EyeRecord.load(FetchService.get().getCached(url, new Date()));
				}
				tickerWatch.report("Finished Getting" + tableName);
				table = (EyeTable) r.require("tickers");
			} catch (IllegalStateException e) {
				Log.warning(e);

				// stop cascading failure, leave the last error message up
				throw new UserException(
						"<HTML>Sorry, we are having trouble reaching our company metadata. "
								+ "<br>Try again, and if the situation does not resolve itself, contact support.",
						false);
			}
		}
		return table;
	}

	private boolean useStrict() {
		USE_STRICT_IDS = true;
		return true;
	}

	public static class Ticker implements Namable, HasAliases, HasId, PrettyPrintable, Cloneable {
		private Object[] row;

		/** Information about the ticker. */
		public transient String notes;

		private Boolean delisted;
		private Date begin;
		private Date end;
		private Date almostBegin;
		private Date almostEnd;
		private String symbol;
		private boolean shadow;
		private transient String handle;

		public Ticker(Object[] row) {
			this.row = row;
			symbol = (String) row[SYMBOL_INDEX];
		}

		public static String getStarId(String id) {
			return StringUtil.getSuffix(id, "-");
		}

		public Ticker createShadow(String newSymbol) {
			Ticker clone = new Ticker(this.row);
			clone.delisted = true;
			clone.symbol = newSymbol;
			clone.shadow = true;
			return clone;
		}

		@Override
		public boolean equals(Object obj) {
			if (obj == null)
				return false;
			return getId().equals(((Ticker) obj).getId());
		}

		@Override
		public String[] getAliases() {
			return new String[] { getId(), getCompany() };
		}

		public String getAutoSuggestText() {
			String company = StringUtil.cutOff(getCompany(), 20);
			return getSymbol() + " (" + company + ")";
		}

		public Date getBegin() {
			ensureBeginAndEndDates();
			return begin;
		}

		public String getCompany() {
			return (String) row[COMPANY_INDEX];
		}

		public String getDescription() {
			return (String) row[DESCRIPTION_INDEX];
		}

		public Date getEnd() {
			ensureBeginAndEndDates();
			return end;
		}

		public String getExchange() {
			return (String) row[EXCHANGE_INDEX];
		}

		public String getHtmlLabel() {
			return getCompany() + "<font color='#555555'>(" + getSymbol() + ")</font>";
		}

		@Override
		public String getId() {
			return (String) row[0];
		}

		public String getIndustry() {
			return (String) row[INDUSTRY_INDEX];
		}

		@Override
		public String getLabel() {
			return getSymbol();
		}

		@Override
		public String getName() {
			return getSymbol();
		}

		public String getNote() {
			return notes;
		}

		public String getSector() {
			return (String) row[SECTOR_INDEX];
		}

		public String getStarId() {
			return getStarId(getId());
		}

		public String getSymbol() {
			assert symbol != null;
			return symbol;
		}

		@Override
		public int hashCode() {
			return getId().hashCode();
		}

		public boolean isActiveOn(Date date) {
			if (date == null)
				return getEnd() == null;

			ensureBeginAndEndDates();
			return DateUtil.isInOrder(almostBegin, date, almostEnd);
		}

		public boolean isDelisted() {
			if (delisted == null) {
				assert getDescription() != null : getId() + " is missing description";
				if (getDescription() == null) {
					// this can happen if we have a ticker in the price data
					// but not in the metadata; it is then treated as listed.
					return false;
				}
				delisted = getDescription().startsWith("DELISTED");
			}
			return delisted;
		}

		public boolean isDelistedBefore(Date date) {
			ensureBeginAndEndDates();
			if (end == null)
				return false;
			return end.before(date);
		}

		public boolean isDelistedWellBefore(Date date) {
			ensureBeginAndEndDates();
			if (end == null)
				return false;
			return almostEnd.before(date);
		}

		public boolean isETF() {
			String sector = getSector();
			if (sector == null)
				return false;
			return sector.contains("Exchange Traded Funds");
		}

		public boolean isLargeUSAExchange() {
			String exchange = getExchange();
			return exchange.equals("NAS") || exchange.equals("NYS") || exchange.equals("BATS") || exchange.equals("ARCA");
		}

		public boolean isPrimary() {
			return TickerService.get().tickersBySymbol.get(getSymbol()) == this;
		}

		public boolean isSystem() {
			String sector = getSector();
			if (sector == null)
				return false;
			return sector.equals("System");
		}

		public String toDetailString() {
			String details = toHandle() + " id: " + getId() + " " + DateUtil.format(begin, end) + " " + "sector:"
					+ getSector();
			if (isDelisted())
				details += " delisted";
			if (!isLargeUSAExchange())
				details += " exchange " + getExchange();
			if (shadow)
				details += " shadow ";
			return details;
		}

		@Override
		public String toHandle() {
			if (handle == null) {
				handle = getCompany() + "(" + getSymbol() + ")";
			}
			return handle;
		}

		@Override
		public void toPrettyString(String prefix, StringBuilder buf) {
			buf.append(prefix);
			buf.append(getCompany() + "(" + getSymbol() + ")");
			if (isDelisted())
				buf.append(" delisted");
		}

		@Override
		public String toString() {
			return toHandle();
		}

		private void ensureAlmostBeginAndEndDates() { // derive almostBegin and almostEnd from begin and end
			if (begin != null && almostBegin == null)
				almostBegin = DateUtil.addDays(begin, -60);
			if (end != null && almostEnd == null)
				almostEnd = DateUtil.addDays(end, 60);
		}

		private void ensureBeginAndEndDates() {
			if (begin == null && end == null) {
				begin = getDateCol(BEGIN_INDEX);
				end = getDateCol(END_INDEX);
				ensureAlmostBeginAndEndDates();
			}
		}

		private Date getDateCol(int col) {
			String val = (String) row[col];

			if (!StringUtil.isEmpty(val)) {
				try {
					return DateUtil.serverFormat.parse(val);
				} catch (ParseException e) {
					Log.severe(e);
					return null;
				}
			} else
				return null;
		}

	}
}
