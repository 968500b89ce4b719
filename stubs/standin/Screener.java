// Stand-in for the maker's screening and backtest engine, part of the stand-in server (StandInServer): evaluates
// the formula a client sends (the strategy YAML of StrategyDatum) over the stand-in market data.
package standin;

import eye.util.DateUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class Screener {
	/** trading days from bought-on to returned-on, and between two rebalancings of a backtest */
	static final int PERIOD = 21;

	private final Market market;

	/** the saved formulas (macro records) by id: Import_<id> and <Label>-<id>_Macro evaluate the formula's root */
	java.util.function.LongFunction<Map<String, Object>> formulas = id -> null;

	private static final java.util.regex.Pattern FORMULA = java.util.regex.Pattern.compile("Import_(\\d+)|.*-(\\d+)_Macro");

	/** the authored line colors of a chart (date, the strategy line, the benchmark, the price columns) */
	private static final List<String> CHART_COLORS = List.of("datesDontHaveColors", "#2E8B57", "#7F7F7F", "#000000",
			"#000000", "#000000", "#000000", "#000000");

	Screener(Market market) {
		this.market = market;
	}

	/** a formula the stand-in cannot evaluate: answered as a message to the user */
	static final class Refused extends RuntimeException {
		Refused(String message) {
			super(message);
		}
	}

	/** the choice operators: a trading model is run with each of their values */
	private static final List<String> CHOICES = List.of("choose-range", "choose-set");

	/** The named roots and named terms of a strategy, and the filter-stocks rule among them */
	private static final class Strategy {
		final Map<String, Object> named = new LinkedHashMap<>();
		final List<Object> filters = new ArrayList<>();
		/** the choice terms (their args) by name, and the value chosen for each name in this run */
		final Map<String, List<Object>> choices = new LinkedHashMap<>();
		final Map<Object, String> choiceNames = new java.util.IdentityHashMap<>();
		Map<String, Object> chosen = Map.of();
	}

	private Strategy parse(Map<String, Object> record) {
		Object strategy = record.get("strategy");
		if (!(strategy instanceof Map))
			throw new Refused("This screen has no formula yet.");
		Strategy s = new Strategy();
		for (Map.Entry<String, Object> root : ((Map<String, Object>) strategy).entrySet()) {
			s.named.put(root.getKey(), root.getValue());
			collect(root.getValue(), s);
		}
		if (s.filters.isEmpty())
			throw new Refused("This screen has no filter-stocks rule.");
		return s;
	}

	/** finds named terms and the arguments of each filter-stocks op */
	private void collect(Object term, Strategy s) {
		if (term instanceof Map) {
			Map<String, Object> m = (Map<String, Object>) term;
			if (m.get("name") != null)
				s.named.put(String.valueOf(m.get("name")), term);
			if (m.get("name") != null && m.get("args") instanceof List && !((List<Object>) m.get("args")).isEmpty()
					&& CHOICES.contains(((List<Object>) m.get("args")).get(0))) {
				s.choices.put(String.valueOf(m.get("name")), (List<Object>) m.get("args"));
				s.choiceNames.put(m.get("args"), String.valueOf(m.get("name")));
			}
			collect(m.containsKey("args") ? m.get("args") : m.get("value"), s);
		} else if (term instanceof List) {
			List<Object> args = (List<Object>) term;
			if (!args.isEmpty() && "filter-stocks".equals(args.get(0)))
				s.filters.addAll(args.subList(1, args.size()));
			for (Object child : args)
				collect(child, s);
		}
	}

	private final class Eval {
		final Strategy strategy;
		final String ticker;
		final int day;

		Eval(Strategy strategy, String ticker, int day) {
			this.strategy = strategy;
			this.ticker = ticker;
			this.day = day;
		}

		Eval at(int otherDay) {
			return new Eval(strategy, ticker, otherDay);
		}

		double value(Object term) {
			if (term instanceof Number)
				return ((Number) term).doubleValue();
			if (term instanceof Boolean)
				return (Boolean) term ? 1 : 0;
			if (term instanceof Map) {
				Map<String, Object> m = (Map<String, Object>) term;
				if ("true".equals(String.valueOf(m.get("disabled"))))
					return 1;
				return value(m.containsKey("args") ? m.get("args") : m.get("value"));
			}
			if (term instanceof List)
				return apply((List<Object>) term);
			String name = String.valueOf(term);
			if (market.hasProp(name))
				return market.get(ticker, name, day);
			Object named = strategy.named.get(name);
			if (named != null && named != term)
				return value(named);
			java.util.regex.Matcher formula = FORMULA.matcher(name);
			if (formula.matches())
				return formula(Long.parseLong(formula.group(1) != null ? formula.group(1) : formula.group(2)));
			try {
				return Double.parseDouble(name);
			} catch (NumberFormatException e) {
				throw new Refused("The stand-in server has no data for \"" + name + "\".");
			}
		}

		/** a saved formula's value: the body of its first root, with the formula's own named terms */
		private double formula(long id) {
			Map<String, Object> r = formulas.apply(id);
			if (r == null || !(r.get("strategy") instanceof Map))
				throw new Refused("There is no formula " + id + ".");
			Strategy f = new Strategy();
			Object body = null;
			for (Map.Entry<String, Object> root : ((Map<String, Object>) r.get("strategy")).entrySet()) {
				f.named.put(root.getKey(), root.getValue());
				collect(root.getValue(), f);
				Object args = root.getValue() instanceof Map ? ((Map<String, Object>) root.getValue()).get("args") : null;
				if (body == null && args instanceof List && ((List<Object>) args).size() > 1)
					body = ((List<Object>) args).get(1);
			}
			if (body == null)
				throw new Refused("The formula " + id + " is empty.");
			return new Eval(f, ticker, day).value(body);
		}

		boolean test(Object term) {
			double v = value(term);
			return !Double.isNaN(v) && v != 0;
		}

		private double apply(List<Object> list) {
			if (list.isEmpty())
				return Double.NaN;
			String op = String.valueOf(list.get(0));
			List<Object> a = list.subList(1, list.size());
			switch (op) {
			case "<":
				return bool(value(a.get(0)) < value(a.get(1)));
			case "<=":
				return bool(value(a.get(0)) <= value(a.get(1)));
			case ">":
				return bool(value(a.get(0)) > value(a.get(1)));
			case ">=":
				return bool(value(a.get(0)) >= value(a.get(1)));
			case "equals":
				return bool(value(a.get(0)) == value(a.get(1)));
			case "not_equals":
			case "unequal":
				return bool(value(a.get(0)) != value(a.get(1)));
			case "and":
				for (Object x : a)
					if (!test(x))
						return 0;
				return 1;
			case "or":
				for (Object x : a)
					if (test(x))
						return 1;
				return 0;
			case "not":
				return bool(!test(a.get(0)));
			case "+":
				return value(a.get(0)) + value(a.get(1));
			case "-":
				return value(a.get(0)) - value(a.get(1));
			case "*":
				return value(a.get(0)) * value(a.get(1));
			case "/":
				return value(a.get(0)) / value(a.get(1));
			case "**":
				return Math.pow(value(a.get(0)), value(a.get(1)));
			case "abs":
				return Math.abs(value(a.get(0)));
			case "has-value":
				return bool(!Double.isNaN(value(a.get(0))));
			case "value-else": {
				double v = value(a.get(0));
				return Double.isNaN(v) ? value(a.get(1)) : v;
			}
			case "change-over": {
				double now = value(a.get(0)), before = at(day - days(a)).value(a.get(0));
				return now / before - 1;
			}
			case "average-within":
			case "sum-within":
			case "max-within":
			case "min-within":
				return within(op, a.get(0), days(a));
			case "filter-stocks":
				for (Object x : a)
					if (!test(x))
						return 0;
				return 1;
			case "choose-range":
			case "choose-set": {
				Object chosen = strategy.chosen.get(strategy.choiceNames.get(list));
				if (chosen == null)
					throw new Refused("The stand-in server tries the values of \"" + op + "\" in a trading model only.");
				return value(chosen);
			}
			default:
				throw new Refused("The stand-in server cannot evaluate the operator \"" + op + "\".");
			}
		}

		/** the day count argument of a -within or -over op, the last argument */
		private int days(List<Object> a) {
			return a.size() < 2 ? PERIOD : (int) value(a.get(a.size() - 1));
		}

		private double within(String op, Object term, int n) {
			double sum = 0, max = Double.NEGATIVE_INFINITY, min = Double.POSITIVE_INFINITY;
			int count = 0;
			for (int d = Math.max(0, day - n + 1); d <= day; d++) {
				double v = at(d).value(term);
				if (Double.isNaN(v))
					continue;
				sum += v;
				max = Math.max(max, v);
				min = Math.min(min, v);
				count++;
			}
			if (count == 0)
				return Double.NaN;
			switch (op) {
			case "sum-within":
				return sum;
			case "max-within":
				return max;
			case "min-within":
				return min;
			default:
				return sum / count;
			}
		}
	}

	private static double bool(boolean b) {
		return b ? 1 : 0;
	}

	/** the tickers that pass every filter on the day */
	private List<String> pass(Strategy s, int day) {
		List<String> passed = new ArrayList<>();
		for (String[] t : Market.TICKERS) {
			if (t[0].equals(Market.BENCHMARK))
				continue;
			Eval eval = new Eval(s, t[0], day);
			boolean ok = true;
			for (Object f : s.filters)
				ok &= eval.test(f);
			if (ok)
				passed.add(t[0]);
		}
		return passed;
	}

	/** the tickers a screener's formula picks on the day */
	List<String> matches(Map<String, Object> record, int day) {
		return pass(parse(record), day);
	}

	/** the props a formula names, in order, for the result columns */
	private static void props(Object term, Market market, List<String> into) {
		if (term instanceof Map)
			props(((Map<String, Object>) term).containsKey("args") ? ((Map<String, Object>) term).get("args")
					: ((Map<String, Object>) term).get("value"), market, into);
		else if (term instanceof List)
			for (Object x : (List<Object>) term)
				props(x, market, into);
		else if (term instanceof String && market.hasProp((String) term) && !into.contains(term))
			into.add((String) term);
	}

	/**
	 * A screen's update: the tickers that pass on the bought-on day of the record's range (without one: the last
	 * data day, or the given `as-of-date`, or one period back for `updateArgs: past`), with the props the formula
	 * names and the score, the return from bought-on to returned-on, and the statistics PickMapView reads.
	 */
	Map<String, Object> screen(Map<String, Object> record) {
		Strategy s = parse(record);
		int day = market.lastDay();
		if (record.get("as-of-date") instanceof Date)
			day = market.dayOf((Date) record.get("as-of-date"));
		if ("past".equals(record.get("updateArgs")))
			day -= PERIOD;
		int returnedOn = Math.min(market.lastDay(), day + PERIOD);
		int boughtOn = returnedOn - PERIOD;
		// the results' "Bought on"/"Returned on" range (PickMapVodel's <name>-range): filtered on bought-on, the
		// score is the return from bought-on to returned-on (none when both are the same day)
		for (Map.Entry<String, Object> e : record.entrySet()) {
			Object end = record.get(e.getKey().replace("-range-begin-date", "-range-end-date"));
			if (e.getKey().endsWith("-range-begin-date") && e.getValue() instanceof Date && end instanceof Date) {
				day = boughtOn = market.dayOf((Date) e.getValue());
				returnedOn = Math.max(boughtOn, market.dayOf((Date) end));
			}
		}
		if (day < 0 || boughtOn < 0)
			throw new Refused("The stand-in server has no data that early.");
		List<String> props = new ArrayList<>();
		for (Object f : s.filters)
			props(f, market, props);
		if (!props.contains("Close"))
			props.add("Close");
		if (!props.contains("MarketCap")) // the tiles' size and the popup's "Market Cap on"
			props.add("MarketCap");
		List<String> names = new ArrayList<>(List.of("TickerId"));
		List<String> types = new ArrayList<>(List.of("String"));
		names.addAll(props);
		for (String p : props)
			types.add("Float");
		names.add("score");
		types.add("Percent");
		StringBuilder tsv = new StringBuilder(String.join("\t", names)).append('\n');
		List<Double> scores = new ArrayList<>();
		for (String id : pass(s, day)) {
			tsv.append(id);
			for (String p : props)
				tsv.append('\t').append(market.get(id, p, day));
			double score = score(id, boughtOn, returnedOn);
			scores.add(score);
			tsv.append('\t').append(score).append('\n');
		}
		Map<String, Object> tickers = StandInServer.table("tickers", names, types, tsv.toString());
		Map<String, Object> score = stats(scores);
		score.put("S&P 500 avg", score(Market.BENCHMARK, boughtOn, returnedOn));
		Map<String, Object> statistics = new LinkedHashMap<>();
		statistics.put("score", score);
		tickers.put("statistics", statistics);
		tickers.put("as-of-date", market.dates.get(day));
		Map<String, Object> reply = new LinkedHashMap<>();
		reply.put("tickers", tickers);
		return reply;
	}

	/** the return in percent (the client shows a score of 5 as 5%) */
	private double score(String id, int boughtOn, int returnedOn) {
		return 100 * (market.get(id, "Close", returnedOn) / market.get(id, "Close", boughtOn) - 1);
	}

	private static Map<String, Object> stats(List<Double> values) {
		Map<String, Object> m = new LinkedHashMap<>();
		double sum = 0, min = Double.NaN, max = Double.NaN;
		for (double v : values) {
			sum += v;
			min = Double.isNaN(min) ? v : Math.min(min, v);
			max = Double.isNaN(max) ? v : Math.max(max, v);
		}
		m.put("average", values.isEmpty() ? Double.NaN : sum / values.size());
		m.put("min", min);
		m.put("max", max);
		return m;
	}

	/**
	 * A backtest: from the first day with a year of history, every PERIOD days the screen is run and its matches
	 * are held in equal weight until the next rebalancing. Returns the chart table (the strategy's and the
	 * benchmark's daily growth) as `chart` and the positions held as `map`. With a trading model (its record) each
	 * match is bought and sold by the model's rules day by day, its share waiting in cash while not held.
	 */
	Map<String, Object> backtest(Map<String, Object> record, Map<String, Object> model) {
		Strategy s = parse(record);
		Rules rules = model == null ? null : new Rules(model);
		int first = Math.min(252, market.lastDay() / 2), last = market.lastDay();
		double equity = 100, cash = 0;
		List<String> held = new ArrayList<>();
		double[] shares = new double[0], worth = new double[0];
		int[] since = new int[0];
		double[] start = new double[0];
		StringBuilder chart = new StringBuilder("date\tStrategy\tS&P 500\tOpen\tHigh\tLow\tClose\tVolume\n");
		StringBuilder positions = new StringBuilder("TickerId\tStart_Date\tEnd_Date\tShares\tStart_Type\tEnd_Type\tMarketCap\tscore\n");
		double before = equity;
		for (int d = first; d <= last; d++) {
			if (!held.isEmpty()) {
				equity = cash;
				for (int i = 0; i < held.size(); i++)
					equity += shares[i] * market.get(held.get(i), "Close", d) + worth[i];
			}
			if ((d - first) % PERIOD == 0 || d == last) {
				for (int i = 0; i < held.size(); i++)
					if (shares[i] > 0)
						positions.append(position(held.get(i), since[i], d, shares[i], start[i],
								d == last ? "hold" : "sell"));
				if (d < last) {
					held = pass(s, d);
					shares = new double[held.size()];
					worth = new double[held.size()];
					since = new int[held.size()];
					start = new double[held.size()];
					cash = held.isEmpty() ? equity : 0;
					Arrays.fill(worth, equity / held.size());
				}
			}
			// at the day's close a match is bought (without a model: the day it is picked) or sold by the rules
			for (int i = 0; i < held.size() && d < last; i++) {
				double close = market.get(held.get(i), "Close", d);
				boolean in = rules == null || rules.step(shares[i] > 0, held.get(i), d);
				if (in && shares[i] == 0) {
					shares[i] = worth[i] / close;
					worth[i] = 0;
					start[i] = close;
					since[i] = d;
				} else if (!in && shares[i] > 0) {
					positions.append(position(held.get(i), since[i], d, shares[i], start[i], "sell"));
					worth[i] = shares[i] * close;
					shares[i] = 0;
				}
			}
			// the lines (first: the Tilt view plots columns 1 and 2) hold daily growth factors (1.01 is a 1% day);
			// the price columns are the benchmark's
			String b = Market.BENCHMARK;
			double benchGrowth = d == first ? 1 : market.get(b, "Close", d) / market.get(b, "Close", d - 1);
			chart.append(String.join("\t", Market.format(market.dates.get(d)), String.valueOf(equity / before),
					String.valueOf(benchGrowth), str(market.get(b, "Open", d)), str(market.get(b, "High", d)),
					str(market.get(b, "Low", d)), str(market.get(b, "Close", d)),
					String.valueOf(market.get(b, "Volume", d)))).append('\n');
			before = equity;
		}
		List<String> names = List.of("date", "Strategy", "S&P 500", "Open", "High", "Low", "Close", "Volume");
		List<String> types = List.of("Date", "Float", "Float", "Float", "Float", "Float", "Float", "Float");
		Map<String, Object> chartTable = StandInServer.table("chart", names, types, chart.toString());
		chartTable.put("startDate", market.dates.get(first));
		chartTable.put("columnDescriptions", Arrays.asList("Date",
				"The screen's stocks, equal weight, rebalanced every " + PERIOD + " trading days"
						+ (model == null ? "" : ", bought and sold by " + model.get("label")),
				"The benchmark " + Market.BENCHMARK, "Open", "High", "Low", "Close", "Volume"));
		chartTable.put("columnZooms", List.of(false, true, true, false, false, false, false, false));
		chartTable.put("columnColors", CHART_COLORS);
		chartTable.put("benchmarkColumnNames", List.of("S&P 500"));
		Map<String, Object> map = StandInServer.table("map", List.of("TickerId", "Start_Date", "End_Date", "Shares",
				"Start_Type", "End_Type", "MarketCap", "score"), List.of("String", "Date", "Date", "Float", "String",
						"String", "Float", "Float"), positions.toString());
		Map<String, Object> reply = new LinkedHashMap<>();
		// the data range of the chart (its DateRangeVodel's chartBegin/chartEnd), before the chart that uses it
		reply.put("chartBegin", noon(market.dates.get(first)));
		reply.put("chartEnd", noon(market.dates.get(last)));
		reply.put("chart", chartTable);
		reply.put("map", map);
		return reply;
	}

	/** a position of a backtest's map: bought at the close of day since, sold or still held at the close of day d */
	private String position(String ticker, int since, int d, double shares, double start, String endType) {
		return String.join("\t", ticker, Market.format(market.dates.get(since)), Market.format(market.dates.get(d)),
				String.valueOf(shares), "buy", endType, String.valueOf(market.get(ticker, "MarketCap", since)),
				String.valueOf((market.get(ticker, "Close", d) / start - 1) * 100)) + "\n";
	}

	/**
	 * A trading model's or stock pick's update: its buy-after and sell-after rules run day by day on one ticker (the
	 * record's `sec`) over the chart's dates (`viewBegin` to `viewEnd`); a buy or sell happens at the close of the
	 * day its rule holds. Returns the stock chart `viewGraph`: the ticker's prices, the model's line (the ticker's
	 * daily growth while held) against buying and holding the ticker, and as its indicator the held periods, from
	 * each buy to its sell. With choice terms (an institutional member's only), the lines of the best and the worst
	 * of their values' combinations take the model's place, and `columnDecisions` holds their values by term name.
	 */
	Map<String, Object> strack(Map<String, Object> record, boolean institutional) {
		Rules rules = new Rules(record);
		Strategy s = rules.s;
		String ticker = null, symbol = null;
		for (String[] t : Market.TICKERS)
			if (t[0].equals(record.get("sec")) || t[1].equals(record.get("sec"))) {
				ticker = t[0];
				symbol = t[1];
			}
		if (ticker == null)
			throw new Refused("The stand-in server has no data for the security " + record.get("sec") + ".");
		int first = Math.max(0, record.get("viewBegin") instanceof Date ? market.dayOf((Date) record.get("viewBegin")) : 0);
		int last = record.get("viewEnd") instanceof Date ? market.dayOf((Date) record.get("viewEnd")) : market.lastDay();
		if (last <= first)
			throw new Refused("The stand-in server has no data in those dates.");
		if (!s.choices.isEmpty() && !institutional)
			throw new Refused("Cannot use the " + s.choices.values().iterator().next().get(0)
					+ " operator as you are not an institutional level member.");
		// the rules run once for each combination of the choice terms' values (once without choices); the best
		// and the worst run by return are charted, with their decisions (term name -> value)
		List<Map<String, Object>> combinations = new ArrayList<>(List.of(Map.of()));
		for (Map.Entry<String, List<Object>> choice : s.choices.entrySet()) {
			List<Map<String, Object>> more = new ArrayList<>();
			for (Object value : values(choice.getValue(), new Eval(s, ticker, last)))
				for (Map<String, Object> c : combinations) {
					Map<String, Object> next = new LinkedHashMap<>(c);
					next.put(choice.getKey(), value);
					more.add(next);
				}
			combinations = more;
			if (combinations.size() > 1000)
				throw new Refused("The stand-in server tries at most 1000 combinations of choices.");
		}
		int lines = s.choices.isEmpty() ? 1 : 2;
		boolean[][] held = new boolean[2][]; // held after each day's close: the best run's, the worst run's
		double[] growths = { Double.NEGATIVE_INFINITY, Double.POSITIVE_INFINITY };
		List<Map<String, Object>> decisions = new ArrayList<>(List.of(Map.of(), Map.of()));
		for (Map<String, Object> c : combinations) {
			s.chosen = c;
			boolean[] in = new boolean[last - first + 1];
			double growth = 1;
			for (int d = first; d <= last; d++) {
				boolean was = d > first && in[d - first - 1];
				if (was)
					growth *= market.get(ticker, "Close", d) / market.get(ticker, "Close", d - 1);
				in[d - first] = rules.step(was, ticker, d);
			}
			for (int i = 0; i < 2; i++)
				if (i == 0 ? growth > growths[0] : growth < growths[1]) {
					growths[i] = growth;
					held[i] = in;
					decisions.set(i, c);
				}
		}
		List<String> lineNames = lines == 1 ? List.of("Trading Model") : List.of("Best choices", "Worst choices");
		StringBuilder chart = new StringBuilder("date\t" + String.join("\t", lineNames) + "\t" + symbol
				+ "\tOpen\tHigh\tLow\tClose\tVolume\n");
		StringBuilder periods = new StringBuilder("Bought\tSold\tReturn\n");
		long start = market.dates.get(first).getTime();
		int since = 0;
		for (int d = first; d <= last; d++) {
			double growth = d == first ? 1 : market.get(ticker, "Close", d) / market.get(ticker, "Close", d - 1);
			chart.append(Market.format(market.dates.get(d)));
			for (int i = 0; i < lines; i++)
				chart.append('\t').append(d > first && held[i][d - first - 1] ? growth : 1);
			chart.append('\t').append(String.join("\t", String.valueOf(growth), str(market.get(ticker, "Open", d)),
					str(market.get(ticker, "High", d)), str(market.get(ticker, "Low", d)),
					str(market.get(ticker, "Close", d)), String.valueOf(market.get(ticker, "Volume", d)))).append('\n');
			// the held periods of the (best) run, from each buy to its sell
			boolean was = d > first && held[0][d - first - 1];
			if (held[0][d - first] && !was)
				since = d;
			else if (was && !held[0][d - first])
				periods.append(period(ticker, start, since, d));
		}
		if (held[0][last - first])
			periods.append(period(ticker, start, since, last));
		List<String> names = new ArrayList<>(List.of("date"));
		names.addAll(lineNames);
		names.addAll(List.of(symbol, "Open", "High", "Low", "Close", "Volume"));
		List<String> types = new ArrayList<>(java.util.Collections.nCopies(names.size(), "Float"));
		types.set(0, "Date");
		Map<String, Object> view = StandInServer.table("viewGraph", names, types, chart.toString());
		view.put("startDate", market.dates.get(first));
		List<String> descriptions = new ArrayList<>(List.of("Date"));
		if (lines == 1)
			descriptions.add("The trading model on " + symbol
					+ ": bought when the buy rule holds, sold when the sell rule holds");
		else
			for (int i = 0; i < 2; i++)
				descriptions.add("The " + (i == 0 ? "best" : "worst") + " choices on " + symbol + ", a return of "
						+ String.format("%.1f%%", 100 * (growths[i] - 1)) + ": " + decisions.get(i).toString()
						.replaceAll("[{}]", "").replace("=", " = "));
		descriptions.addAll(List.of("Buy and hold " + symbol, "Open", "High", "Low", "Close", "Volume"));
		view.put("columnDescriptions", descriptions);
		List<Boolean> zooms = new ArrayList<>(java.util.Collections.nCopies(names.size(), false));
		List<String> colors = new ArrayList<>(CHART_COLORS);
		for (int i = 1; i <= lines + 1; i++)
			zooms.set(i, true);
		if (lines == 2)
			colors.add(2, "#B22222");
		view.put("columnZooms", zooms);
		view.put("columnColors", colors);
		view.put("benchmarkColumnNames", List.of(symbol));
		if (lines == 2)
			view.put("columnDecisions", List.of(new LinkedHashMap<>(decisions.get(0)),
					new LinkedHashMap<>(decisions.get(1))));
		Map<String, Object> indicator = StandInServer.table("held", List.of("Bought", "Sold", "Return"),
				List.of("Integer", "Integer", "Percent"), periods.toString());
		indicator.put("column", lineNames.get(0));
		indicator.put("label", "Held");
		indicator.put("description", "From each buy to its sell");
		view.put("indicators", List.of(indicator));
		Map<String, Object> reply = new LinkedHashMap<>();
		reply.put("viewGraph", view);
		return reply;
	}

	/** a trading model's buy-after and sell-after rules (the sell rule by default: not the buy rule) */
	private final class Rules {
		final Strategy s = new Strategy();
		final Object buy, sell;

		Rules(Map<String, Object> record) {
			Map<String, Object> roots = record.get("strategy") instanceof Map
					? (Map<String, Object>) record.get("strategy") : Map.of();
			for (Map.Entry<String, Object> root : roots.entrySet()) {
				s.named.put(root.getKey(), root.getValue());
				collect(root.getValue(), s);
			}
			buy = rule(roots.get("buyAfter"));
			if (buy == null)
				throw new Refused("This trading model has no buy rule yet.");
			Object sellRule = rule(roots.get("sellAfter"));
			sell = sellRule != null ? sellRule : List.of("not", buy);
		}

		/** held at the day's close: bought at the close of a day the buy rule holds, sold at one the sell rule holds */
		boolean step(boolean in, String ticker, int day) {
			Eval eval = new Eval(s, ticker, day);
			return in ? !eval.test(sell) : eval.test(buy);
		}
	}

	/** the values a choice term tries: from start to end by step (choose-range), or each one listed (choose-set) */
	private List<Object> values(List<Object> choice, Eval literal) {
		List<Object> values = new ArrayList<>();
		if ("choose-set".equals(choice.get(0))) {
			for (Object x : choice.subList(1, choice.size()))
				values.add(x instanceof Map ? ((Map<String, Object>) x).get("value") : x);
			return values;
		}
		double from = literal.value(choice.get(1)), to = literal.value(choice.get(2));
		double step = literal.value(choice.get(3));
		if (!(step > 0) || !(from <= to) || (to - from) / step > 1000)
			throw new Refused("A choice from " + from + " to " + to
					+ " needs a step above 0, a \"to\" not below its \"from\", and at most 1000 values.");
		for (int i = 0; from + i * step <= to + step / 1e6; i++) {
			double v = Math.round((from + i * step) * 1e9) / 1e9;
			values.add(v == Math.rint(v) ? (Object) (long) v : (Object) v);
		}
		return values;
	}

	/** the condition of a buy-after or sell-after root ({name, args: [op, condition]}) */
	private static Object rule(Object root) {
		Object args = root instanceof Map ? ((Map<String, Object>) root).get("args") : root;
		return args instanceof List && ((List<Object>) args).size() > 1 ? ((List<Object>) args).get(1) : null;
	}

	/** a held period: the days from the start (whole calendar days) of its buy and its sell, and its return */
	private String period(String ticker, long start, int bought, int sold) {
		return Math.round((market.dates.get(bought).getTime() - start) / (double) DateUtil.ONE_DAY) + "\t"
				+ Math.round((market.dates.get(sold).getTime() - start) / (double) DateUtil.ONE_DAY) + "\t"
				+ (market.get(ticker, "Close", sold) / market.get(ticker, "Close", bought) - 1) + "\n";
	}

	/** the day as the client holds days (DateUtil.makePure: noon US/Eastern), as its tables' dates are read */
	private static Date noon(Date day) {
		java.util.Calendar d = java.util.Calendar.getInstance();
		d.setTime(day);
		java.util.Calendar c = java.util.Calendar.getInstance(java.util.TimeZone.getTimeZone("US/Eastern"));
		c.clear();
		c.set(d.get(java.util.Calendar.YEAR), d.get(java.util.Calendar.MONTH), d.get(java.util.Calendar.DAY_OF_MONTH), 12, 0);
		return c.getTime();
	}

	private static String str(double v) {
		return String.valueOf(Math.round(v * 100) / 100.0);
	}
}
