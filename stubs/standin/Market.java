// Stand-in market data for the stand-in server (StandInServer): a small deterministic data set, seeded random
// walks for a dozen tickers with daily prices, volume, shares and earnings. Not real market data.
package standin;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

final class Market {
	/** id, symbol, company, sector, industry, exchange; the ids the client names in its code come first */
	static final String[][] TICKERS = {
			{ "s-SPY-20060203", "SPY", "SPDR S&P 500 ETF Trust", "Fund", "Exchange Traded Fund", "ARCA" },
			{ "s-A-7E", "A", "Agilent Technologies Inc", "Health Care", "Life Sciences Tools", "NYSE" },
			{ "s-GOOGL-2HD", "GOOGL", "Alphabet Inc", "Technology", "Internet Services", "NASDAQ" },
			{ "s-GE-2DO", "GE", "GE Aerospace", "Industrials", "Aerospace & Defense", "NYSE" },
			{ "s-HPQ-2O2", "HPQ", "HP Inc", "Technology", "Computer Hardware", "NYSE" },
			{ "s-RTX-5NO", "RTX", "RTX Corp", "Industrials", "Aerospace & Defense", "NYSE" },
			{ "s-NLOK-58I", "NLOK", "NortonLifeLock Inc", "Technology", "Software", "NASDAQ" },
			{ "s-AAPL-1AP", "AAPL", "Apple Inc", "Technology", "Computer Hardware", "NASDAQ" },
			{ "s-MSFT-3MS", "MSFT", "Microsoft Corp", "Technology", "Software", "NASDAQ" },
			{ "s-XOM-4XO", "XOM", "Exxon Mobil Corp", "Energy", "Oil & Gas", "NYSE" },
			{ "s-JNJ-5JN", "JNJ", "Johnson & Johnson", "Health Care", "Pharmaceuticals", "NYSE" },
			{ "s-KO-6KO", "KO", "Coca-Cola Co", "Consumer Staples", "Beverages", "NYSE" } };

	static final String BENCHMARK = TICKERS[0][0];

	static final String[] PROPS = { "Open", "High", "Low", "Close", "Volume", "SharesOutstanding", "EPS" };

	final List<Date> dates = new ArrayList<>();

	/** ticker id -> [prop][day] */
	final Map<String, double[][]> data = new LinkedHashMap<>();

	/** business days from three years before the end date up to the given end date */
	Market(Date end) {
		Calendar c = Calendar.getInstance();
		c.setTime(end);
		c.add(Calendar.YEAR, -3);
		for (; !c.getTime().after(end); c.add(Calendar.DATE, 1)) {
			int dow = c.get(Calendar.DAY_OF_WEEK);
			if (dow != Calendar.SATURDAY && dow != Calendar.SUNDAY)
				dates.add(dayOnly(c.getTime()));
		}
		for (int t = 0; t < TICKERS.length; t++) {
			Random random = new Random(1000 + t);
			int n = dates.size();
			double[][] s = new double[PROPS.length][n];
			double close = 20 + random.nextInt(180);
			double drift = (random.nextDouble() - 0.4) * 0.0012;
			double shares = 2e8 + random.nextInt(5000) * 1e6;
			double eps = close / (12 + random.nextInt(25));
			for (int d = 0; d < n; d++) {
				double open = close * (1 + random.nextGaussian() * 0.004);
				close = Math.max(1, close * (1 + drift + random.nextGaussian() * 0.015));
				s[0][d] = round(open);
				s[1][d] = round(Math.max(open, close) * (1 + random.nextDouble() * 0.01));
				s[2][d] = round(Math.min(open, close) * (1 - random.nextDouble() * 0.01));
				s[3][d] = round(close);
				s[4][d] = Math.round(shares * (0.002 + random.nextDouble() * 0.004));
				if (d % 63 == 0)
					eps = eps * (1 + random.nextGaussian() * 0.05);
				s[5][d] = shares;
				s[6][d] = round(eps);
			}
			data.put(TICKERS[t][0], s);
		}
	}

	static Date dayOnly(Date d) {
		Calendar c = Calendar.getInstance();
		c.setTime(d);
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		return c.getTime();
	}

	private static double round(double v) {
		return Math.round(v * 100) / 100.0;
	}

	int lastDay() {
		return dates.size() - 1;
	}

	/** the last trading day on or before the date, or -1 before the data */
	int dayOf(Date date) {
		int day = -1;
		for (int i = 0; i < dates.size() && !dates.get(i).after(date); i++)
			day = i;
		return day;
	}

	boolean hasProp(String prop) {
		return column(prop) >= 0 || prop.equals("MarketCap") || prop.equals("PE");
	}

	/** the value of a prop for a ticker on a day; NaN where there is no value */
	double get(String ticker, String prop, int day) {
		double[][] s = data.get(ticker);
		if (s == null || day < 0 || day >= dates.size())
			return Double.NaN;
		if (prop.equals("MarketCap"))
			return s[3][day] * s[5][day];
		if (prop.equals("PE"))
			return s[6][day] <= 0 ? Double.NaN : s[3][day] / s[6][day];
		return s[column(prop)][day];
	}

	private static int column(String prop) {
		for (int i = 0; i < PROPS.length; i++)
			if (PROPS[i].equals(prop))
				return i;
		return -1;
	}

	static String format(Date date) {
		return new SimpleDateFormat("yyyy-MM-dd").format(date);
	}

	/**
	 * The three company_metadata tables that the client's TickerService fetches from the maker's file host, as
	 * records with a `tickers` table: "" (10 columns), "_average_daily_volume" and "_ticker_table".
	 */
	Map<String, Object> metadata(String which) {
		StringBuilder tsv = new StringBuilder();
		List<String> names = new ArrayList<>();
		List<String> types = new ArrayList<>();
		boolean useIndex = false;
		if (which.isEmpty()) {
			for (String n : new String[] { "TickerId", "Ticker", "BeginDate", "EndDate", "Company", "Sector",
					"Industry", "Country", "Exchange", "Description" }) {
				names.add(n);
				types.add("String");
			}
			for (String[] t : TICKERS)
				tsv.append(String.join("\t", t[0], t[1], format(dates.get(0)), "", t[2], t[3], t[4], "United States",
						t[5], t[2] + " (" + t[1] + "), " + t[4] + ".")).append('\n');
		} else if (which.equals("_average_daily_volume")) {
			useIndex = true;
			names.add("TickerId");
			types.add("String");
			int firstYear = year(dates.get(0)), lastYear = year(dates.get(lastDay()));
			for (int y = firstYear; y <= lastYear; y++) {
				names.add("AverageDailyVolume_" + y);
				types.add("Float");
			}
			for (String[] t : TICKERS) {
				tsv.append(t[0]);
				for (int y = firstYear; y <= lastYear; y++) {
					double sum = 0;
					int count = 0;
					for (int d = 0; d < dates.size(); d++)
						if (year(dates.get(d)) == y) {
							sum += get(t[0], "Volume", d);
							count++;
						}
					tsv.append('\t').append(Math.round(sum / Math.max(1, count)));
				}
				tsv.append('\n');
			}
		} else {
			for (String n : new String[] { "TickerId", "Ticker", "BeginDate", "EndDate" }) {
				names.add(n);
				types.add("String");
			}
			for (String[] t : TICKERS)
				tsv.append(String.join("\t", t[0], t[1], format(dates.get(0)), "")).append('\n');
		}
		// the client refuses a metadata file under 10,000 characters: pad with comment lines, which it skips
		String header = String.join("\t", names) + "\n";
		StringBuilder body = new StringBuilder(header).append(tsv);
		while (body.length() < 11_000)
			body.append("# stand-in market data: ").append(TICKERS.length).append(" tickers, generated\n");
		Map<String, Object> table = StandInServer.table("tickers", names, types, body.toString());
		table.put("useIndex", useIndex);
		Map<String, Object> record = new LinkedHashMap<>();
		record.put("tickers", table);
		return record;
	}

	private static int year(Date d) {
		Calendar c = Calendar.getInstance();
		c.setTime(d);
		return c.get(Calendar.YEAR);
	}

	/**
	 * Writes the metadata files where the client's own disk cache (DiskCacheService, FetchService's "fetch" key)
	 * looks for the maker's file host, so that the client's code reads them unchanged.
	 */
	void writeFetchCache(File eqDir) throws IOException {
		File dir = new File(eqDir, "cache/fetch/files.marketdata.example");
		dir.mkdirs();
		for (String which : new String[] { "", "_average_daily_volume", "_ticker_table" }) {
			String yaml = StandInServer.dump(metadata(which));
			for (String flavor : new String[] { "", "_testing" })
				Files.write(new File(dir, "company_metadata" + which + flavor + ".yyml.txt").toPath(),
						yaml.getBytes(StandardCharsets.UTF_8));
		}
	}
}
