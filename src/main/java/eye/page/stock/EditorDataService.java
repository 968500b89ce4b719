/*
 * Client-side data service for editor pages that sends watchlist, record, backtest and macro
 * requests to the server. Two background tasks, signal processing and macro saving, run through
 * runLazy under the names TASK_SIGNAL and TASK_SAVE_MACRO, and addLocks registers a lock for each.
 * When POPULATE_DEBUG is set, getUpdateRecord serves responses from cached files in the logging
 * directory instead of contacting the server. get() casts whatever data service the environment
 * holds, so it only works while an EditorDataService is installed.
 */
package eye.page.stock;

import eye.client.yaml.HasAccountDataService;
import eye.client.yaml.StrategyDatum;
import eye.service.ConnectionService;
import eye.service.EyeService;
import eye.service.stock.Signal;
import eye.service.stock.TickerService;
import eye.transfer.EyeRecord;
import eye.transfer.EyeTable;
import eye.transfer.HttpConnectionService;
import eye.util.StringUtil;
import eye.util.UserException;
import eye.util.logging.Log;
import eye.vodel.page.Env;
import eye.vodel.term.RootTermVodel;
import eye.vodel.term.TermVodel;
import eye.vodel.term.ValueTermVodel;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 
 * handle all server job management needs
 *
 */
public class EditorDataService<E extends EditorPage> extends
		HasAccountDataService<E> {
	public static final String TASK_SIGNAL = "signal";
	public static final String TASK_SAVE_MACRO = "saveMacro";
	/**
	 * Static and shared by all instances, yet every constructor call resets it, so it must be
	 * switched on after the service is created.
	 */
	public static boolean POPULATE_DEBUG;

	public EditorDataService() {
		POPULATE_DEBUG = false;
	}

	/**
	 * Throws ClassCastException if the environment's data service is of another type.
	 */
	public static EditorDataService get() {
		return (EditorDataService) Env.getDataService();
	}

	@Override
	public void addLocks() {
		super.addLocks();
		// Lock names match the task names passed to runLazy in processLazySignal and saveMacro.
		new EyeService.MyLock(TASK_SIGNAL);
		new EyeService.MyLock(TASK_SAVE_MACRO);
	}

	/**
	 * Sends only the ticker ids under "tickers" together with the label; an empty list still sends
	 * an empty "tickers" entry.
	 */
	public void ensureWatchlist(String label, List<TickerService.Ticker> tickers) {
		EyeRecord r = new EyeRecord();
		ArrayList<String> transfer = new ArrayList<String>();
		for (TickerService.Ticker ticker : tickers) {
			transfer.add(ticker.getId());
		}
		r.set("tickers", transfer);
		r.setLabel(label);
		doEagerAction("ensureWatchlist", r, null);
	}

	/**
	 * The priority parameter is sent only when it is positive, so zero or a negative value leaves
	 * the server default in place.
	 */
	public EyeRecord getBacktestAsOf(final long recordId, Date from, int priority) {
		Map<String, String> args = HttpConnectionService.createParams("id",
				recordId, "date", from);
		if (priority > 0) {
			args.put("priority", priority+"");
		}
		HttpConnectionService.SUPRESS_EVENT_THREAD_WARNING = true;
		// The retry limit is forced to 1 for this blocking call and restored in the finally block,
		// even if the request throws.
		int oldTryAgain = HttpConnectionService.TRY_AGAIN_ATTEMPT_LIMIT;
		HttpConnectionService.TRY_AGAIN_ATTEMPT_LIMIT = 1;
		try {
			return getUpdateRecord(null, args,
					root + "backtestAsOf"); // blocks
		} finally {
			HttpConnectionService.TRY_AGAIN_ATTEMPT_LIMIT = oldTryAgain;
		}
	}

	/**
	 * Resolves the reference to its type and id and fetches through the two-argument overload.
	 */
	public final EyeRecord getRecord(EyeRef ref) {
		return getRecord(ref.getType(), ref.getRecordId());
	}

	public EyeRecord getRecord(final String dataType, final long recordId) {
		Map<String, String> args = createParams();
		args.put("dataType", dataType);
		args.put("id", recordId + "");
		return get("PlayControl/getRecord", args);
	}

	/**
	 * Reads the ticker id, pick id and watchlist id from the table row on the calling thread, then
	 * queues processSignal, so the queued task keeps those values even if the table changes later.
	 * The current page must be a HasWatchMapPage.
	 */
	public void processLazySignal(Object rowKey, final Signal signal) {
		HasWatchMapPage page = (HasWatchMapPage) Env.getPage();
		EyeTable table = page.tickers.getTickerTable();
		Object row = table.getRowById(rowKey);
		// With assertions enabled a missing row fails here; without them the signal is dropped
		// silently.
		if (row == null) {
			assert false : "rowIndex should exist:" + rowKey + " max one is "
					+ table.getRowCount();
			return;
		}

		final String tickerId = (String) table.getValueById(rowKey, "TickerId");
		final TickerService.Ticker ticker = TickerService.get().getTickerById(tickerId);
		final Long watchlistId = getWatchlistId(table, rowKey);
		final Long pickId = (Long) table.getValueById(rowKey, "PickId");
		runLazy(TASK_SIGNAL, new Runnable() {
			@Override
			public void run() {
				processSignal(watchlistId, signal,
						tickerId, ticker.getSymbol(),
						pickId);
			}

			// Gives the queued task a readable description built from the signal, ticker and pick
			// id.
			@Override
			public String toString() {
				return signal + " for ticker " + ticker + " and " + pickId;
			}
		});
	}

	public String requestIndicator(String indicatorName, Date from, Date to) {
		return null;
	}

	/**
	 * Before queuing anything, walks from the given root through every root term referenced by a
	 * leaf value and collects them in roots. For example, if formula A references variable X and X
	 * references variable Y, the loop runs A, then X, then Y, and roots ends as [A, X, Y]. A
	 * reference to a term that is not inside a variable root throws UserException, so nothing is
	 * saved.
	 */
	public final void saveMacro(final String label, final String description,
			RootTermVodel vodel) {
		List<TermVodel> roots = new ArrayList<TermVodel>();
		Set<RootTermVodel> toProcess = new HashSet<RootTermVodel>();
		toProcess.add(vodel);
		while (!toProcess.isEmpty()) {
			// Takes any pending root; the set gives no order, so the order of roots after the
			// first one is not fixed.
			vodel = toProcess.iterator().next();
			for (ValueTermVodel leaf : vodel.getLeaves()) {
				Object value = leaf.getValue();
				if (value instanceof TermVodel) {
					TermVodel term = (TermVodel) value;
					if (!term.getRootTerm().isVarRoot()) {
						throw new UserException("Cannot save " + label
								+ " because the variable " + term.getName()
								+ " is referenced within the formula "
								+ "but defined outside a variable", true);
					} else if (!roots.contains(term.getRootTerm())) {
						toProcess.add(term.getRootTerm());
					}
				}
			}
			toProcess.remove(vodel);
			roots.add(vodel);
		}
		
		
		// Runs in the background: builds a record from the label, description and collected roots,
		// dumps it to YAML, autosaves it, then PUTs it to the page's data path with the normalised
		// label as "name". After that it flags the navigation tools for a refresh.
		runLazy(TASK_SAVE_MACRO, ()->{
		        String name = StringUtil.javaNormalForm(label);
		        EyeRecord r = new EyeRecord();
		        r.set("label", label);
		        r.set("description", description);
		        Map<String, String> args = createParams();
		        args.put("name", name);
                // The page is read when the task runs, not when saveMacro is called.
                EditorPage page = (EditorPage) Env.getPage();
		        StrategyDatum.saveRootTerms(r, roots);
		        final String yaml = ConnectionService.getYaml().dumpRecord(r);
		        autosave(yaml, "Formula");
		        String path = page.dataPath + "Control/saveMacro";
		        put(path, yaml, args);
		        NavService.get().toolsNeedsUpdate = true;
		        NavService.get().update();
		});
	}

	/**
	 * In debug mode, a cached response file named after the request action is loaded in place of
	 * the server call. If no such file exists, the lookup is logged and the normal request runs.
	 */
	@Override
	protected EyeRecord getUpdateRecord(String yaml, Map<String, String> args,
			String path) {
		if (POPULATE_DEBUG) {
			String fileName = Log.loggingDir.getAbsolutePath() + "/server/"
					+ HttpConnectionService.getAction(path) + "_response.yyml.txt";
			File cached = new File(fileName);
			if (cached.exists()) {
				Log.info("Using cached version of " + path, "server");
				return EyeRecord.load(new File(fileName));
			} else {
				Log.info("Could not find " + path, "server");
			}
		}
		return super.getUpdateRecord(yaml, args, path);
	}

	/**
	 * On a HoldingPage each row carries its own "Watchlist" column; on other pages the page's
	 * record id serves as the watchlist.
	 */
	private long getWatchlistId(EyeTable tickers, Object row) {
		if (Env.getPage() instanceof HoldingPage) {
			return ((Number) tickers.getValueById(row, "Watchlist")).longValue();
		} else {
			return  Env.getPage().getRecordId();
		}
	}

}
