/*
 * A stock screener page. Its strategy holds a filter root term, and under that root sits a boolean
 * term named "filter" that decides which securities are included. The results live in a
 * PickMapVodel, whose date range customizeDates resets to today. When a record loads, the filter
 * is looked up and locked; if it is missing, the failure is reported and the filter is rebuilt.
 * prepareForStockPick opens a StockPickPage on the selected ticker. That page uses either the
 * saved trading model or an unsaved one built in memory from the strategy's var roots and the
 * filter. A default tear-sheet field copies its value into tearSheet whenever it changes.
 */
package eye.page.stock;

import eye.client.yaml.StrategyDatum;
import eye.prop.OpType;
import eye.service.AuthService;
import eye.service.ServiceEnv;
import eye.transfer.EyeRecord;
import eye.transfer.EyeType;
import eye.util.DateUtil;
import eye.vodel.common.DateRangeVodel;
import eye.vodel.page.Env;
import eye.vodel.term.Ops;
import eye.vodel.term.RootTermVodel;
import eye.vodel.term.TermVodel;
import eye.vodel.term.ValueTermVodel;

import java.util.Date;

/**
 * Filter a basket of stocks The results of the filter are found in the host
 * PickMapVodel
 * 
 * 
 */
public class PickFilterPage extends
		FilterPage<PickFilterSummaryVodel> {

	public int scoringMonths = -3;

	public EyeRef defaultWatchlist;

	public RefVodel defaultTearSheet;

	public PickFilterPage() {
		super();
		setName("PickFilterPage");
		dataPath = "PickFilter";
		setInitialDocks("Editor Results");
	}

	/**
	 * Builds the HTML from the summary overview, then a report heading, then the trading section.
	 * The heading uses the backtest chart's range when the backtest has data, and otherwise the
	 * results range.
	 */
	@Override
	public String getHtmlOverview() {
		String basic = summary.getHtmlOverview();
		StringBuilder accum = new StringBuilder();
		accum.append(basic);
		if (backtest.hasData()) {
			accum.append("<h3>Report for "
					+ backtest.chart.range.toHtml()).append("</h3>");
		} else {
			accum.append("<h3>Report for " + getRange().toHtml() + "</h3>");
		}
		trading.toHtml(accum);
		return accum.toString();

	}

	/**
	 * Relies on tickers being the PickMapVodel created in createScaffold; any other type makes the
	 * cast fail.
	 */
	public DateRangeVodel getRange() {
		return ((PickMapVodel) tickers).range;
	}

	@Override
	public EyeType getRecordType() {
		return EyeType.pickFilter;
	}

	/**
	 * After the base load, a missing "filter" is reported to the admin. With assertions on, that
	 * case then fails the assert; with them off, the filter is recreated so the rest of the load
	 * can proceed. In both paths the filter ends up read-only and nailed down.
	 */
	@Override
	public void onLoadRecord() {
		super.onLoadRecord();
		TermVodel score = (TermVodel) Env.get("score");
		if (score != null) {
			score.setToolTip("<HTML>Return score applied to all securities that match your filter.   <br>"
					+ "For return scores that do not range between 0 and 2, adjust the Bad/Great return fields.");
		}
		TermVodel filter;
		try {
			filter = (TermVodel) Env.require("filter");
		} catch (IllegalStateException e) {
			ServiceEnv.get();
			ServiceEnv.adminReport(e);
			assert false : "Cannot find filter";
			filter = createFilter();
		}
		filter.readOnlyVar = true;
		filter.setNailedDown(true);
		filter.setToolTip("Filter used to determine if a security should be included in your results");
		customizeDates();

	}

	/**
	 * If the trading model has no record id, a trading model is built in memory from this
	 * screener. The asserts check that the same ref, with its record data, is the one stored on
	 * the new page.
	 */
	@Override
	public final StockPickPage prepareForStockPick() {
		String ticker = tickers.getSelectedTickerId();
		StockPickPage stockPick = new StockPickPage();
		stockPick.setTicker(ticker);
		if (getTradingModel().getRecordId() == null) {
			EyeRef rec = createSlaveTradingModel();
			assert rec.recordData != null;
			stockPick.tradingModel.setValue(rec, false);
			assert rec == stockPick.tradingModel.getValue();
			assert rec.recordData != null;
		} else {
			stockPick.tradingModel.setValue(getTradingModel().getValue(), false);
		}
		stockPick.browsing = true;

		return stockPick;
	}

	/**
	 * Adds the term under screenRoot, so createStrategy must have run first; otherwise screenRoot
	 * is null.
	 */
	protected ValueTermVodel createFilter() {
		ValueTermVodel filter = new ValueTermVodel(OpType.boolOp);
		filter.setName("filter");
		filter.setToolTip("Filter used to determine if a security should be included in the securities window");
		filter.setLocal(false);
		screenRoot.add(filter);
		return filter;
	}

	/**
	 * tickers is replaced with a PickMapVodel before customizeDates, because customizeDates casts
	 * tickers to that type.
	 */
	@Override
	protected void createScaffold() {
		super.createScaffold();
		tickers = new PickMapVodel("tickers");
		add(tickers);
		customizeDates();

		if (isNewRecord()) {
			setInitialDocks("Tools Editor");
		}
		/**
		 * want to change label
		 */

		defaultTearSheet = add(new RefVodel("meta-tearSheet", EyeType.macro));
		defaultTearSheet.setLabel("Default Screener Tear Sheet");
		defaultTearSheet.setDefaultContent("Add Tear Sheet");
		defaultTearSheet
				.setInstructions("<HTML>A tear sheet summarizing important information about a stock.");
		// Copies each new default tear sheet into tearSheet, passing on whether the change came
		// from user input.
		defaultTearSheet.addValueChangeHandler(event -> {
			EyeRef value = defaultTearSheet.getValue();
			tearSheet.setValue(value, event.userInput);
		});
	}

	/**
	 * The label is built from the user's label; a user label of "X" gives "X's Default Stock
	 * Filter".
	 */
	@Override
	protected void createStrategy() {
		super.createStrategy();
		screenRoot = new RootTermVodel("root", Ops.FILTER_ROOT.getLabel(),
				null, Ops.FILTER_ROOT);
		strategy.add(screenRoot);
		strategy.setLabel(AuthService.get().getUserLabel()
				+ "'s Default Stock Filter");
	}

	@Override
	protected PickFilterSummaryVodel createSummary() {
		header.setLabel("Stock Screener");
		return new PickFilterSummaryVodel(
				"summary",
				"<HTML>Add a description of your stock screener <b>here</b>. <br/>"
						+ " Please read our <a href=StockScreenerQuickStartOverview> quick start guide </a> to learn how to create Stock Screeners  "
						+ "</HTML>");
	}

	@Override
	protected void createTearSheet() {
		tearSheet = add(new RefVodel("tearSheet", EyeType.macro));
		tearSheet.setDefaultContent("Set tear sheet");
		tearSheet.setLabel("Tear Sheet");
	}

	/**
	 * The filter is created before the base new-record handling runs, so it already exists under
	 * screenRoot during that step.
	 */
	@Override
	protected void onNewRecord() {
		createFilter();
		super.onNewRecord();
	}

	/**
	 * Saves every root term that is a var root into one record, then saves the "filter" term as a
	 * root too. Env.require throws IllegalStateException if no "filter" is registered. The label
	 * reads "Member of <page label>".
	 */
	private EyeRef createSlaveTradingModel() {
		EyeRef ref = new EyeRef(EyeType.tradingModel);
		EyeRecord record = new EyeRecord();
		for (RootTermVodel child : strategy.getRootTerms()) {
			if (child.isVarRoot()) {
				StrategyDatum.saveRootTerm(strategy, record, child);
			}
		}
		TermVodel filter = (TermVodel) Env.require("filter");
		StrategyDatum.saveVarAsRoot(strategy, record, filter);
		ref.recordData = record;
		ref.recordLabel = "Member of " + getLabel();
		ref.recordDescription = "Buys when your stock is a member of the "
				+ getLabel() + " Stock Screener";
		return ref;
	}

	/**
	 * Both ends are set to today's pure date, so the range covers a single day. Each end gets its
	 * own Date from a separate call.
	 */
	private void customizeDates() {
		PickMapVodel tickers = (PickMapVodel) this.tickers;
		Date to = DateUtil.getPureDate();
		tickers.range.high.setValue(to, false);
		Date from = DateUtil.getPureDate();
		tickers.range.low.setValue(from, false);
	}

}
