// Stand-in for the maker's Equities Lab server, which can't be had: a small HTTP server on this machine that
// answers the client's calls (accounts and login, the Explorer, records, screens, backtests, positions, signals,
// portfolio, courses) from a generated market data set (Market), a formula evaluator (Screener) and records kept
// on disk; under /wiki/ it stands in for the maker's web site too (help pages, the tree maps' sorting page).
// Start: java standin.StandInServer [port, default 9080] [data folder, default standin-data]; point the
// client at it with http://localhost:PORT/ as EquitiesLab's first argument. None of its accounts has a paid
// subscription, so the client's subscription check refuses them; only a test's own call may mark one paid. None
// is an institutional member (the choice operators) either; only a test's own call may mark one so.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import eye.EyeConstants;
import eye.transfer.HttpConnectionService;
import eye.util.DateUtil;
import eye.util.EncryptUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Logger;

import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;

public class StandInServer {
	private static final Logger LOG = Logger.getLogger("standin");

	/** folders of the Explorer, by record type */
	private static final Map<String, String> FOLDERS = Map.of("pickFilter", "My Screens", "watchlist",
			"My Watchlists", "macro", "My Formulas", "tradingModel", "My Trading Models", "stockPick",
			"My Stock Picks", "course", "My Courses", "homework", "My Homework", "portfolio", "My Portfolios");

	/** the server status the client's subscription check accepts, and one it refuses (no paid subscription) */
	static final int PAID = 1, UNPAID = 2;

	private final HttpServer http;
	private final File dir;
	final Market market;
	private final Screener screener;
	private final Map<String, Map<String, Object>> users = new LinkedHashMap<>();
	private final Map<String, Boolean> subscribed = new ConcurrentHashMap<>();
	private final Map<String, Boolean> institutional = new ConcurrentHashMap<>();
	/** every stored record, by id; each holds its `dataType` and `recordAccount` */
	private final Map<Long, Map<String, Object>> records = new LinkedHashMap<>();
	/** background backtests by label: status, message, result */
	private final Map<String, Map<String, Object>> tasks = new LinkedHashMap<>();
	private final ExecutorService background = Executors.newSingleThreadExecutor(r -> {
		Thread t = new Thread(r, "standin-backtests");
		t.setDaemon(true);
		return t;
	});

	/** answered with a status code other than 200 and a message */
	static final class Status extends RuntimeException {
		final int code;

		Status(int code, String message) {
			super(message);
			this.code = code;
		}
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 9080;
		File dir = new File(args.length > 1 ? args[1] : "standin-data");
		StandInServer server = new StandInServer(port, dir);
		server.start();
		LOG.info("Stand-in server on http://localhost:" + server.getPort() + "/ with data in " + dir);
	}

	/** port 0 takes a free port of this machine */
	public StandInServer(int port, File dir) throws IOException {
		this.dir = dir;
		market = new Market(Market.dayOnly(new Date(System.currentTimeMillis() - DateUtil.ONE_DAY)));
		screener = new Screener(market);
		screener.formulas = id -> {
			Map<String, Object> r = records.get(id);
			return r != null && "macro".equals(r.get("dataType")) ? r : null;
		};
		for (Object u : (List<Object>) yaml().load(StandInServer.class.getResourceAsStream("users.yaml"))) {
			Map<String, Object> user = (Map<String, Object>) u;
			users.put((String) user.get("name"), user);
			// the title and description saved on the Account Settings page
			File saved = accountFile((String) user.get("name"));
			if (saved.exists())
				user.putAll(asMap(read(saved)));
		}
		loadRecords();
		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		http.createContext("/", this::handle);
		http.setExecutor(Executors.newFixedThreadPool(4, r -> {
			Thread t = new Thread(r, "standin-http");
			t.setDaemon(true);
			return t;
		}));
	}

	public void start() throws IOException {
		market.writeFetchCache(new File(EyeConstants.getEqDir()));
		http.start();
	}

	public void stop() {
		http.stop(0);
		background.shutdownNow();
	}

	public int getPort() {
		return http.getAddress().getPort();
	}

	/** For tests only: marks an account's subscription as paid or unpaid. Nothing else sets it. */
	public void setSubscribed(String userName, boolean paid) {
		subscribed.put(userName, paid);
	}

	/** For tests only: marks an account as an institutional member (or not). Nothing else sets it. */
	public void setInstitutional(String userName, boolean member) {
		institutional.put(userName, member);
	}

	static Yaml yaml() {
		DumperOptions options = new DumperOptions();
		options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
		options.setWidth(100_000);
		return new Yaml(new LoaderOptions(), options);
	}

	static String dump(Object data) {
		return yaml().dump(data);
	}

	/** a table as the client reads it: metadata and a tab-separated data block, whose first line is a header */
	static Map<String, Object> table(String name, List<String> columnNames, List<String> columnTypes, String tsv) {
		Map<String, Object> t = new LinkedHashMap<>();
		t.put("dataType", "Table");
		t.put("name", name);
		t.put("columnNames", new ArrayList<>(columnNames));
		t.put("columnTypes", new ArrayList<>(columnTypes));
		t.put("data", tsv);
		return t;
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getRawPath().replaceAll("/+", "/").replaceFirst("^/", "");
		Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
		int code = 200;
		String reply;
		try (InputStream in = exchange.getRequestBody()) {
			String body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
			Object answer = answer(path, query, body);
			reply = answer instanceof String ? (String) answer : dump(answer);
		} catch (Status e) {
			code = e.code;
			reply = e.getMessage();
		} catch (Screener.Refused e) {
			code = HttpConnectionService.UNEXPECTED_USER_ERROR;
			reply = e.getMessage();
		} catch (RuntimeException e) {
			LOG.log(java.util.logging.Level.WARNING, "while answering " + path, e);
			code = 500;
			reply = "The stand-in server failed: " + e;
		}
		byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
		if (path.startsWith("wiki/")) // a web view shows only a page of a known type
			exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
		exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	private static Map<String, String> parseQuery(String raw) {
		Map<String, String> query = new HashMap<>();
		if (raw == null)
			return query;
		// a pair starts only where a known-looking key follows, so a value's unescaped & or = stays in it
		for (String pair : raw.split("&(?=[A-Za-z][A-Za-z0-9_.-]*=)")) {
			int eq = pair.indexOf('=');
			if (eq > 0)
				query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1).replace("+", "%2B"),
						StandardCharsets.UTF_8));
		}
		return query;
	}

	private Map<String, Object> login(Map<String, String> query) {
		String name = query.get("userName");
		Map<String, Object> user = name == null ? null : users.get(name);
		String password = query.get("password");
		if (user == null || password == null || !user.get("password").equals(decrypt(password)))
			throw new Status(HttpConnectionService.LOGIN_ERROR, "Your user name or password is not correct.");
		return user;
	}

	private static String decrypt(String password) {
		try {
			return EncryptUtil.decrype(password);
		} catch (RuntimeException e) {
			return null;
		}
	}

	private synchronized Object answer(String path, Map<String, String> query, String body) {
		String lower = path.toLowerCase();
		if (lower.startsWith("backtest/"))
			throw new Status(404, "No backtest summary for " + path);
		if (lower.equals("report/backtest") || lower.equals("report/screener"))
			return reportTemplate(lower.substring("report/".length()));
		if (lower.startsWith("wiki/"))
			return wikiPage(path.substring("wiki/".length()));
		Map<String, Object> user = login(query);
		String account = (String) user.get("name");
		Map<String, Object> in = body.isBlank() ? new LinkedHashMap<>() : asMap(yaml().load(body));
		int slash = lower.indexOf('/');
		if (slash < 0)
			throw notFound(path);
		String root = lower.substring(0, slash), action = lower.substring(slash + 1);
		switch (root) {
		case "accountcontrol":
			return account(action, user, query, in);
		case "backgroundcontrol":
			return background(action, account, query, in);
		case "positioncontrol":
			return positions(action, account, query, in);
		case "portfolioworld":
			return portfolio(action, account, query, in);
		case "playcontrol":
			if (action.equals("getrecord"))
				return load(query, account);
			break;
		case "custompropcontrol":
			if (action.equals("retrieve"))
				return treasury();
			break;
		case "pricecontrol":
			if (action.equals("getrealtimeprice")) {
				// the latest price: the data's last close
				double price = market.get(query.get("ticker"), "Close", market.lastDay());
				return Double.isNaN(price) ? Map.of() : Map.of("price", price);
			}
			break;
		case "admincontentcontrol":
			if (action.equals("findformulauses"))
				return formulaUses(Long.valueOf(query.get("id")));
			break;
		case "admincontrol":
			if (action.equals("checkstatus"))
				return "Stand-in server: " + records.size() + " records, " + tasks.size() + " background backtests, "
						+ market.dates.size() + " days of data for " + Market.TICKERS.length + " tickers";
			break;
		case "formulacontrol":
			if (action.equals("addgroupdescription")) {
				in.put("dataType", "group");
				return store(in, account);
			}
			// fall through: the formula page's own records
		default:
			if (root.endsWith("control"))
				return page(typeOf(path.substring(0, slash - "control".length())), action, account, query, in);
		}
		throw notFound(path);
	}

	private static Status notFound(String path) {
		LOG.warning("The stand-in server does not know " + path);
		return new Status(404, "Not found: " + path);
	}

	/**
	 * A plain report template (Publish, Create Report; fetched without login): the client fills the ${...} it
	 * knows, and leaves out the parts marked eq-report-optional whose ${...} it does not.
	 */
	private static String reportTemplate(String type) {
		return "<html><head><meta charset='utf-8'><title>${title}</title></head><body>\n<h1>${title}</h1>\n"
				+ "<p>A " + type + " report of ${date}</p>\n<div class='eq-report-optional'>${description}</div>\n"
				+ (type.equals("backtest") ? "<div class='eq-report-optional'>${backtest}</div>\n" : "")
				+ "</body></html>\n";
	}

	/**
	 * A page of the maker's web site (fetched without login; the client's setting eye.wiki points at /wiki/): the
	 * tree maps' sorting page, each prop the market knows cut at the quartiles of its values on the last day, the
	 * first cut at 0 or below so that every value has a slice (positions' values of other days); any
	 * other address a plain help page, its title and the dock it is for taken from the address.
	 */
	private String wikiPage(String page) {
		if (page.equals("reference/sorting")) {
			StringBuilder rows = new StringBuilder();
			List<String> props = new ArrayList<>(List.of(Market.PROPS));
			props.addAll(List.of("MarketCap", "PE"));
			for (String prop : props) {
				double[] values = java.util.Arrays.stream(Market.TICKERS)
						.mapToDouble(t -> market.get(t[0], prop, market.lastDay())).filter(v -> !Double.isNaN(v))
						.sorted().toArray();
				for (int q = 0; q < 4; q++)
					rows.append("<tr><td>" + (q == 0 ? prop : "") + "</td><td></td><td>"
							+ (q == 0 ? Math.min(0, values[0]) : values[q * values.length / 4]) + "</td></tr>\n");
			}
			return "<html><body><h1>Sorting</h1>\n<div id='sorting-table'><table>\n" + rows
					+ "</table></div>\n<div id='regex-table'><table></table></div></body></html>\n";
		}
		String name = page.substring(page.lastIndexOf('/') + 1), dock = name.replace("-introduction", "");
		return "<html><head><title>" + words(name) + "</title></head><body>\n<h1>" + words(name)
				+ "</h1>\n<p>Help for the " + words(dock) + " dock.</p>\n"
				+ "<p><a href='/wiki/reference/explorer'>The Explorer</a> is beside every page.</p></body></html>\n";
	}

	/** "account-settings" -> "Account Settings" */
	private static String words(String slug) {
		StringBuilder words = new StringBuilder();
		for (String word : slug.split("-"))
			words.append(words.length() > 0 ? " " : "")
					.append(word.isEmpty() ? "" : Character.toUpperCase(word.charAt(0)) + word.substring(1));
		return words.toString();
	}

	private static Map<String, Object> asMap(Object o) {
		return o instanceof Map ? (Map<String, Object>) o : new LinkedHashMap<>();
	}

	/** the record type of a page's data path, e.g. PickFilter -> pickFilter, Formula -> macro */
	private static String typeOf(String dataPath) {
		String type = Character.toLowerCase(dataPath.charAt(0)) + dataPath.substring(1);
		return type.equals("formula") ? "macro" : type.equals("homeworkFilter") ? "homework" : type;
	}

	private Map<String, Object> account(String action, Map<String, Object> user, Map<String, String> query,
			Map<String, Object> in) {
		String account = (String) user.get("name");
		switch (action) {
		case "save":
			// the Account Settings page: its title and description
			if (in.get("label") != null)
				user.put("label", in.get("label"));
			if (in.get("description") != null)
				user.put("description", in.get("description"));
			write(accountFile(account), dump(Map.of("label", user.get("label"), "description",
					user.getOrDefault("description", ""))));
			// fall through: answered with the account, as loaded
		case "load":
		case "loaduserprefs": {
			Map<String, Object> prefs = new LinkedHashMap<>();
			prefs.put("id", ((Number) user.get("id")).longValue());
			prefs.put("name", account);
			prefs.put("label", user.get("label"));
			prefs.put("description", user.getOrDefault("description", ""));
			prefs.put("recordAccount", account);
			prefs.put("status", subscribed.getOrDefault(account, false) ? PAID : UNPAID);
			prefs.put("isMoneyManager", institutional.getOrDefault(account, false));
			prefs.put("isStudent", Boolean.TRUE.equals(user.get("isStudent")));
			prefs.put("isProfessor", Boolean.TRUE.equals(user.get("isProfessor")));
			prefs.put("nagLesson", false);
			prefs.put("acceptedTerms", new File(dir, "accepted-terms/" + account).exists());
			if (user.get("brokerage") != null)
				prefs.put("brokerage", user.get("brokerage"));
			return prefs;
		}
		case "saveacceptedterms":
			write(new File(dir, "accepted-terms/" + account), new Date().toString());
			return Map.of();
		case "gethome":
			return Map.of("home", home(account));
		case "remotelog":
			LOG.info("client " + account + " logged " + in.get("errorLevel") + ": " + in.get("clientError"));
			return Map.of();
		case "rename": {
			Map<String, Object> r = require(toLong(in.get("id")), account);
			r.put("label", in.get("newLabel"));
			save(r);
			return Map.of();
		}
		case "deletegroup":
			for (Map<String, Object> r : refs(in, account)) {
				records.remove(toLong(r.get("id")));
				recordFile(r).delete();
			}
			return Map.of();
		case "copygroup":
			for (Map<String, Object> r : refs(in, account)) {
				Map<String, Object> copy = new LinkedHashMap<>(r);
				copy.remove("id");
				copy.put("label", r.get("label") + " copy");
				store(copy, account);
			}
			return Map.of();
		case "movegroup":
			for (Map<String, Object> r : refs(in, account)) {
				r.put("path", in.get("target"));
				save(r);
			}
			return Map.of();
		case "renamegroup": {
			String original = String.valueOf(in.get("original")), replacement = String.valueOf(in.get("replacement"));
			String key = Boolean.TRUE.equals(in.get("leaf")) ? "label" : "path";
			for (Map<String, Object> r : refs(in, account)) {
				String value = key.equals("path") ? folder(r) : (String) r.get("label");
				r.put(key, value.equals(original) ? replacement : value.replace(original, replacement));
				save(r);
			}
			return Map.of();
		}
		case "getcourses": {
			StringBuilder tsv = new StringBuilder("id\tlabel\tprofessor\n");
			for (Map<String, Object> r : records.values())
				if ("course".equals(r.get("dataType")))
					tsv.append(r.get("id")).append('\t').append(r.get("label")).append('\t')
							.append(r.get("recordAccount")).append('\n');
			return Map.of("listings", table("listings", List.of("id", "label", "professor"),
					List.of("Long", "String", "String"), tsv.toString()));
		}
		case "joincourse": {
			String course = query.get("course");
			for (Map<String, Object> r : records.values())
				if ("course".equals(r.get("dataType"))
						&& (course.equals(String.valueOf(r.get("id"))) || course.equals(r.get("label")))) {
					List<Object> students = (List<Object>) r.computeIfAbsent("students", k -> new ArrayList<>());
					if (!students.contains(account))
						students.add(account);
					save(r);
					return withMessage(r, "You joined " + r.get("label"));
				}
			throw new Status(HttpConnectionService.EXPECTED_ERROR, "There is no course " + course);
		}
		default:
			throw notFound("AccountControl/" + action);
		}
	}

	private static Map<String, Object> withMessage(Map<String, Object> r, String message) {
		Map<String, Object> reply = new LinkedHashMap<>(r);
		reply.put("user-info-message", message);
		return reply;
	}

	/** the records named by a `typed-refs: [[type, id, label]...]` body that the account owns */
	private List<Map<String, Object>> refs(Map<String, Object> in, String account) {
		List<Map<String, Object>> found = new ArrayList<>();
		for (Object ref : (List<Object>) in.getOrDefault("typed-refs", List.of()))
			found.add(require(toLong(((List<Object>) ref).get(1)), account));
		return found;
	}

	/** The Explorer table: columns path, label, description, id, type, account */
	private Map<String, Object> home(String account) {
		StringBuilder tsv = new StringBuilder("path\tlabel\tdescription\tid\ttype\taccount\n");
		for (Map<String, Object> r : records.values()) {
			String type = (String) r.get("dataType");
			if (!FOLDERS.containsKey(type) || !visible(r, account))
				continue;
			tsv.append(String.join("\t", folder(r), clean(r.get("label")), clean(r.get("description")),
					String.valueOf(r.get("id")), type,
					// a joined course is the student's own course (the client's "My Courses")
					joined(r, account) ? account : String.valueOf(r.get("recordAccount")))).append('\n');
		}
		return table("home", List.of("path", "label", "description", "id", "type", "account"),
				List.of("String", "String", "String", "Long", "String", "String"), tsv.toString());
	}

	private static String clean(Object text) {
		return text == null ? "" : String.valueOf(text).replaceAll("[\t\r\n]+", " ");
	}

	private static String folder(Map<String, Object> r) {
		Object path = r.get("path");
		return path != null ? (String) path : FOLDERS.getOrDefault(r.get("dataType"), "Other");
	}

	/** the account's own records, the shared ones (the starting formulas), and the courses it joined */
	private static boolean visible(Map<String, Object> r, String account) {
		Object owner = r.get("recordAccount");
		return account.equals(owner) || "Global".equals(owner) || joined(r, account);
	}

	/** a student's course: the course record lists the student */
	private static boolean joined(Map<String, Object> r, String account) {
		return "course".equals(r.get("dataType"))
				&& ((List<Object>) r.getOrDefault("students", List.of())).contains(account);
	}

	private Map<String, Object> require(Long id, String account) {
		Map<String, Object> r = id == null ? null : records.get(id);
		if (r == null || !visible(r, account) && !account.equals(courseOf(r).get("recordAccount")))
			throw new Status(HttpConnectionService.EXPECTED_ERROR, "There is no record " + id);
		return r;
	}

	private static Long toLong(Object o) {
		if (o == null || "".equals(o))
			return null;
		return o instanceof Number ? ((Number) o).longValue() : Long.valueOf(String.valueOf(o));
	}

	private Map<String, Object> load(Map<String, String> query, String account) {
		return require(toLong(query.get("id")), account);
	}

	/** `<T>Control/<action>` for a record type */
	private Object page(String type, String action, String account, Map<String, String> query,
			Map<String, Object> in) {
		Long id = toLong(query.get("id"));
		switch (action) {
		case "load":
			return type.equals("course") ? withHomework(load(query, account), account) : load(query, account);
		case "save": {
			in.put("dataType", type);
			if (id != null)
				in.put("id", id);
			// a page saved with results out of date gets them evaluated too (the client then marks it up to date)
			boolean evaluate = Boolean.TRUE.equals(in.get("out-of-date"));
			Map<String, Object> saved = store(in, account);
			// the answer holds no formula: the page keeps the one it saved (loaded again, its terms would be added)
			Map<String, Object> answer = new LinkedHashMap<>(saved);
			answer.remove("strategy");
			if (!evaluate)
				return answer;
			answer.putAll((Map<String, Object>) page(type, "update", account,
					Map.of("id", String.valueOf(saved.get("id"))), new LinkedHashMap<>(saved)));
			return answer;
		}
		case "delete": {
			Map<String, Object> r = require(id, account);
			records.remove(id);
			recordFile(r).delete();
			String message = query.get("successMessage");
			return Map.of("user-warning-message", message != null ? message : r.get("label") + " was deleted");
		}
		case "update":
			if (type.equals("macro")) // a formula page has no results of its own
				return Map.of();
			// a trading model or stock pick runs its buy and sell rules on its ticker
			if (type.equals("tradingModel") || type.equals("stockPick"))
				return screener.strack(in, institutional.getOrDefault(account, false));
			if (type.equals("watchlist"))
				return watchlist(in, id, account);
			if (type.equals("course")) // the course's homework list, as loaded
				return Map.of("homework", withHomework(require(id, account), account).get("homework"));
			// the home page (holding) shows the watched tickers, whatever strategy it carries
			if (in.get("strategy") != null && !type.equals("holding"))
				return screener.screen(in);
			return watched(account);
		case "backtest":
			return screener.backtest(in, model(in, account));
		case "backtestasof": {
			Map<String, Object> r = new LinkedHashMap<>(require(id, account));
			r.put("as-of-date", query.get("date"));
			return screener.screen(r);
		}
		case "updaterank": {
			Map<String, Object> r = require(id, account);
			r.put("rank", query.get("rank"));
			save(r);
			return Map.of();
		}
		case "ensurewatchlist": {
			Map<String, Object> r = null;
			for (Map<String, Object> w : records.values())
				if ("watchlist".equals(w.get("dataType")) && account.equals(w.get("recordAccount"))
						&& in.get("label").equals(w.get("label")))
					r = w;
			if (r == null) {
				r = new LinkedHashMap<>();
				r.put("dataType", "watchlist");
				r.put("label", in.get("label"));
			}
			List<Object> tickers = (List<Object>) r.computeIfAbsent("tickerIds", k -> new ArrayList<>());
			for (Object t : (List<Object>) in.getOrDefault("tickers", List.of()))
				if (!tickers.contains(t))
					tickers.add(t);
			return store(r, account);
		}
		case "processsignal":
			return signal(account, in);
		case "savemacro": {
			Map<String, Object> r = new LinkedHashMap<>(in);
			r.put("dataType", "macro");
			r.put("javaName", query.get("name"));
			store(r, account);
			return Map.of();
		}
		case "gettearsheet": {
			String ticker = (String) in.get("ticker");
			Map<String, Object> sheet = new LinkedHashMap<>(require(toLong(in.get("tearSheet")), account));
			sheet.putIfAbsent("strategy", Map.of("root", List.of("filter-stocks", List.of("has-value", "Close"))));
			Map<String, Object> result = screener.screen(sheet);
			Map<String, Object> tickers = (Map<String, Object>) result.get("tickers");
			String data = (String) tickers.get("data");
			StringBuilder only = new StringBuilder(data.substring(0, data.indexOf('\n') + 1));
			for (String line : data.split("\n"))
				if (line.startsWith(ticker + "\t"))
					only.append(line).append('\n');
			tickers.put("data", only.toString());
			return result;
		}
		case "loadfromtradingmodel": {
			Map<String, Object> model = require(toLong(query.get("tradingModelId")), account);
			Map<String, Object> pick = new LinkedHashMap<>(model);
			pick.remove("id");
			pick.put("dataType", "stockPick");
			pick.put("sec", query.get("ticker"));
			return pick;
		}
		case "savetotradingmodel": {
			// a new trading model of the pick's rules; the pick's own keys (its id, its model's) stay out
			Map<String, Object> model = new LinkedHashMap<>(in);
			model.keySet().removeIf(k -> k.equals("id") || k.startsWith("tradingModel"));
			model.put("dataType", "tradingModel");
			return store(model, account);
		}
		default:
			throw notFound(type + "Control/" + action);
		}
	}

	/** the trading model a screen's backtest buys and sells by (its `tradingModel` reference), or none */
	private Map<String, Object> model(Map<String, Object> screen, String account) {
		Long id = toLong(asMap(screen.get("tradingModel")).get("id"));
		return id == null ? null : require(id, account);
	}

	/** the course of a homework (its `course` reference), or an empty map */
	private Map<String, Object> courseOf(Map<String, Object> homework) {
		Map<String, Object> course = "homework".equals(homework.get("dataType"))
				? records.get(toLong(asMap(homework.get("course")).get("id"))) : null;
		return course != null ? course : Map.of();
	}

	/**
	 * A course with its homework table: to its professor the homework made for it and the students' copies; to a
	 * student who joined it the student's own copy of each homework, made on first sight.
	 */
	private Map<String, Object> withHomework(Map<String, Object> course, String account) {
		StringBuilder tsv = new StringBuilder("homework\tlabel\tstudent\n");
		String professor = (String) course.get("recordAccount");
		for (Map<String, Object> r : new ArrayList<>(records.values())) {
			if (courseOf(r) != course || r.get("assignment") != null)
				continue;
			List<Map<String, Object>> shown = new ArrayList<>();
			for (Map<String, Object> copy : records.values())
				if (toLong(r.get("id")).equals(toLong(copy.get("assignment"))) && (account.equals(professor)
						|| account.equals(copy.get("recordAccount"))))
					shown.add(copy);
			if (account.equals(professor))
				shown.add(0, r);
			else if (shown.isEmpty() && joined(course, account)) {
				Map<String, Object> copy = new LinkedHashMap<>(r);
				copy.remove("id");
				copy.remove("path");
				copy.put("assignment", r.get("id"));
				shown.add(store(copy, account));
			}
			for (Map<String, Object> h : shown)
				tsv.append(h.get("id")).append('\t').append(clean(h.get("label"))).append('\t')
						.append(h == r ? "" : h.get("recordAccount")).append('\n');
		}
		Map<String, Object> answer = new LinkedHashMap<>(course);
		answer.put("homework", table("homework", List.of("homework", "label", "student"),
				List.of("homework", "String", "String"), tsv.toString()));
		return answer;
	}

	private static final List<String> WATCH_COLUMNS = List.of("TickerId", "Close", "score", "action", "PickId",
			"reason", "Watchlist", "Watchlist_Label", "score_from");
	private static final List<String> WATCH_TYPES = List.of("String", "Float", "Percent", "String", "Long",
			"StringList", "Long", "String", "Date");

	/** the home page: the signals of all the account's watchlists today, and its positions */
	private Map<String, Object> watched(String account) {
		StringBuilder tsv = new StringBuilder(String.join("\t", WATCH_COLUMNS)).append('\n');
		for (Map<String, Object> w : new ArrayList<>(records.values()))
			if ("watchlist".equals(w.get("dataType")) && account.equals(w.get("recordAccount")))
				watchRows(w, toLong(w.get("id")), market.lastDay(), account, tsv);
		positionRows(account, tsv);
		return Map.of("tickers", table("tickers", WATCH_COLUMNS, WATCH_TYPES, tsv.toString()));
	}

	/**
	 * The home page's rows of the positions the client saved (savePositions): each held, under its brokerage as
	 * the position watchlist's label, scored as a watchlist's row.
	 */
	private void positionRows(String account, StringBuilder tsv) {
		File positions = new File(dir, "positions/" + account + ".yaml");
		for (Map<String, String> p : rows(positions.exists() ? asMap(read(positions)).get("positions") : null))
			if (market.data.containsKey(p.get("TickerId")))
				watchRow(tsv, p.get("TickerId"), market.lastDay(), "hold", 0, "Position", clean(p.get("Brokerage")));
	}

	/** a watchlist page: its signals as of its `as-of-date` (today without one) */
	private Map<String, Object> watchlist(Map<String, Object> w, Long id, String account) {
		int day = w.get("as-of-date") instanceof Date ? Math.max(0, market.dayOf((Date) w.get("as-of-date")))
				: market.lastDay();
		StringBuilder tsv = new StringBuilder(String.join("\t", WATCH_COLUMNS)).append('\n');
		watchRows(w, id, day, account, tsv);
		Map<String, Object> tickers = table("tickers", WATCH_COLUMNS, WATCH_TYPES, tsv.toString());
		tickers.put("as-of-date", market.dates.get(day));
		return Map.of("tickers", tickers);
	}

	/**
	 * The rows of a watchlist on a day: the tickers its followed screeners (inFilters) pick and its hand picked ones
	 * (whitelist, and those it got from ensureWatchlist or a buy), less the black listed and never-buy ones. Its
	 * signals (kept by processSignal on the stored watchlist) say which it holds: a ticker picked and not held is a
	 * buy, one held and no longer picked (nor hand picked) a sell, one held a hold. The score is the last period's
	 * return; the reason lists what picked the ticker.
	 */
	private void watchRows(Map<String, Object> w, Long id, int day, String account, StringBuilder tsv) {
		Map<String, Object> stored = id == null ? null : records.get(id);
		Map<String, Object> signals = stored == null ? Map.of() : asMap(stored.get("signals"));
		Map<String, List<String>> picked = new LinkedHashMap<>();
		for (Object ref : (List<Object>) w.getOrDefault("inFilters", List.of())) {
			Map<String, Object> screen = records.get(toLong(asMap(ref).get("id")));
			if (screen != null && visible(screen, account) && screen.get("strategy") != null)
				for (String t : screener.matches(screen, day))
					picked.computeIfAbsent(t, k -> new ArrayList<>()).add(clean(screen.get("label")));
		}
		List<Object> hand = new ArrayList<>((List<Object>) w.getOrDefault("whitelist", List.of()));
		if (stored != null)
			hand.addAll((List<Object>) stored.getOrDefault("tickerIds", List.of()));
		for (Object t : hand)
			if (market.data.containsKey(String.valueOf(t)))
				picked.computeIfAbsent(String.valueOf(t), k -> new ArrayList<>()).add("Hand picked");
		for (Object t : signals.keySet())
			if (isHeld(signals.get(t)))
				picked.computeIfAbsent(String.valueOf(t), k -> new ArrayList<>());
		List<Object> blacklist = (List<Object>) w.getOrDefault("blacklist", List.of());
		for (Map.Entry<String, List<String>> p : picked.entrySet()) {
			String t = p.getKey();
			if (blacklist.contains(t) || "neverBuy".equals(signals.get(t)))
				continue;
			boolean held = isHeld(signals.get(t));
			String action = p.getValue().isEmpty() ? (held ? "sell" : null) : held ? "hold" : "buy";
			if (action == null)
				continue;
			watchRow(tsv, t, day, action, id == null ? 0 : id,
					p.getValue().isEmpty() ? "No longer picked" : String.join("##", p.getValue()), clean(w.get("label")));
		}
	}

	/** a row of the watchlist columns: the ticker's signal on the day, scored by its return over the period before */
	private void watchRow(StringBuilder tsv, String t, int day, String action, long id, String reason, String label) {
		int from = Math.max(0, day - Screener.PERIOD);
		double close = market.get(t, "Close", day);
		tsv.append(String.join("\t", t, String.valueOf(close),
				// in percent, as a screen's score (the client shows a score of 5 as 5%)
				String.valueOf(100 * (close / market.get(t, "Close", from) - 1)), action, String.valueOf(id), reason,
				String.valueOf(id), label,
				// the score is the return since this day
				Market.format(market.dates.get(from)))).append('\n');
	}

	private static boolean isHeld(Object signal) {
		return "buy".equals(signal) || "hold".equals(signal) || "whitelist".equals(signal);
	}

	/** records a buy/sell/hold/never-buy/whitelist signal on the watchlist */
	private Map<String, Object> signal(String account, Map<String, Object> in) {
		Map<String, Object> w = require(toLong(in.get("watchlistId")), account);
		String ticker = (String) in.get("ticker"), signal = (String) in.get("signal");
		Map<String, Object> signals = new LinkedHashMap<>(asMap(w.get("signals")));
		signals.put(ticker, signal);
		w.put("signals", signals);
		List<Object> tickers = (List<Object>) w.computeIfAbsent("tickerIds", k -> new ArrayList<>());
		// a kept (whitelisted) ticker stays even when no screener picks it; the others follow their signal
		if (!tickers.contains(ticker) && "whitelist".equals(signal))
			tickers.add(ticker);
		// a signal that went through needs no answer (the client then shows it done); a user's sell says what it
		// did, as the client acts on it: taken off the hand picked stocks ("whitelist"), or else black listed
		String message = null;
		if ("userSell".equals(signal)) {
			List<Object> whitelist = new ArrayList<>((List<Object>) w.getOrDefault("whitelist", List.of()));
			Object label = in.getOrDefault("tickerLabel", ticker);
			if (whitelist.remove(ticker) | tickers.remove(ticker)) {
				w.put("whitelist", whitelist);
				message = label + " was taken off the whitelist of " + w.get("label");
			} else {
				List<Object> blacklist = new ArrayList<>((List<Object>) w.getOrDefault("blacklist", List.of()));
				if (!blacklist.contains(ticker))
					blacklist.add(ticker);
				w.put("blacklist", blacklist);
				message = label + " was black listed on " + w.get("label");
			}
		}
		save(w);
		return message == null ? Map.of() : Map.of("user-info-message", message);
	}

	private Map<String, Object> background(String action, String account, Map<String, String> query,
			Map<String, Object> in) {
		switch (action) {
		case "addtask": {
			String label = String.valueOf(in.getOrDefault("label", "Backtest " + (tasks.size() + 1)));
			Map<String, Object> task = new LinkedHashMap<>();
			task.put("status", "waiting");
			task.put("account", account);
			task.put("request", in);
			tasks.put(label, task);
			background.submit(() -> {
				Map<String, Object> response = new LinkedHashMap<>(in);
				try {
					response.putAll(screener.backtest(in, model(in, account)));
					response.put("recordAccount", account);
					synchronized (this) {
						task.put("response", response);
						task.put("status", "ready");
					}
				} catch (RuntimeException e) {
					synchronized (this) {
						task.put("message", e.getMessage());
						task.put("status", "error");
					}
				}
			});
			return Map.of();
		}
		case "loadbacktesttable": {
			StringBuilder tsv = new StringBuilder("status\tlabel\tmessage\n");
			for (Map.Entry<String, Map<String, Object>> t : tasks.entrySet())
				if (account.equals(t.getValue().get("account")))
					tsv.append(t.getValue().get("status")).append('\t').append(clean(t.getKey())).append('\t')
							.append(clean(t.getValue().get("message"))).append('\n');
			return Map.of(EyeConstants.BACKTEST_TABLE_NAME, table(EyeConstants.BACKTEST_TABLE_NAME,
					List.of("status", "label", "message"), List.of("String", "String", "String"), tsv.toString()));
		}
		case "loadresponse": {
			Map<String, Object> task = tasks.get(query.get("label"));
			if (task == null || !account.equals(task.get("account")))
				throw new Status(HttpConnectionService.EXPECTED_ERROR, "There is no backtest " + query.get("label"));
			if ("waiting".equals(task.get("status")))
				throw new Status(HttpConnectionService.TRY_AGAIN_ERROR, "The backtest is still running");
			if ("error".equals(task.get("status")))
				throw new Status(HttpConnectionService.EXPECTED_ERROR, (String) task.get("message"));
			return (Map<String, Object>) task.get("response");
		}
		case "removetask":
			tasks.remove(query.get("task"));
			return Map.of();
		case "clearall":
			tasks.values().removeIf(t -> account.equals(t.get("account")));
			return Map.of();
		default:
			throw notFound("BackgroundControl/" + action);
		}
	}

	private Map<String, Object> positions(String action, String account, Map<String, String> query,
			Map<String, Object> in) {
		File positions = new File(dir, "positions/" + account + ".yaml");
		switch (action) {
		case "loadpositions": {
			if (positions.exists())
				return asMap(read(positions));
			// none yet: an empty table, as the client's PositionService writes it
			List<String> names = List.of("TickerId", "Shares", "Avg_Cost", "Start_Date", "Brokerage", "Position_Type");
			return Map.of("positions", table("positions", names,
					List.of("String", "Float", "Price", "Date", "String", "String"), String.join("\t", names) + "\n"));
		}
		case "savepositions":
			write(positions, dump(in));
			return Map.of();
		case "clearpositions":
			positions.delete();
			return Map.of();
		case "getorders":
			return Map.of("orders", orders(account));
		case "getnote": {
			File note = new File(dir, "notes/" + account + "/" + query.get("ticker"));
			return Map.of("description", note.exists() ? text(note) : "");
		}
		case "savenote":
			write(new File(dir, "notes/" + account + "/" + in.get("name")), String.valueOf(in.get("description")));
			return Map.of();
		default:
			throw notFound("PositionControl/" + action);
		}
	}

	/** the simulator's starting cash */
	static final double START_CASH = 100_000;
	/** a trade as the client's OrderService sends it and its OrderTableVodel reads it (table "orders") */
	private static final List<String> ORDER_COLUMNS = List.of("order-id", "TickerId", "shares", "price", "date",
			"is-pending", "portfolio");
	private static final List<String> ORDER_TYPES = List.of("Long", "String", "Float", "Price", "DateOnly", "Boolean",
			"String");

	/** the simulator's orders of an account, as a list of order records with the keys of ORDER_COLUMNS */
	private List<Map<String, Object>> orderList(String account) {
		File f = new File(dir, "orders/" + account + ".yaml");
		Object o = f.exists() ? read(f) : null;
		return o instanceof List ? (List<Map<String, Object>>) o : new ArrayList<>();
	}

	private Map<String, Object> orders(String account) {
		StringBuilder tsv = new StringBuilder(String.join("\t", ORDER_COLUMNS)).append('\n');
		for (Map<String, Object> o : orderList(account)) {
			List<String> cells = new ArrayList<>();
			for (String c : ORDER_COLUMNS)
				cells.add(o.get(c) == null ? "NULL"
						: o.get(c) instanceof Boolean ? String.valueOf(o.get(c)).toUpperCase() : clean(o.get(c)));
			tsv.append(String.join("\t", cells)).append('\n');
		}
		return table("orders", ORDER_COLUMNS, ORDER_TYPES, tsv.toString());
	}

	/** the rows of a table the client sent, by the names of its header line; NULL cells are left out */
	private static List<Map<String, String>> rows(Object table) {
		List<Map<String, String>> rows = new ArrayList<>();
		String[] lines = String.valueOf(asMap(table).getOrDefault("data", "")).split("\r?\n");
		String[] header = lines[0].split("\t");
		for (int i = 1; i < lines.length; i++) {
			if (lines[i].isBlank() || lines[i].startsWith("#"))
				continue;
			String[] cells = lines[i].split("\t", -1);
			Map<String, String> row = new HashMap<>();
			for (int c = 0; c < header.length && c < cells.length; c++)
				if (!cells[c].isEmpty() && !cells[c].equals("NULL"))
					row.put(header[c], cells[c]);
			rows.add(row);
		}
		return rows;
	}

	private static double cash(List<Map<String, Object>> orders) {
		double cash = START_CASH;
		for (Map<String, Object> o : orders)
			cash -= ((Number) o.get("shares")).doubleValue() * ((Number) o.get("price")).doubleValue();
		return cash;
	}

	/** the day of the data a date (yyyy-MM-dd) falls on: its trading day, the first day before the data */
	private int day(Object date) {
		if (date == null)
			return market.lastDay();
		try {
			return Math.max(0, market.dayOf(new java.text.SimpleDateFormat("yyyy-MM-dd").parse(date.toString())));
		} catch (java.text.ParseException e) {
			throw new Status(HttpConnectionService.EXPECTED_ERROR, "Not a date: " + date);
		}
	}

	/** the user whose simulator portfolio has the id (the portfolio id is the account's id) */
	private Map<String, Object> portfolioOwner(Long id) {
		for (Map<String, Object> u : users.values())
			if (id != null && id == ((Number) u.get("id")).longValue())
				return u;
		throw new Status(HttpConnectionService.EXPECTED_ERROR, "There is no portfolio " + id);
	}

	/** a professor may browse the portfolio of a student in one of the professor's courses */
	private boolean teaches(String professor, String student) {
		for (Map<String, Object> r : records.values())
			if ("course".equals(r.get("dataType")) && professor.equals(r.get("recordAccount"))
					&& ((List<Object>) r.getOrDefault("students", List.of())).contains(student))
				return true;
		return false;
	}

	/**
	 * The portfolio of a user: its id, label, cash and trades (`orders`), and as the analysis its value from the
	 * first trade (or start) to the end, against the benchmark (`chart`, daily growth factors as in a backtest),
	 * and the positions it held (`map`).
	 */
	private Map<String, Object> portfolioRecord(Map<String, Object> owner, Date start, Date end) {
		String account = (String) owner.get("name");
		List<Map<String, Object>> orders = orderList(account);
		Map<String, Object> r = new LinkedHashMap<>();
		r.put("id", ((Number) owner.get("id")).longValue());
		r.put("label", owner.get("label") + "'s portfolio");
		r.put("recordAccount", account);
		r.put("cash", cash(orders));
		r.put("orders", orders(account));
		if (orders.isEmpty())
			return r;
		orders.sort((a, b) -> Integer.compare(day(a.get("date")), day(b.get("date"))));
		int from = day(orders.get(0).get("date"));
		int first = start == null ? from : Math.max(0, market.dayOf(start));
		int last = end == null ? market.lastDay() : Math.min(market.lastDay(), Math.max(first, market.dayOf(end)));
		StringBuilder chart = new StringBuilder("date\tOpen\tHigh\tLow\tClose\tVolume\tPortfolio\tS&P 500\n");
		StringBuilder positions = new StringBuilder(
				"TickerId\tStart_Date\tEnd_Date\tShares\tStart_Type\tEnd_Type\tMarketCap\tscore\n");
		Map<String, double[]> held = new LinkedHashMap<>(); // ticker -> shares, average cost, opening day
		double cash = START_CASH, before = Double.NaN;
		int next = 0;
		for (int d = Math.min(from, first); d <= last; d++) {
			for (; next < orders.size() && day(orders.get(next).get("date")) <= d; next++) {
				Map<String, Object> o = orders.get(next);
				String ticker = (String) o.get("TickerId");
				double shares = ((Number) o.get("shares")).doubleValue(), price = ((Number) o.get("price")).doubleValue();
				cash -= shares * price;
				double[] h = held.computeIfAbsent(ticker, t -> new double[3]);
				double now = h[0] + shares;
				if (h[0] == 0 || Math.signum(h[0]) == Math.signum(shares)) {
					h[1] = (Math.abs(h[0]) * h[1] + Math.abs(shares) * price) / Math.abs(now);
					if (h[0] == 0)
						h[2] = d;
				} else if (Math.abs(shares) >= Math.abs(h[0])) {
					// closed (and maybe turned around)
					if (d >= first)
						positions.append(position(ticker, h, d, h[0], price, h[0] > 0 ? "sell" : "cover"));
					h[1] = price;
					h[2] = d;
				}
				h[0] = now;
				if (now == 0)
					held.remove(ticker);
			}
			double value = cash;
			for (Map.Entry<String, double[]> h : held.entrySet())
				value += h.getValue()[0] * market.get(h.getKey(), "Close", d);
			if (d >= first) {
				String b = Market.BENCHMARK;
				double benchGrowth = d == first ? 1 : market.get(b, "Close", d) / market.get(b, "Close", d - 1);
				chart.append(String.join("\t", Market.format(market.dates.get(d)), String.valueOf(market.get(b, "Open", d)),
						String.valueOf(market.get(b, "High", d)), String.valueOf(market.get(b, "Low", d)),
						String.valueOf(market.get(b, "Close", d)), String.valueOf(market.get(b, "Volume", d)),
						String.valueOf(d == first ? 1 : value / before), String.valueOf(benchGrowth))).append('\n');
			}
			before = value;
		}
		for (Map.Entry<String, double[]> h : held.entrySet())
			positions.append(position(h.getKey(), h.getValue(), last, h.getValue()[0],
					market.get(h.getKey(), "Close", last), "hold"));
		Map<String, Object> chartTable = table("chart", List.of("date", "Open", "High", "Low", "Close", "Volume",
				"Portfolio", "S&P 500"), List.of("Date", "Float", "Float", "Float", "Float", "Float", "Float", "Float"),
				chart.toString());
		chartTable.put("startDate", market.dates.get(first));
		chartTable.put("columnDescriptions", List.of("Date", "Open", "High", "Low", "Close", "Volume",
				"The portfolio's value: its positions at the close and its cash", "The benchmark " + Market.BENCHMARK));
		chartTable.put("columnZooms", List.of(false, false, false, false, false, false, true, true));
		chartTable.put("benchmarkColumnNames", List.of("S&P 500"));
		// as a backtest: the chart's data range (days as the client holds them, as the chart's dates are read), the
		// chart, and the positions (score: the return in percent)
		r.put("chartBegin", eye.util.DateUtil.getPure(market.dates.get(first)));
		r.put("chartEnd", eye.util.DateUtil.getPure(market.dates.get(last)));
		r.put("chart", chartTable);
		r.put("map", table("map", List.of("TickerId", "Start_Date", "End_Date", "Shares", "Start_Type", "End_Type",
				"MarketCap", "score"), List.of("String", "Date", "Date", "Float", "String", "String", "Float", "Float"),
				positions.toString()));
		return r;
	}

	/** a row of the positions table: h is shares, average cost, opening day */
	private String position(String ticker, double[] h, int endDay, double shares, double endPrice, String endType) {
		double ret = 100 * (endPrice / h[1] - 1) * Math.signum(shares);
		return String.join("\t", ticker, Market.format(market.dates.get((int) h[2])),
				Market.format(market.dates.get(endDay)), String.valueOf(shares), shares > 0 ? "buy" : "short", endType,
				String.valueOf(market.get(ticker, "MarketCap", (int) h[2])), String.valueOf(ret)) + "\n";
	}

	private static Date date(String text) {
		try {
			return text == null ? null : new java.text.SimpleDateFormat("yyyy-MM-dd").parse(text);
		} catch (java.text.ParseException e) {
			throw new Status(HttpConnectionService.EXPECTED_ERROR, "Not a date: " + text);
		}
	}

	private Map<String, Object> portfolio(String action, String account, Map<String, String> query,
			Map<String, Object> in) {
		File file = new File(dir, "orders/" + account + ".yaml");
		switch (action) {
		case "loadportfolio":
		case "update": // the portfolio page's update: evaluated again
			return portfolioRecord(users.get(account), null, null);
		case "browseportfolio": {
			Map<String, Object> owner = portfolioOwner(toLong(query.get("id")));
			if (!account.equals(owner.get("name")) && !teaches(account, (String) owner.get("name")))
				throw new Status(HttpConnectionService.EXPECTED_ERROR,
						"You may not browse the portfolio of " + owner.get("label"));
			return portfolioRecord(owner, date(query.get("startDate")), date(query.get("endDate")));
		}
		case "deleteorder": {
			List<Map<String, Object>> orders = orderList(account);
			if (!orders.removeIf(o -> String.valueOf(o.get("order-id")).equals(query.get("orderId"))))
				throw new Status(HttpConnectionService.EXPECTED_ERROR, "There is no trade " + query.get("orderId"));
			write(file, dump(orders));
			return Map.of("cash", cash(orders));
		}
		case "updateorders": {
			List<Map<String, Object>> orders = orderList(account);
			long nextId = 1;
			for (Map<String, Object> o : orders)
				nextId = Math.max(nextId, ((Number) o.get("order-id")).longValue() + 1);
			for (Map<String, String> row : rows(in.get("orders"))) {
				String ticker = row.get("TickerId");
				if (!market.data.containsKey(ticker))
					throw new Status(HttpConnectionService.EXPECTED_ERROR, "There is no ticker " + ticker);
				long id = row.get("order-id") == null ? 0 : Long.parseLong(row.get("order-id"));
				Map<String, Object> order = new LinkedHashMap<>();
				order.put("order-id", id == 0 ? nextId++ : id);
				order.put("TickerId", ticker);
				order.put("shares", Double.valueOf(row.getOrDefault("shares", "0")));
				String date = row.getOrDefault("date", Market.format(market.dates.get(market.lastDay())));
				String price = row.get("price");
				order.put("price", price == null || price.equals("nan") ? market.get(ticker, "Close", day(date))
						: Double.valueOf(price));
				order.put("date", date);
				order.put("is-pending", "TRUE".equalsIgnoreCase(row.get("is-pending")));
				order.put("portfolio", row.get("portfolio"));
				if (id != 0 && !orders.removeIf(x -> String.valueOf(x.get("order-id")).equals(String.valueOf(id))))
					throw new Status(HttpConnectionService.EXPECTED_ERROR, "There is no trade " + id);
				orders.add(order);
			}
			write(file, dump(orders));
			return Map.of("cash", cash(orders));
		}
		case "savegrade": {
			write(new File(dir, "grades/" + query.get("portId")), String.valueOf(query.get("grade")));
			return Map.of();
		}
		case "clear":
			file.delete();
			return Map.of();
		default:
			throw notFound("PortfolioWorld/" + action);
		}
	}

	/** the one-year treasury yield in percent, a slow cycle over the data's days (for reports) */
	private Map<String, Object> treasury() {
		StringBuilder tsv = new StringBuilder("date\tvalue\n");
		for (int d = 0; d < market.dates.size(); d++)
			tsv.append(Market.format(market.dates.get(d))).append('\t')
					.append(Math.round((3 + 1.5 * Math.sin(d / 120.0)) * 100) / 100.0).append('\n');
		return Map.of("table", table("table", List.of("date", "value"), List.of("Date", "Float"), tsv.toString()));
	}

	/** the records whose formula uses the macro with the id */
	private Map<String, Object> formulaUses(long id) {
		StringBuilder tsv = new StringBuilder("id\tlabel\ttype\taccount\n");
		for (Map<String, Object> r : records.values())
			if (r.get("strategy") != null && (dump(r.get("strategy")).contains("-" + id + "_Macro")
					|| dump(r.get("strategy")).matches("(?s).*\\bImport_" + id + "\\b.*")))
				tsv.append(String.join("\t", String.valueOf(r.get("id")), clean(r.get("label")),
						String.valueOf(r.get("dataType")), String.valueOf(r.get("recordAccount")))).append('\n');
		return Map.of("macro-uses", table("macro-uses", List.of("id", "label", "type", "account"),
				List.of("Long", "String", "String", "String"), tsv.toString()));
	}

	/** stores a record (a new id where it has none) and returns it as loaded */
	private Map<String, Object> store(Map<String, Object> in, String account) {
		Map<String, Object> r = new LinkedHashMap<>(in);
		for (String key : new String[] { "out-of-date", "play_version", "client-task-id", "updateArgs" })
			r.remove(key);
		Long id = toLong(r.get("id"));
		if (id == null || id == 0) {
			id = records.keySet().stream().mapToLong(Long::longValue).max().orElse(100) + 1;
		} else {
			Map<String, Object> old = require(id, account);
			r.putIfAbsent("path", old.get("path"));
			// a student's copy of a homework stays the copy of that homework
			r.putIfAbsent("assignment", old.get("assignment"));
			account = (String) old.get("recordAccount");
		}
		r.put("id", id);
		r.putIfAbsent("label", "Untitled " + id);
		r.put("recordAccount", account);
		records.put(id, r);
		save(r);
		return r;
	}

	private File accountFile(String account) {
		return new File(dir, "accounts/" + account + ".yaml");
	}

	private File recordFile(Map<String, Object> r) {
		return new File(dir, "records/" + r.get("id") + ".yaml");
	}

	private void save(Map<String, Object> r) {
		write(recordFile(r), dump(r));
	}

	/** the stored records, or on a first start the starting content: the shared Synopsis formula */
	private void loadRecords() {
		File[] files = new File(dir, "records").listFiles();
		if (files == null || files.length == 0) {
			Map<String, Object> synopsis = new LinkedHashMap<>();
			synopsis.put("dataType", "macro");
			synopsis.put("label", "Synopsis");
			synopsis.put("description", "<h1>synopsis</h1><h2>A stock's price, size and valuation</h2>");
			store(synopsis, "Global");
			return;
		}
		for (File f : files) {
			Map<String, Object> r = asMap(read(f));
			records.put(toLong(r.get("id")), r);
		}
	}

	private static Object read(File f) {
		return yaml().load(text(f));
	}

	private static String text(File f) {
		try {
			return Files.readString(f.toPath());
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	private static void write(File f, String text) {
		try {
			f.getParentFile().mkdirs();
			Files.writeString(f.toPath(), text);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}
}
